package com.belrobex.dixim.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.belrobex.dixim.android.dmp.AppTestBase;
import com.belrobex.dixim.android.dmp.DmpModeDidlObjectListActivity;
import com.belrobex.dixim.android.dmp.DmpProviderHelper;
import com.belrobex.dixim.android.host.HostRun;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Jobs 22-24: a video, a song and a photo from the stand-in server, chosen in its list, play on the phone. */
public class LocalPlayersTest extends AppTestBase {
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	/** The host's part: MediaPlayer plays the server's media (a minute long each) once it is registered. */
	private void playable(String... files) {
		for (String file : files) {
			Uri uri = Uri.parse(run.server.base() + "/media/" + file);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(run.host.app, uri, null), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
			players.add(shadow);
		});
	}

	private Activity play(String container, int rows, int row) throws Exception {
		DmpModeDidlObjectListActivity list = open(DmpModeDidlObjectListActivity.class, browse(container), rows);
		HostRun.tap(list, row);
		return next(list);
	}

	private ShadowMediaPlayer.State state() {
		return players.get(players.size() - 1).getState();
	}

	@Test
	public void videoPlaysPausesSeeksAndKeepsItsResumePoint() throws Exception {
		run.server.add("31", new byte[1024], "3", "Sample clip", "object.item.videoItem", "clip.mp4", "video/mp4", "0:01:00");
		playable("clip.mp4");
		VideoPlayerActivity video = (VideoPlayerActivity) play("3", 1, 0);
		SurfaceView surface = video.findViewById(AppResourceIds.id.VideoView);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		assertTrue("playing", run.until(() -> state() == ShadowMediaPlayer.State.STARTED, 5000));

		video.findViewById(AppResourceIds.id.PlayPauseButtonArea).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, state());
		int at = players.get(players.size() - 1).getCurrentPositionRaw();
		video.findViewById(AppResourceIds.id.forwardSkipButtonArea).performClick();
		run.until(() -> false, 1500);
		assertEquals(at + 15000, players.get(players.size() - 1).getCurrentPositionRaw());

		ShadowInstrumentation.getInstrumentation().callActivityOnPause(video); // leaving the screen
		assertEquals(at + 15000, DmpProviderHelper.getResumePoint(video.getContentResolver(), run.server.udn, "31"));
	}

	@Test
	public void musicPlaysInTheServiceAndGoesToTheNextTrackThroughThePlaylist() throws Exception {
		run.server.add("12", new byte[64], "1", "Second tune", "object.item.audioItem.musicTrack", "tune2.wav", "audio/wav", "0:01:00");
		playable("tune.wav", "tune2.wav");
		Activity music = play("1", 2, 0);
		MusicPlayerService service = run.host.service(MusicPlayerService.class);
		IMediaPlayerService binder = IMediaPlayerService.Stub.asInterface(service.onBind(null));
		assertTrue("playing", run.until(() -> state() == ShadowMediaPlayer.State.STARTED, 5000));
		assertEquals("Sample tune", binder.getCurrentObject().getTitle());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		music.findViewById(AppResourceIds.id.NextButtonArea).performClick();
		assertTrue("next track", run.host.idleUntil(() -> "Second tune".equals(title(binder)) && state() == ShadowMediaPlayer.State.STARTED, 20000));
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
		run.server.add("22", jpegTurned(32, 24), "2", "Turned photo", "object.item.imageItem.photo", "turned.jpg", "image/jpeg", null);
		Activity viewer = play("2", 2, 0);
		assertTrue("first photo", run.host.idleUntil(() -> shown(viewer) != null && shown(viewer).getWidth() == 32, 10000));

		viewer.findViewById(AppResourceIds.id.NextButton).performClick();
		assertTrue("turned photo", run.host.idleUntil(() -> shown(viewer) != null && shown(viewer).getWidth() == 24
				&& shown(viewer).getHeight() == 32, 20000));
	}

	private static Bitmap shown(Activity viewer) {
		ViewFlipper flipper = viewer.findViewById(AppResourceIds.id.ViewFlipper01);
		ImageView image = (ImageView) ((android.view.ViewGroup) flipper.getCurrentView()).getChildAt(0);
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	/** A JPEG whose EXIF says it is to be turned 90 degrees (orientation 6). */
	private static byte[] jpegTurned(int w, int h) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] plain = jpeg.toByteArray();
		byte[] app1 = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1,
				0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(plain, 0, 2);
		out.write(app1);
		out.write(plain, 2, plain.length - 2);
		return out.toByteArray();
	}
}
