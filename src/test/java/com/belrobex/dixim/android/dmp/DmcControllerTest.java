package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.belrobex.dixim.android.dms.DmsService;
import com.belrobex.dixim.android.host.AndroidHost;
import com.belrobex.dixim.android.host.HostRun;
import com.belrobex.dixim.android.host.MediaRendererStandIn;
import com.belrobex.dixim.android.host.MediaServerStandIn;
import com.belrobex.dixim.android.host.Upnp;
import com.belrobex.dixim.android.upnp.controlpoint.DeviceManagerService;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Renderer control: picking a renderer for an item opens its controller, whose buttons drive the stand-in renderer. */
@RunWith(RobolectricTestRunner.class)
public class DmcControllerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MediaServerStandIn server;
	private MediaRendererStandIn renderer, other;
	private AndroidHost host;
	private File media;
	private final List<ActivityController<?>> opened = new ArrayList<>(); // screens not destroyed yet
	private final Set<Activity> behind = new HashSet<>(); // screens paused and stopped

	@Before
	public void setUp() throws Exception {
		media = folder.newFolder("media");
		server = new MediaServerStandIn(media);
		server.add("12", new byte[1], "1", "Second tune", "object.item.audioItem.musicTrack", "second.wav", "audio/wav", "0:01:00");
		server.add("13", new byte[1], "1", "Third tune", "object.item.audioItem.musicTrack", "third.wav", "audio/wav", "0:01:00");
		server.start();
		renderer = new MediaRendererStandIn();
		renderer.start();
		other = new MediaRendererStandIn();
		other.start();
		host = new AndroidHost();
		assertTrue(await(() -> DmpHelper.isDms(server.udn) && DmpHelper.isDmr(renderer.udn) && DmpHelper.isDmr(other.udn)));
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : new ArrayList<>(opened)) { // left as the user leaves them, so that none goes on polling
			screen.get().finish();
			leave(screen.get());
		}
		host.service(DeviceManagerService.class).onDestroy();
		server.stop();
		renderer.stop();
		other.stop();
	}

	/** Idles until the condition holds; the main looper runs often and its clock keeps pace with the wall clock. */
	private boolean await(BooleanSupplier condition) throws InterruptedException {
		return await(condition, 10000);
	}

	private boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
			host.idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	private Activity launch(Intent intent) throws Exception {
		opened.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
		host.idle();
		return opened.get(opened.size() - 1).get();
	}

	/** As Android does when another screen comes to the front: pauses and stops it, and destroys it once finished. */
	private void leave(Activity a) {
		for (ActivityController<?> screen : new ArrayList<>(opened)) {
			if (screen.get() == a && behind.add(a)) {
				screen.pause().stop();
			}
			if (screen.get() == a && a.isFinishing()) {
				host.idle(); // what it posted to the main thread runs first, as on a phone
				screen.destroy();
				opened.remove(screen);
			}
		}
	}

	private Activity launchNext(Activity from) throws Exception {
		assertTrue(await(() -> shadowOf(from).peekNextStartedActivity() != null));
		Intent next = shadowOf(from).getNextStartedActivity();
		leave(from);
		return launch(next);
	}

	/** A tap on a row of a container of the stand-in server, as its list shows it; the app plays on a renderer. */
	private Activity tap(String container, int row) throws Exception {
		SettingsActivity.getPreferences(host.app).edit().putString(SettingsActivity.targetPlayerPref, "remote").commit();
		DidlObjectListActivity list = (DidlObjectListActivity) launch(new Intent(host.app, DmpModeDidlObjectListActivity.class)
				.putExtra(DidlObjectListActivity.EXTRA_DEVICE_UDN, server.udn).putExtra(DidlObjectListActivity.EXTRA_BOOKMARK_CONTAINER_ID, container));
		assertTrue(await(() -> HostRun.rows(list) > row && list.getItems().get(row) != null && HostRun.list(list).getChildCount() > row));
		HostRun.tap(list, row);
		return launchNext(list);
	}

	/** The UDNs of the renderer list's rows, in order. */
	private static List<String> listed(DmrListActivity dmrs) {
		List<String> udns = new ArrayList<>();
		for (int i = 0; i < dmrs.getItems().size(); i++) {
			udns.add(dmrs.getDeviceItem(i).getUdn());
		}
		return udns;
	}

	/** Picks the renderer in the renderer list, as a tap on its row does; asked the first time, the user keeps it. */
	private Activity choose(Activity list, MediaRendererStandIn target) throws Exception {
		DmrListActivity dmrs = (DmrListActivity) list;
		assertTrue(await(() -> listed(dmrs).contains(target.udn)));
		dmrs.onItemActivated(null, null, listed(dmrs).indexOf(target.udn), 0);
		if (HostRun.dialog() != null) {
			((AlertDialog) HostRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		return launchNext(dmrs);
	}

	/** The renderer is in the transport state, and the screen shows it with its play/pause button enabled. */
	private static boolean playing(Activity a, MediaRendererStandIn r, String state) {
		return state.equals(r.transportState()) && state.equals(((DmcControllerActivity) a).transportState)
				&& a.findViewById(R.id.play_pause_button).isEnabled();
	}

	/** The screen stays open and the renderer goes on playing the URI. */
	private boolean playsOn(Activity a, MediaRendererStandIn r, String uri) throws InterruptedException {
		return await(() -> playing(a, r, "PLAYING") && r.currentUri().endsWith(uri), 20000)
				&& !await(() -> a.isFinishing() || !playing(a, r, "PLAYING") || !r.currentUri().endsWith(uri), 3000);
	}

	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void drag(SeekBar bar, int value) {
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		bar.setProgress(value);
		l.onProgressChanged(bar, value, true);
		l.onStopTrackingTouch(bar);
	}

	@Test
	public void videoControllerButtonsPlayPauseSkipChapterVolumeMuteAndStopOnTheRenderer() throws Exception {
		String url = server.base() + "/media/clip.mp4";
		Activity video = choose(tap("4", 0), renderer); // the sample clip, which has chapters at 0:00 and 0:40
		assertEquals(DmcVideoControllerActivity.class, video.getClass());
		assertTrue(await(() -> url.equals(renderer.currentUri()) && playing(video, renderer, "PLAYING"))); // autoPlay
		click(video, AppResources.id.play_pause_button);
		assertTrue(await(() -> playing(video, renderer, "PAUSED_PLAYBACK")));
		click(video, AppResources.id.play_pause_button);
		assertTrue(await(() -> "PLAYING".equals(renderer.transportState())));
		long before = renderer.positionMillis();
		click(video, AppResources.id.next_skip_button); // 15 s forward by default
		assertTrue(await(() -> renderer.positionMillis() >= before + 15000));
		assertTrue(await(() -> video.findViewById(AppResources.id.next_chapter_button).getVisibility() == View.VISIBLE));
		click(video, AppResources.id.next_chapter_button);
		assertTrue(await(() -> renderer.positionMillis() >= 40000));
		drag((SeekBar) video.findViewById(AppResources.id.volume_bar), 37);
		assertTrue(await(() -> renderer.volume() == 37));
		click(video, AppResources.id.mute_button);
		assertTrue(await(() -> renderer.mute() && ((DmcControllerActivity) video).seekDisabled)); // the screen shows it muted
		click(video, AppResources.id.stop_button);
		assertTrue(await(() -> "STOPPED".equals(renderer.transportState())));
	}

	@Test
	public void videoPlaysOnToTheNextItemWithContinuousPlayback() throws Exception {
		server.add("31", new byte[1], "3", "First clip", "object.item.videoItem", "first.mp4", "video/mp4", "0:00:03");
		server.add("32", new byte[1], "3", "Second clip", "object.item.videoItem", "second.mp4", "video/mp4", "0:01:00");
		Activity video = choose(tap("3", 0), renderer);
		shadowOf(video).clickMenuItem(AppResources.id.menu_continuous_playback);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // on
		assertTrue(playsOn(video, renderer, "/media/second.mp4"));
	}

	@Test
	public void musicAndPhotoControllersDriveTheRenderer() throws Exception {
		Activity music = choose(tap("1", 1), renderer);
		assertEquals(DmcMusicControllerActivity.class, music.getClass());
		assertTrue(await(() -> renderer.currentUri().endsWith("/media/second.wav") && playing(music, renderer, "PLAYING")));
		click(music, R.id.play_pause_button);
		assertTrue(await(() -> "PAUSED_PLAYBACK".equals(renderer.transportState())));
		drag((SeekBar) music.findViewById(R.id.volume_seek_bar), 55);
		click(music, R.id.mute_button);
		assertTrue(await(() -> renderer.volume() == 55 && renderer.mute()));
		click(music, R.id.stop_button);
		assertTrue(await(() -> "STOPPED".equals(renderer.transportState())));
		music.finish();
		leave(music);

		Activity photo = tap("2", 0); // on the renderer kept
		assertEquals(DmcPhotoControllerActivity.class, photo.getClass());
		assertTrue(await(() -> "PLAYING".equals(renderer.transportState()) && renderer.currentUri().endsWith("/media/photo.png")));
	}

	@Test
	public void musicGoesOnOneTrackAtATimeAndRelaysToTheKeptRenderer() throws Exception {
		Activity music = choose(tap("1", 0), renderer); // kept as the renderer to use; the 2 s tune, and the next at its end
		assertTrue(playsOn(music, renderer, "/media/second.wav"));
		click(music, R.id.next_button);
		// Previous goes back a track only up to 3 s of play (the screen's position), past that it restarts the track.
		// Pressed before the screen has had a position of the new track, it would take the renderer's late change for
		// another phone's and close: from 1 s on, the position is the new track's
		assertTrue(await(() -> playing(music, renderer, "PLAYING") && renderer.currentUri().endsWith("/media/third.wav")
				&& ((DmcControllerActivity) music).seekToMSec >= 1000 && ((DmcControllerActivity) music).seekToMSec <= 3000, 20000));
		click(music, R.id.previous_button);
		assertTrue(playsOn(music, renderer, "/media/second.wav"));
		String m = server.base() + "/media/";
		assertEquals(List.of(m + "tune.wav", m + "second.wav", m + "third.wav", m + "second.wav"), renderer.uris);

		click(music, R.id.top_channel_list_button); // play on another renderer: the list, as it plays on the kept one
		DmrListActivity list = (DmrListActivity) launchNext(launchNext(music));
		assertTrue(await(() -> listed(list).contains(other.udn)));
		assertFalse(listed(list).contains(renderer.udn)); // not the renderer playing now
		Activity moved = choose(list, other);
		assertTrue(await(() -> playing(moved, other, "PLAYING") && other.currentUri().endsWith("/media/second.wav"), 20000));
		String left = renderer.base() + "/ctl/AVTransport"; // another phone plays on the renderer left behind and stops it
		Upnp.soap(left, Upnp.AVT, "Play", "InstanceID", "0", "Speed", "1");
		Upnp.soap(left, Upnp.AVT, "Stop", "InstanceID", "0");
		assertTrue(playsOn(moved, other, "/media/second.wav"));
		click(moved, R.id.top_channel_list_button); // straight to the kept renderer
		assertTrue(playsOn(launchNext(launchNext(moved)), renderer, "/media/second.wav"));
	}

	@Test
	public void sharingAFileToARendererGoesThroughTheOwnServerUpToItsActivation() throws Exception {
		File clip = folder.newFile("shared.mp4");
		Activity share = launch(new Intent(Intent.ACTION_SEND).setClass(host.app, ShareReceiveDmcActivity.class).setType("video/mp4")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip)));
		assertTrue(await(share::isFinishing));
		assertEquals(host.app.getString(R.string.dms_start_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(DmsService.DMS_STATE_ERROR_NEED_ACTIVATION, DmsService.getState()); // the stand-in refuses the key
	}
}
