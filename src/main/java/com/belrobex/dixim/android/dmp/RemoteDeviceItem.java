/*
 * List row for a remote device. It is built from a RemoteDeviceInfo2 (uuid and name) or from a
 * RemoteAccessDeviceInfo (udn and the friendly name parsed from its description). The check state
 * picks between two icon resources, and the row has no icon URL, description or sub icon.
 */
package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.upnp.controlpoint.helper.RemoteDeviceInfo2;
import com.belrobex.dixim.android.util.DeviceDescriptionUtil;
import com.belrobex.dixim.android.util.ListItem;
import com.belrobex.dixim.android.util.RemoteAccessDeviceInfo;

public class RemoteDeviceItem extends ListItem {

	private String udn;
	private String friendlyName;
	/**
	 * Boxed but never null: it starts FALSE and setChecked autoboxes a boolean, so unboxing in
	 * isChecked and getDefaultIconResourceId cannot fail.
	 */
	private Boolean checked = Boolean.FALSE;
	
    public RemoteDeviceItem(RemoteDeviceInfo2 deviceInfo) {
        this.udn = deviceInfo.getUuid();
        this.friendlyName = deviceInfo.getName();
    }

    public RemoteDeviceItem(RemoteAccessDeviceInfo deviceInfo) {
        this.udn = deviceInfo.getUdn();
        this.friendlyName = DeviceDescriptionUtil.getfriendlyName(deviceInfo.getDescription());
    }

    public String getUdn() {
    	return udn;
    }

    public boolean isChecked() {
    	return checked;
    }

    public void setChecked(boolean select) {
    	checked = select;
    }

	@Override
	public int getDefaultIconResourceId() {
		return checked ? PAppResources.drawable.z2 : PAppResources.drawable.y2;
	}

	@Override
	public IconType getIconType() {
		return IconType.ICON;
	}

	@Override
	public String getTitle() {
		return friendlyName;
	}

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public boolean containDescription() {
        return false;
    }

    @Override
    public int getSubIconId() {
        return 0;
    }
 }
