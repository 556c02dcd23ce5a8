/*
 * Holds one UPnP device's UDN, friendly name, icon URL, IP address and the value kept as hostName
 * for the device list. One constructor looks these up through DmpHelper from the UDN, the other
 * copies them from a DeviceInfo. The title is the friendly name, and the item reports the ICON
 * type and no description.
 */
package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.ListItem;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * DMPのデバイスリストを表す表示とデータモデル用クラスです。
 */
public abstract class DmpDeviceItem extends ListItem implements Serializable {

	/**
	 * Asks for an 88 × 88 PNG icon. The host of the location URL is resolved with
	 * InetAddress.getByName, which may query DNS; a missing location, bad URI or unknown host
	 * returns early and leaves ipAddress and hostName null. hostName holds DmpHelper.getMacAddress
	 * for the resolved address.
	 */
	public DmpDeviceItem(String udn) {
		this.udn = udn;
		friendlyName = DmpHelper.getFriendlyName(udn);
		iconUrl = DmpHelper
				.getDeviceIconUrl(udn, "image/png", 88, 88);
		String location = DmpHelper.getLocation(udn);
		if (location == null) {
			return;
		}
		URI uri;
		try {
			uri = new URI(location);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return;
		}
		String hostname = uri.getHost();
		InetAddress serverAddress = null;
		try {
			serverAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return;
		}
		ipAddress = serverAddress.getHostAddress();
		hostName = DmpHelper.getMacAddress(ipAddress);
	}

	/**
	 * Copies all five values; hostName comes from getHostKey.
	 */
	public DmpDeviceItem(DeviceInfo deviceAdapter) {
		this.udn = deviceAdapter.getUdn();
		this.friendlyName = deviceAdapter.getFriendlyName();
		this.iconUrl = deviceAdapter.getIconUrl();
		this.ipAddress = deviceAdapter.getIpAddress();
		this.hostName = deviceAdapter.getHostKey();
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getHostName() {
		return this.hostName;
	}

	public String getUdn() {
		return udn;
	}

	@Override
	public boolean containDescription() {
		return false;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	/**
	 * アイコンの種別を返します。
	 * @return アイコンの種別
	 */
	@Override
	public IconType getIconType() {
		return IconType.ICON;
	}

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

	@Override
	public String getTitle() {
		return friendlyName;
	}

	private static final long serialVersionUID = 6610372601323447699L;

	private String udn;

	private String hostName;

	/**  一覧画面に表示するフレンドリーネーム. */
	private String friendlyName;

	/**  接続先のIPアドレス. */
	private String ipAddress;

	/**  デバイスアイコンのURL */
	private String iconUrl;
}
