/*
 * Each test feeds DidlObjectViewer the DIDL-Lite of object 11, as the server's Browse returns it,
 * and checks which screen the viewer starts once it finishes.
 */
package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

/** Job 14: an object handed over by class name opens its container; an unknown container opens the server list alone. */
public class DidlObjectViewerTest extends AppTestBase {
	/**
	 * The object arrives as the extras "udn" and "didlXml".
	 */
	private Activity view(String didlXml) throws Exception {
		return run.host.launch(new Intent().setClass(run.host.app, DidlObjectViewer.class).putExtra("udn", run.server.udn)
				.putExtra("didlXml", didlXml));
	}

	@Test
	public void opensTheParentContainer() throws Exception {
		Activity viewer = view(metadata("11"));
		run.until(() -> viewer.isFinishing(), 20000);
		Intent next = shadowOf(viewer).getNextStartedActivity();
		assertEquals(DmpModeDidlObjectListActivity.class.getName(), next.getComponent().getClassName());
		// Object 11 lies in container "1", Music, so the list is told to jump there by both id and
		// title.
		assertEquals("1", next.getStringExtra("jump_to_container_id"));
		assertEquals("Music", next.getStringExtra("jump_to_container_title"));
	}

	@Test
	public void unknownParentOpensOnlyTheServerList() throws Exception {
		// Container "99" does not exist on the server, so there is no container to open.
		Activity viewer = view(metadata("11").replace("parentID=\"1\"", "parentID=\"99\""));
		run.until(() -> viewer.isFinishing(), 20000);
		assertEquals(DmsListActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		// A null second intent shows that the server list was the only screen started.
		assertNull(shadowOf(viewer).getNextStartedActivity());
	}
}
