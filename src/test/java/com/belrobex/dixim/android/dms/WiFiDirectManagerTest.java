/*
 * Uses the Wi-Fi Direct search from WiFiDirectActivityTest to reach a found peer. It then checks,
 * through DmsHelper's private static isWifiDirect, how the server classes a client address before
 * a group is formed, while it exists and after it is removed.
 */
package com.belrobex.dixim.android.dms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.belrobex.dixim.android.dmp.R;
import com.belrobex.dixim.android.dmp.WiFiDirectActivityTest;
import com.belrobex.dixim.android.dms.helper.DmsHelper;
import com.belrobex.dixim.android.host.HostRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 30: while a Wi-Fi Direct group is formed, the server tells its clients (the group owner's /24) from the others. */
@RunWith(RobolectricTestRunner.class)
public class WiFiDirectManagerTest {
	private HostRun run;

	@After
	public void stopHost() throws InterruptedException {
		run.stop();
	}

	/** The library's question to the server about a client's address. */
	private static boolean isWifiDirect(String client) {
		// isWifiDirect is private, so Robolectric's ReflectionHelpers calls it by name with one
		// String argument.
		return ReflectionHelpers.callStaticMethod(DmsHelper.class, "isWifiDirect", ClassParameter.from(String.class, client));
	}

	@Test
	public void aGroupFormedFromTheScreenMakesItsSubnetWiFiDirectUntilItIsRemoved() throws Exception {
		run = new HostRun();
		ListView peers = WiFiDirectActivityTest.searchFromTheStart(run);
		// Before the connection, an address in 192.168.49.x does not count as Wi-Fi Direct.
		assertFalse(isWifiDirect("192.168.49.23"));
		peers.performItemClick(null, 0, 0);
		assertTrue(run.until(() -> isWifiDirect("192.168.49.23"), 5000));
		// An address outside the group's /24 still does not count while the group exists.
		assertFalse(isWifiDirect("192.168.1.23"));

		String connected = peers.getContext().getString(R.string.d);
		assertTrue(run.until(() -> connected.equals(WiFiDirectActivityTest.status(peers)), 5000));
		peers.performItemClick(null, 0, 0); // the connected peer: disconnect, confirmed
		((AlertDialog) HostRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Once the group is removed, its address stops counting as Wi-Fi Direct.
		assertTrue(run.until(() -> !isWifiDirect("192.168.49.23"), 5000));
	}
}
