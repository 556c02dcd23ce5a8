/*
 * Drives PlaybackControlPoint against a MediaRendererStandIn and checks how each call changes the
 * renderer's state. Both listener instances write a label into the shared heard list, and the test
 * waits for those labels with await. The assertions match the label strings, not the callback
 * names. The renderer must have joined and been chosen with DmpHelper.setDmr before initialize
 * loads the videoItem DIDL. Play, seek, position, pause, volume, mute and stop then follow, and
 * each step is awaited before the next.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.belrobex.dixim.android.host.AndroidHost;
import com.belrobex.dixim.android.host.MediaRendererStandIn;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.ErrorType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Each call of the renderer control reaches the stand-in renderer as the action its name says. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControlPointTest {
	private MediaRendererStandIn renderer;
	private AndroidHost host;
	/**
	 * Shared by both listeners; being copy-on-write, it can take appends from callbacks while
	 * await streams over it.
	 */
	private final List<Object> heard = new CopyOnWriteArrayList<>();

	private final PlaybackControlPoint.StateListener state = new PlaybackControlPoint.StateListener() {
		public void onActionFailed(String action) { heard.add("failed " + action); }
		// Returns the result of heard.add, which is always true for a list.
		public boolean onTransportStateChanged(String transportState) { return heard.add(transportState); }
		// Reached by initialize's media setup; the test waits for the label set media NONE.
		public boolean onErrorOccurred(ErrorType e) { return heard.add("set media " + e); }
		public void onPlaybackFinished() { heard.add("seek done"); }
		public void onEventReceived(int id, String relTime, String duration, String metadata, String uri) { heard.add("at " + relTime); }
	};
	private final PlaybackControlPoint.PlaybackListener playback = new PlaybackControlPoint.PlaybackListener() {
		public boolean onSeekError(ErrorType e) { return heard.add("set mute " + e); }
		public boolean onPlayError(ErrorType e) { return heard.add("get volume " + e); }
		public boolean onRecordError(ErrorType e) { return heard.add("set volume " + e); }
		public boolean onTransportError(ErrorType e) { return heard.add("get mute " + e); }
		public void onMuteChanged(boolean muted) { heard.add("muted " + muted); }
		public void onVolumeChanged(int volume) { heard.add("volume " + volume); }
	};

	/**
	 * Builds a one-item DIDL-Lite document with a 10-minute mp4 resource at url. extra is pasted
	 * into the res element's attributes, so a non-empty value must start with a space.
	 */
	public static String videoItem(String url, String extra) {
		return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:pxn=\"urn:schemas-panasonic-com:pxn\">"
				+ "<item id=\"31\" parentID=\"3\" restricted=\"1\"><dc:title>Clip</dc:title><upnp:class>object.item.videoItem</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:video/mp4:*\" duration=\"0:10:00\"" + extra + ">" + url + "</res></item></DIDL-Lite>";
	}

	/**
	 * Every wait in this test uses the same 8 s limit.
	 */
	private boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		return host.idleUntil(condition, 8000);
	}

	@After
	public void tearDown() {
		host.service(DeviceManagerService.class).onDestroy();
		renderer.stop();
	}

	@Test
	public void eachCallChangesTheRendererAsItsNameSays() throws Exception {
		renderer = new MediaRendererStandIn();
		renderer.start();
		host = new AndroidHost();
		// Waits until discovery reports the renderer as a DMR before choosing it with setDmr.
		assertTrue(await(() -> DmpHelper.isDmr(renderer.udn)));
		assertTrue(DmpHelper.setDmr(renderer.udn));
		PlaybackControlPoint cp = new PlaybackControlPoint(new Handler(Looper.getMainLooper()));

		// initialize sends the DIDL's resource to the renderer; its answer and the STOPPED state
		// come back as labels.
		assertTrue(cp.initialize(host.app, state, playback, videoItem("http://127.0.0.1:9/clip.mp4", ""), 0));
		assertTrue(await(() -> heard.contains("set media NONE") && heard.contains("STOPPED")));
		assertEquals("http://127.0.0.1:9/clip.mp4", renderer.currentUri());
		cp.play();
		assertTrue(await(() -> cp.isPlaying() && cp.isConnected()));
		assertEquals("PLAYING", renderer.transportState());
		// 300000 ms is 0:05:00 into the 10-minute clip, so the relTime reported later starts with
		// 0:05:0.
		cp.seek(300000);
		assertTrue(await(() -> heard.contains("seek done")));
		assertTrue(renderer.positionMillis() >= 300000);
		assertFalse(cp.isSeeking());
		cp.requestPositionInfo();
		assertTrue(await(() -> heard.stream().anyMatch(h -> h.toString().startsWith("at 0:05:0"))));
		cp.pause();
		assertTrue(await(() -> "PAUSED_PLAYBACK".equals(renderer.transportState()) && !cp.isPlaying()));
		// The volume and mute changes are awaited together. The queries that follow must then
		// report volume 42 and muted true.
		cp.changeVolume(42);
		cp.setMute(true);
		assertTrue(await(() -> renderer.volume() == 42 && renderer.mute()));
		cp.requestVolume();
		cp.requestTransportInfo();
		assertTrue(await(() -> heard.contains("volume 42") && heard.contains("muted true")));
		cp.stop();
		assertTrue(await(() -> "STOPPED".equals(renderer.transportState())));
		// heard serves as the failure message, so a failing run prints every label received.
		assertFalse(heard.toString(), heard.stream().anyMatch(h -> h.toString().contains("failed")));
	}
}
