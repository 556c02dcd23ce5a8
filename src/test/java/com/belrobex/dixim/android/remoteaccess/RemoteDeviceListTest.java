/*
 * Exercises the remote device list screen against the remote-access gateway service. One test
 * walks a server through listing, connecting, browsing its content, disconnecting and a two-step
 * delete. The other two set the gateway's startupError before launch and check which dialog the
 * list shows. Helpers fake a context-menu item aimed at row 0, find the list's own showing
 * AlertDialog, and press its positive button once it appears. HostRun owns the host and is stopped
 * in finally, while the error tests use a bare AndroidHost.
 */
package com.belrobex.dixim.android.remoteaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import android.view.ContextMenu;
import android.widget.AdapterView;

import com.belrobex.dixim.android.dmp.AppResources;
import com.belrobex.dixim.android.dmp.DidlObjectListActivity;
import com.belrobex.dixim.android.dmp.DmpModeDidlObjectListActivity;
import com.belrobex.dixim.android.dmp.RemoteDeviceItem;
import com.belrobex.dixim.android.dmp.RemoteDeviceListActivity;
import com.belrobex.dixim.android.host.AndroidHost;
import com.belrobex.dixim.android.host.HostRun;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceListTest {
	/**
	 * AdapterContextMenuInfo(null, 0, 0) reports position 0 and id 0, so any context action sent
	 * with this item targets the first row.
	 */
	private static RoboMenuItem contextItem(int id) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		};
	}

	/** The dialog the list screen itself shows; the content screen behind it may show its own. */
	private static AlertDialog shown(RemoteDeviceListActivity list) {
		// Only the list's own fragment manager is searched, so a dialog that the content screen
		// shows is not mistaken for the list's. The first showing DialogFragment is returned, and
		// null means none is up yet.
		for (Fragment f : list.getSupportFragmentManager().getFragments()) {
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
					&& ((DialogFragment) f).getDialog().isShowing()) {
				return (AlertDialog) ((DialogFragment) f).getDialog();
			}
		}
		return null;
	}

	private static void confirm(HostRun run, RemoteDeviceListActivity list) throws InterruptedException {
		// Fails the test if no dialog appears within 5 s, instead of calling getButton on null.
		assertTrue(run.until(() -> shown(list) != null, 5000));
		shown(list).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void remoteServerConnectsShowsItsContentThenDisconnectsAndIsDeleted() throws Exception {
		HostRun run = new HostRun();
		try {
			IRemoteAccessGatewayService gateway = IRemoteAccessGatewayService.Stub.asInterface(
					run.host.service(RemoteAccessGatewayService.class).onBind(null));
			RemoteDeviceListActivity list = (RemoteDeviceListActivity) run.host.launch(
					new Intent(run.host.app, RemoteDeviceListActivity.class));
			assertTrue(run.until(() -> HostRun.rows(list) == 1, 10000));
			RemoteDeviceItem server = (RemoteDeviceItem) HostRun.list(list).getAdapter().getItem(0);
			assertEquals("Stand-in Remote Server", server.getTitle());
			assertFalse(server.isChecked());

			HostRun.tap(list, 0); // connects through the gateway, waits for the server's JOIN, opens it
			Intent[] opened = new Intent[1];
			// The one-element array carries the started Intent out of the lambda.
			// getNextStartedActivity consumes what it returns, so the intent must be kept the
			// first time it appears.
			assertTrue(run.until(() -> (opened[0] = shadowOf(list).getNextStartedActivity()) != null, 40000));
			assertEquals(server.getUdn(), opened[0].getStringExtra(DidlObjectListActivity.EXTRA_DEVICE_UDN));
			Activity content = run.host.launch(opened[0]);
			assertTrue(content instanceof DmpModeDidlObjectListActivity);
			assertTrue(run.until(() -> HostRun.rows(content) == 4, 30000)); // Music, Photos, Uploads, Videos of the remote server
			assertTrue(gateway.isConnected(server.getUdn()));

			list.onContextItemSelected(contextItem(AppResources.string.menu_disconnect));
			// An always-false condition just lets the host run for 300 ms so the disconnect can
			// settle; the false result is not checked.
			run.until(() -> false, 300);
			assertFalse(gateway.isConnected(server.getUdn()));
			// Disconnecting leaves the row in place; only the delete action removes it.
			assertEquals(1, HostRun.rows(list));

			list.onContextItemSelected(contextItem(AppResources.string.menu_delete));
			confirm(run, list);
			// After the first confirmation a second dialog must appear and the row must still be
			// there; it goes only after the second positive click.
			assertTrue(run.until(() -> shown(list) != null, 5000)); // asked twice
			assertEquals(1, HostRun.rows(list));
			confirm(run, list);
			assertTrue(run.until(() -> HostRun.rows(list) == 0, 5000));
		} finally {
			// Stopping in finally releases what HostRun started, even when an assertion fails.
			run.stop();
		}
	}

	@Test
	public void legacyStartupErrorOfTheGatewayShowsTheSupportDialog() throws Exception {
		AndroidHost host = new AndroidHost();
		// startupError is set on the service before the list launches, so the list meets the error
		// at startup.
		host.service(RemoteAccessGatewayService.class).startupError = DragCPErrorCode.RATUN_MANAGER_ERROR_CODE_AUTH_ERROR_EXCEEDED_TICKET_1;
		host.launch(new Intent(host.app, RemoteDeviceListActivity.class));
		// Waits for both the dialog and its support_info_text view; a dialog with another layout
		// keeps the wait going.
		assertTrue(host.idleUntil(() -> HostRun.dialog() != null
				&& HostRun.dialog().findViewById(AppResources.id.support_info_text) != null, 10000));
		TextView info = HostRun.dialog().findViewById(AppResources.id.support_info_text);
		assertTrue(info.getText().toString().contains("DR2020"));
	}

	@Test
	public void otherStartupErrorShowsItsCodeAndAHint() throws Exception {
		AndroidHost host = new AndroidHost();
		host.service(RemoteAccessGatewayService.class).startupError = DragCPErrorCode.RATUN_MANAGER_ERROR_CODE_AUTH_ERROR;
		host.launch(new Intent(host.app, RemoteDeviceListActivity.class));
		assertTrue(host.idleUntil(() -> HostRun.dialog() != null && HostRun.dialog().findViewById(AppResources.id.P2) != null, 10000));
		String error = ((TextView) HostRun.dialog().findViewById(AppResources.id.P2)).getText().toString();
		String hint = ((TextView) HostRun.dialog().findViewById(AppResources.id.J1)).getText().toString();
		assertTrue(error.contains("DR2026"));
		// The hint must be fully filled in, with no leftover % placeholder, and must be a
		// different text from the error line.
		assertFalse(hint.contains("%") || hint.equals(error));
	}
}
