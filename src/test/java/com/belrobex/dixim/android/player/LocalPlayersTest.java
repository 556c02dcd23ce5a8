/*
 * Plays media from the test's server through the app's players under Robolectric. A create
 * listener collects a ShadowMediaPlayer for every player made, and state() reads the newest, so
 * waits can follow playback even when the app makes a new player for the next item. play() opens a
 * container's list, taps a row and returns the screen that row started. Extra items are added to
 * the server before play so they appear in the list. The photo test builds its own JPEG with an
 * EXIF orientation to check that the viewer applies it.
 */
package com.belrobex.dixim.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrobex.dixim.android.definitions.DlnaMetadataKeys;
import com.belrobex.dixim.android.dmp.AppTestBase;
import com.belrobex.dixim.android.dmp.DmpModeDidlObjectListActivity;
import com.belrobex.dixim.android.dmp.DmpProviderHelper;
import com.belrobex.dixim.android.host.HostRun;
import com.belrobex.dixim.android.host.MediaServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Jobs 22-24: a video, a song and a photo from the stand-in server, chosen in its list, play on the phone. */
public class LocalPlayersTest extends AppTestBase {
	/**
	 * Filled in creation order by the listener, so the last entry belongs to the player the app
	 * made most recently.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void watchPlayers() {
		// The listener is static in ShadowMediaPlayer, so it is set again before each test to feed
		// this instance's list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private Activity play(String container, int rows, int row) throws Exception {
		DmpModeDidlObjectListActivity list = open(DmpModeDidlObjectListActivity.class, browse(container), rows);
		// rows is passed to open as the container's row count, and row is the zero-based row
		// tapped.
		HostRun.tap(list, row);
		return next(list);
	}

	private ShadowMediaPlayer.State state() {
		// If no player has been created yet, get(-1) throws IndexOutOfBoundsException.
		return players.get(players.size() - 1).getState();
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void videoPlaysPausesSeeksAndKeepsItsResumePoint() throws Exception {
		VideoPlayerActivity video = (VideoPlayerActivity) play("4", 1, 0); // the server's sample clip, a minute long
		assertTrue("playing", run.until(() -> state() == ShadowMediaPlayer.State.STARTED, 5000));
		assertEquals("00:01:00", ((TextView) video.findViewById(AppResourceIds.id.Duration)).getText().toString());
		View last = video.findViewById(AppResourceIds.id.VolumeButton); // the control row's last button, on a 320dp screen
		int[] xy = new int[2];
		last.getLocationInWindow(xy);
		// The last control must be shown, laid out, and end inside the window: its left edge plus
		// its width may not pass the decor view's width; for example, 300 + 20 fits within 320.
		assertTrue("controls fit", last.isShown() && last.getWidth() > 0 && xy[0] + last.getWidth() <= video.getWindow().getDecorView().getWidth());

		video.findViewById(AppResourceIds.id.PlayPauseButtonArea).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, state());
		// While paused the position stays put, so the skip is the only change measured.
		int at = players.get(players.size() - 1).getCurrentPositionRaw();
		video.findViewById(AppResourceIds.id.forwardSkipButtonArea).performClick();
		// The condition never holds, so the full 1.5 seconds pass before the position is read.
		run.until(() -> false, 1500);
		// One forward skip adds 15000 ms: paused at 2000, the player is expected at 17000.
		assertEquals(at + 15000, players.get(players.size() - 1).getCurrentPositionRaw());

		// Pausing the activity stores the resume point under the server's UDN and item "41".
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(video); // leaving the screen
		assertEquals(at + 15000, DmpProviderHelper.getResumePoint(video.getContentResolver(), run.server.udn, "41"));
	}

	@Test
	public void aBrokenStreamShowsThePlayersError() throws Exception {
		// The item is 1024 zero bytes labelled video/mp4, so the player receives content it cannot
		// play.
		run.server.add("31", new byte[1024], "3", "Broken clip", "object.item.videoItem", "broken.mp4", "video/mp4", "0:01:00");
		Activity video = play("3", 1, 0);
		assertTrue("error shown", run.until(() -> HostRun.dialog() != null, 5000));
		assertEquals(video.getString(AppResourceIds.string.could_not_play_video_msg),
				((TextView) HostRun.dialog().findViewById(android.R.id.message)).getText().toString());
		// The error dialog carries the app name as its title.
		assertEquals(video.getString(AppResourceIds.string.app_name), shadowOf((AlertDialog) HostRun.dialog()).getTitle().toString());
	}

	@Test
	public void musicPlaysInTheServiceAndGoesOnToTheNextTrackAtItsEnd() throws Exception {
		// A second track in container "1" gives the service something to move on to; its listed
		// duration is three seconds.
		run.server.add("12", MediaServerStandIn.wav(8000, 3), "1", "Second tune", "object.item.audioItem.musicTrack", "tune2.wav",
				"audio/wav", "0:00:03");
		play("1", 2, 0);
		MusicPlayerService service = run.host.service(MusicPlayerService.class);
		// The service's binder is wrapped as its AIDL interface so the test can ask what is
		// playing.
		IMediaPlayerService binder = IMediaPlayerService.Stub.asInterface(service.onBind(null));
		assertTrue("playing", run.until(() -> state() == ShadowMediaPlayer.State.STARTED, 5000));
		assertEquals("Sample tune", binder.getCurrentObject().getTitle());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// The wait passes only when the title has changed and the newest player has reached
		// STARTED.
		assertTrue("next track", run.until(() -> "Second tune".equals(title(binder)) && state() == ShadowMediaPlayer.State.STARTED, 10000));
	}

	private static String title(IMediaPlayerService binder) {
		try {
			return binder.getCurrentObject().getTitle();
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void photosStepAndTurnByTheirExifOrientation() throws Exception {
		// The photo is encoded 32 wide and 24 high, and its EXIF asks for a quarter turn.
		run.server.add("22", jpegTurned(32, 24), "2", "Turned photo", "object.item.imageItem.photo", "turned.jpg", "image/jpeg", null);
		Activity viewer = play("2", 2, 0);
		// The host's idleUntil drives the image loading, and the first row's bitmap must be 32
		// wide.
		assertTrue("first photo", run.host.idleUntil(() -> shown(viewer) != null && shown(viewer).getWidth() == 32, 10000));
		String thumbnail = viewer.getIntent().getStringExtra(DlnaMetadataKeys.keyThumbnailUrl);
		assertNotNull(thumbnail); // it goes along with its type, which is not its address
		// The thumbnail address and its MIME type travel as separate extras and must not hold the
		// same value.
		assertNotEquals(thumbnail, viewer.getIntent().getStringExtra(DlnaMetadataKeys.keyThumbnailMimetype));

		viewer.findViewById(AppResourceIds.id.NextButton).performClick();
		// After Next, the turned photo shows 24 wide and 32 high: its encoded 32×24 size with the
		// sides swapped.
		assertTrue("turned photo", run.host.idleUntil(() -> shown(viewer) != null && shown(viewer).getWidth() == 24
				&& shown(viewer).getHeight() == 32, 20000));

		RoboMenu menu = new RoboMenu(viewer);
		// The options menu is built by hand on a RoboMenu, and its About item is then selected
		// directly.
		viewer.onCreateOptionsMenu(menu);
		assertEquals("About", menu.findItem(AppResourceIds.id.About).getTitle().toString());
		viewer.onOptionsItemSelected(menu.findItem(AppResourceIds.id.About));
		assertTrue("about box", run.until(() -> HostRun.dialog() != null, 5000));
		assertEquals(viewer.getString(AppResourceIds.string.app_name), shadowOf((AlertDialog) HostRun.dialog()).getTitle().toString());
	}

	private static Bitmap shown(Activity viewer) {
		ViewFlipper flipper = viewer.findViewById(AppResourceIds.id.ViewFlipper01);
		// Each flipper page is a view group whose first child is the ImageView.
		ImageView image = (ImageView) ((android.view.ViewGroup) flipper.getCurrentView()).getChildAt(0);
		// Returns null until the image view holds a BitmapDrawable, so the waits treat that as not
		// loaded yet.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	/** A JPEG whose EXIF says it is to be turned 90 degrees (orientation 6). */
	private static byte[] jpegTurned(int w, int h) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// ImageIO's JPEG writer encodes a blank RGB image of the given size.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] plain = jpeg.toByteArray();
		byte[] app1 = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1,
				0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The EXIF segment is spliced in after the first two bytes of the encoded file, ahead of
		// everything else the writer produced.
		out.write(plain, 0, 2);
		out.write(app1);
		out.write(plain, 2, plain.length - 2);
		return out.toByteArray();
	}
}
