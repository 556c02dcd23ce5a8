/*
 * Tests how a protected video with two resources gets played. A MediaServerStandIn item with two
 * MPEG-TS copies is opened in the DMP list. Tapping it either picks a copy from the quality
 * preference or, in manual mode, asks the user through a list dialog. The started activity's
 * intent carries the chosen resourceUrl and the resume position taken from playback history.
 * Preferences and history are written before twoCopies opens the list, so the tap sees them.
 */
package com.belrobex.dixim.android.secureplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belrobex.dixim.android.dmp.AppTestBase;
import com.belrobex.dixim.android.dmp.DmpModeDidlObjectListActivity;
import com.belrobex.dixim.android.dmp.SettingsActivity;
import com.belrobex.dixim.android.host.HostRun;
import com.belrobex.dixim.android.host.MediaServerStandIn;
import com.belrobex.dixim.android.player.AppResourceIds;
import com.belrobex.dixim.android.util.PlaybackHistory;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 25-26: a protected video with two resources, the choice of one, and the secure player that stops at the device key. */
public class SecureVideoPlayerTest extends AppTestBase {
	/**
	 * Protocol info of the item: a DTCP-protected payload whose content format is MPEG video, with
	 * the DTCP host and port carried as parameters.
	 */
	private static final String DTCP = "application/x-dtcp1;DTCP1HOST=127.0.0.1;DTCP1PORT=8999;CONTENTFORMAT=video/mpeg";

	/** The list of a server whose protected clip has a copy at 6 Mbit/s in 1920x1080, then one at 1.5 Mbit/s in 640x360. */
	private DmpModeDidlObjectListActivity twoCopies() throws Exception {
		// The two byte arrays map in order to high.ts and low.ts; the item has id 32 under
		// container 3 and lasts 10 s.
		run.server.add("32", new byte[][] { MediaServerStandIn.mpegTs(1920, 1080, 6000000), MediaServerStandIn.mpegTs(640, 360, 1500000) },
				"3", "Protected clip", "object.item.videoItem", "high.ts,low.ts", DTCP, "0:00:10");
		return open(DmpModeDidlObjectListActivity.class, browse("3"), 1);
	}

	@Test
	public void automaticQualityPlaysTheCopyTheChosenQualityAsksFor() throws Exception {
		// With the resolution style set to low, the automatic choice must land on the second copy,
		// the 640x360 one.
		SettingsActivity.getPreferences(run.host.app).edit().putString(SettingsActivity.selectResStylePref, "low").commit();
		DmpModeDidlObjectListActivity list = twoCopies();
		HostRun.tap(list, 0);
		assertEquals(run.server.base() + "/media/low.ts", next(list).getIntent().getStringExtra("resourceUrl"));
	}

	@Test
	public void theChosenResourceOpensTheSecurePlayerWhichRefusesWithoutADeviceKey() throws Exception {
		PlaybackHistory.addVideoPlaybackHistory(run.host.app.getContentResolver(), run.server.udn, "32", "Protected clip", null, null,
				null, null, "4000", null); // watched up to 4 s before
		SettingsActivity.getPreferences(run.host.app).edit().putString(SettingsActivity.autoSelectResPref, "manual").commit();
		DmpModeDidlObjectListActivity list = twoCopies();
		HostRun.tap(list, 0);
		run.until(() -> HostRun.dialog() != null, 5000);
		// The choice list is the first child of the dialog's custom frame and holds one row per
		// resource.
		ListView choice = (ListView) ((FrameLayout) HostRun.dialog().findViewById(android.R.id.custom)).getChildAt(0);
		assertEquals(2, choice.getCount());
		// Position 1 is the second resource, low.ts.
		choice.performItemClick(null, 1, 1);

		Activity player = next(list);
		assertTrue(player instanceof VideoPlayerActivity);
		assertEquals(run.server.base() + "/media/low.ts", player.getIntent().getStringExtra("resourceUrl"));
		// The 4000 ms position from the history entry is passed on as seekToMSec, so playback
		// would resume at 4 s.
		assertEquals(4000, player.getIntent().getIntExtra("seekToMSec", 0));
		assertTrue(player.isFinishing()); // DTCP init refused: no device key
		assertEquals(player.getString(AppResourceIds.string.could_not_play_video_msg), ShadowToast.getTextOfLatestToast());
	}
}
