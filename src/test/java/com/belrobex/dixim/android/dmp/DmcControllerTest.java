package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.belrobex.dixim.android.dms.DmsService;
import com.belrobex.dixim.android.host.AndroidHost;
import com.belrobex.dixim.android.host.MediaRendererStandIn;
import com.belrobex.dixim.android.host.MediaServerStandIn;
import com.belrobex.dixim.android.upnp.controlpoint.DeviceManagerService;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlObjectInfoIntent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
		server.start();
		renderer = new MediaRendererStandIn();
		renderer.start();
		other = new MediaRendererStandIn();
		other.start();
		host = new AndroidHost();
		assertTrue(await(() -> DmpHelper.isDms(server.udn) && DmpHelper.isDmr(renderer.udn) && DmpHelper.isDmr(other.udn)));
		DmpProviderHelper.saveSettingValue(host.app.getContentResolver(), "initia_message", "true");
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
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			host.idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	private DidlObjectInfo item(String didl) {
		return new DidlObjectInfo(server.udn, didl, 0, 0, DmpHelper.getContentSummary(didl, 0), false, false);
	}

	private DidlObjectInfo browsed(String container) throws Exception {
		String[] xml = { null };
		DmpHelper.browse(new BrowseRequestInfo(server.udn, container, "*", 0, 1, ""), e -> xml[0] = e.getXml(), new ArrayList<>());
		assertTrue(await(() -> xml[0] != null));
		return item(xml[0]);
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
		Intent next = shadowOf(from).getNextStartedActivity();
		leave(from);
		return launch(next);
	}

	/** Opens the renderer list for the item and picks the renderer, as a tap on its row does. */
	private Activity pick(DidlObjectInfo info, MediaRendererStandIn target) throws Exception {
		return choose((DmrListActivity) launch(new DidlObjectInfoIntent(null, server.udn, 1, "", info)
				.setClassName(host.app, DmrListActivity.class.getName())), target);
	}

	private Activity choose(DmrListActivity list, MediaRendererStandIn target) throws Exception {
		int[] row = { -1 };
		assertTrue(await(() -> {
			for (int i = 0; i < list.getItems().size(); i++) {
				if (list.getDeviceItem(i).getUdn().equals(target.udn)) {
					row[0] = i;
				}
			}
			return row[0] >= 0;
		}));
		list.onItemActivated(null, null, row[0], 0);
		return launchNext(list);
	}

	/** The renderer is in the transport state, and the screen shows it with its play/pause button enabled. */
	private boolean playing(Activity a, int playPause, String state) {
		return state.equals(renderer.transportState()) && state.equals(((DmcControllerActivity) a).transportState)
				&& a.findViewById(playPause).isEnabled();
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
		Files.write(new File(media, "chapters.xml").toPath(), ("<result><chapterList><item><timeCode>0:00:00</timeCode><index>1</index></item>"
				+ "<item><timeCode>0:04:00</timeCode><index>2</index></item></chapterList></result>").getBytes(StandardCharsets.UTF_8));
		String url = server.base() + "/media/clip.mp4";
		Activity video = pick(item(com.belrobex.dixim.android.upnp.controlpoint.PlaybackControlPointTest.videoItem(url,
				" pxn:ChapterList=\"" + server.base() + "/media/chapters.xml\"")), renderer);
		assertEquals(DmcVideoControllerActivity.class, video.getClass());
		assertTrue(await(() -> url.equals(renderer.currentUri()) && playing(video, AppResources.id.play_pause_button, "PLAYING"))); // autoPlay
		click(video, AppResources.id.play_pause_button);
		assertTrue(await(() -> playing(video, AppResources.id.play_pause_button, "PAUSED_PLAYBACK")));
		click(video, AppResources.id.play_pause_button);
		assertTrue(await(() -> "PLAYING".equals(renderer.transportState())));
		long before = renderer.positionMillis();
		click(video, AppResources.id.next_skip_button); // 15 s forward by default
		assertTrue(await(() -> renderer.positionMillis() >= before + 15000));
		assertTrue(await(() -> video.findViewById(AppResources.id.next_chapter_button).getVisibility() == View.VISIBLE));
		click(video, AppResources.id.next_chapter_button);
		assertTrue(await(() -> renderer.positionMillis() >= 240000));
		drag((SeekBar) video.findViewById(AppResources.id.volume_bar), 37);
		assertTrue(await(() -> renderer.volume() == 37));
		click(video, AppResources.id.mute_button);
		assertTrue(await(() -> renderer.mute() && ((DmcControllerActivity) video).seekDisabled)); // the screen shows it muted
		click(video, AppResources.id.stop_button);
		assertTrue(await(() -> "STOPPED".equals(renderer.transportState())));
	}

	@Test
	public void musicAndPhotoControllersDriveTheRenderer() throws Exception {
		Activity music = pick(browsed("1"), renderer);
		assertEquals(DmcMusicControllerActivity.class, music.getClass());
		assertTrue(await(() -> renderer.currentUri().endsWith("/media/tune.wav") && playing(music, R.id.play_pause_button, "PLAYING")));
		click(music, R.id.play_pause_button);
		assertTrue(await(() -> "PAUSED_PLAYBACK".equals(renderer.transportState())));
		drag((SeekBar) music.findViewById(R.id.volume_seek_bar), 55);
		click(music, R.id.mute_button);
		assertTrue(await(() -> renderer.volume() == 55 && renderer.mute()));
		click(music, R.id.stop_button);
		assertTrue(await(() -> "STOPPED".equals(renderer.transportState())));
		music.finish();
		leave(music);

		Activity photo = pick(browsed("2"), other);
		assertEquals(DmcPhotoControllerActivity.class, photo.getClass());
		assertTrue(await(() -> "PLAYING".equals(other.transportState()) && other.currentUri().endsWith("/media/photo.png")));
	}

	@Test
	public void relayHandsPlaybackToTheOtherRenderer() throws Exception {
		Activity music = pick(browsed("1"), renderer);
		assertTrue(await(() -> "PLAYING".equals(renderer.transportState())));
		click(music, R.id.top_channel_list_button); // play on another renderer
		Activity relay = launchNext(music);
		assertEquals(RelayActivity.class, relay.getClass());
		Activity moved = choose((DmrListActivity) launchNext(relay), other);
		assertTrue(await(() -> "PLAYING".equals(other.transportState()) && other.currentUri().endsWith("/media/tune.wav")));
		assertEquals(DmcMusicControllerActivity.class, moved.getClass());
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
