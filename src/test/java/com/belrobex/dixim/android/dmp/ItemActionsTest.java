/*
 * Drives the action wheel of the first Music item. A shared helper opens container "1", waits for
 * the item and its drawn view, long-presses it and waits for the wheel dialog. One test checks
 * that Play and Browse apply to the tune, then deletes it through the wheel and a confirmation. It
 * expects the server to answer a SOAP fault for item "11" and the list to become empty. Other
 * tests check that rotating the screen removes the wheel, and that the details screen shows the
 * title and the server name.
 */
package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.belrobex.dixim.android.host.HostRun;
import com.belrobex.dixim.android.host.Upnp;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Jobs 9, 10 and 11: the action wheel of an item, its details, and deleting it on the server. */
public class ItemActionsTest extends AppTestBase {
	/** The Music list, with the action wheel of its first item open. */
	private DmpModeDidlObjectListActivity wheel() throws Exception {
		// The trailing 1 passed to open matches the other Music-list tests.
		DmpModeDidlObjectListActivity list = open(DmpModeDidlObjectListActivity.class, browse("1"), 1);
		assertTrue(run.until(() -> list.getItems().get(0) != null, 10000));
		AbsListView view = HostRun.list(list);
		run.until(() -> view.getChildCount() > 0, 5000);
		// onItemLongClick is called on the activity itself with the first child view, as a long
		// press on row 0 would.
		assertTrue(list.onItemLongClick(view, view.getChildAt(0), 0, 0));
		assertTrue(run.until(() -> HostRun.dialog() != null, 5000));
		return list;
	}

	@Test
	public void wheelOffersTheActionsAndDeletes() throws Exception {
		DmpModeDidlObjectListActivity list = wheel();
		BrowseItem tune = (BrowseItem) list.getItems().get(0);
		List<Integer> labels = new ArrayList<>();
		BrowseMenuItem delete = null;
		// Collects the label of every entry that applies to the tune. It also keeps the last
		// BrowseMenuItem in the menu, whether or not that entry applies.
		for (ContentGuidanceItem item : list.getContextMenu()) {
			if (item.isApplicable(tune)) {
				labels.add(item.getLabelResId());
			}
			delete = item instanceof BrowseMenuItem ? (BrowseMenuItem) item : delete;
		}
		assertTrue(labels.contains(AppResources.string.menu_play));
		assertTrue(labels.contains(AppResources.string.menu_browse));

		// The entry's index in the context menu is used as the child index in the wheel's
		// container. If no BrowseMenuItem was found, indexOf gives -1 and getChildAt returns null.
		run.tap(HostRun.dialog(), ((ViewGroup) HostRun.dialog().findViewById(AppResources.id.w)).getChildAt(list.getContextMenu().indexOf(delete))); // where the wheel draws the entry
		assertTrue(run.until(() -> HostRun.dialog() instanceof AlertDialog, 5000));
		((AlertDialog) HostRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Metadata still succeeding means the item is still there, and a SOAP fault means it is
		// gone. Any other exception keeps the poll going until the 10 s limit.
		assertTrue(run.until(() -> {
			try {
				metadata("11");
				return false;
			} catch (Exception gone) {
				return gone instanceof Upnp.SoapException;
			}
		}, 10000));
		// The list must also drop the deleted row on its own.
		assertTrue(run.until(() -> list.getItems().isEmpty(), 10000));
	}

	@Test
	public void turningThePhoneClosesTheWheel() throws Exception {
		wheel();
		run.host.rotate(); // the wheel's items and target live in the old screen
		assertNull(HostRun.dialog());
	}

	@Test
	public void detailsShowTheItem() throws Exception {
		DmpModeDidlObjectListActivity list = open(DmpModeDidlObjectListActivity.class, browse("1"), 1);
		assertTrue(run.until(() -> list.getItems().get(0) != null, 10000));
		// Opens the details directly for the loaded item, without going through the wheel.
		list.openDetailInfo(list.getItems().get(0));
		Activity details = next(list);
		assertTrue(details instanceof DetailInfoActivity);
		assertEquals("Sample tune", ((TextView) details.findViewById(AppResources.id.x4)).getText().toString());
		assertEquals("Stand-in Media Server", ((TextView) details.findViewById(AppResources.id.S4)).getText().toString());
	}
}
