package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupMenu;

import com.belrobex.dixim.android.host.Upnp;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Objects;

/** Job 8: a container's content comes page by page; the sort order is stored and the list reloads. */
public class BrowseTest extends AppTestBase {
	@Test
	public void pagesThroughAContainerAndSorts() throws Exception {
		for (int i = 0; i < 20; i++) {
			Upnp.soap(cds(), Upnp.CDS, "CreateObject", "ContainerID", "3", "Elements", "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
					+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"\" parentID=\"3\""
					+ " restricted=\"0\"><dc:title>Clip " + (10 + i) + "</dc:title><upnp:class>object.item.imageItem.photo</upnp:class>"
					+ "<res protocolInfo=\"http-get:*:image/png:*\"/></item></DIDL-Lite>");
		}
		DmpModeDidlObjectListActivity list = open(DmpModeDidlObjectListActivity.class, browse("3"), 20);
		assertTrue(run.until(() -> list.getItems().stream().allMatch(Objects::nonNull), 20000));
		assertEquals(20, list.getItems().size());
		assertEquals("Clip 29", ((BrowseItem) list.getItems().get(19)).getTitle());

		View sort = list.findViewById(AppResources.id.sort_button);
		assertTrue(run.until(() -> sort.getVisibility() == View.VISIBLE, 10000)); // the server sorts by dc:title
		sort.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(AppResources.id.sort_title_desc));
		assertEquals("-dc:title", list.getSortOrder());
		assertTrue(run.until(() -> list.getItems().size() == 20 && list.getItems().stream().allMatch(Objects::nonNull), 20000));
	}
}
