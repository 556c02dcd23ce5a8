/*
 * Finds an IPv4 address for this device in two steps. It first checks the link of the currently
 * active network as ConnectivityManager reports it. If that yields nothing, it scans the Java
 * network interfaces.
 */
package com.belrobex.dixim.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtil {
    /**
     * @return the IPv4 address of the active network, else of the first interface that is up and
     *         not loopback; null when there is none
     */
    public static String getLocalIPAddress(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = (cm == null) ? null : cm.getLinkProperties(cm.getActiveNetwork());
        if (link != null) {
            for (LinkAddress address : link.getLinkAddresses()) {
                // IPv6 link addresses are passed over; the first IPv4 one in the link's order is
                // returned.
                if (address.getAddress() instanceof Inet4Address) {
                    return address.getAddress().getHostAddress();
                }
            }
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped, so the loopback interface's address is
                // not chosen here.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }
}
