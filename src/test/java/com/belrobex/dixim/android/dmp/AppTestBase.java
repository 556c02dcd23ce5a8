package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.belrobex.dixim.android.host.HostRun;
import com.belrobex.dixim.android.host.Upnp;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone for the screen tests: the stand-in server, the host's part, and the server found by the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected HostRun run;

	@Before
	public void startHost() throws Exception {
		run = new HostRun();
		assertTrue("stand-in server found", run.until(() -> DmpHelper.isDms(run.server.udn), 15000));
	}

	@After
	public void stopHost() throws InterruptedException {
		run.stop();
	}

	/** Opens a screen as startActivity would and waits until its list shows the wanted number of rows. */
	protected <T extends Activity> T open(Class<T> type, Intent intent, int rows) throws Exception {
		T activity = type.cast(run.host.launch(intent.setClass(run.host.app, type)));
		assertTrue(type.getSimpleName() + " rows", run.until(() -> HostRun.rows(activity) >= rows, 20000));
		return activity;
	}

	protected Intent browse(String containerId) {
		Intent intent = new Intent().putExtra(DidlObjectListActivity.EXTRA_DEVICE_UDN, run.server.udn);
		return containerId == null ? intent : intent.putExtra(DidlObjectListActivity.EXTRA_BOOKMARK_CONTAINER_ID, containerId);
	}

	/** The DIDL-Lite of one object of the stand-in server, as its Browse answers it. */
	protected String metadata(String objectId) throws Exception {
		return Upnp.soap(cds(), Upnp.CDS, "Browse", "ObjectID", objectId, "BrowseFlag", "BrowseMetadata", "Filter", "*",
				"StartingIndex", "0", "RequestedCount", "0", "SortCriteria", "").get("Result");
	}

	protected String cds() {
		return run.server.base() + "/ctl/ContentDirectory";
	}

	protected Activity next(Activity from) throws Exception {
		Activity next = run.next(from, 10000);
		assertNotNull("next screen", next);
		return next;
	}
}
