/*
 * Represents a DTCP device in the device list, built on DmpDeviceItem. On construction it fetches
 * the device description for the item's UDN and records whether it advertises DTCP+ support.
 * getSubIconId shows an accessible or inaccessible badge only for DTCP+ devices, and only once an
 * AccessChecker has been set.
 */
package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.DeviceDescriptionUtil;

import java.io.Serializable;

public class DtcpDeviceItem extends DmpDeviceItem implements Serializable {

	private static final long serialVersionUID = -6466042898064785833L;

	private boolean dtcpPlusSupported = false;
	private String label;
	private AccessChecker accessChecker = null;

	public DtcpDeviceItem(DeviceInfo deviceInfo) {
		super(deviceInfo);
		detectDtcpPlus();
	}

	/**
	 * Called right after super(...), which must already have set the UDN that getUdn returns.
	 */
	private void detectDtcpPlus() {
		dtcpPlusSupported = DeviceDescriptionUtil.isSupportedDtcpPlus(DmpHelper.getDeviceDescription(getUdn()));
	}

	public DtcpDeviceItem(String udn) {
		super(udn);
		detectDtcpPlus();
	}

	public String getLabel() {
		return label;
	}

	@Override
	public int getDefaultIconResourceId() {
		return AppResources.drawable.ic_dtcp_device;
	}

	@Override
	public int getSubIconId() {
		// Returns 0, meaning no badge, for devices without DTCP+ and while no checker has been
		// set.
		if(!isDtcpPlusSupported()){
			return 0;
		}
		else if(accessChecker != null){
			return accessChecker.isAccessible(getUdn()) ? AppResources.drawable.ic_dtcp_accessible : AppResources.drawable.ic_dtcp_inaccessible;
		}
		return 0;
	}

	public boolean isDtcpPlusSupported() {
		return dtcpPlusSupported;
	}

	public void setLabel(String label) {
		this.label = label;
	}



	public void setAccessChecker(AccessChecker acsessChecker) {
		this.accessChecker = acsessChecker;
	}

	public interface AccessChecker{
		public boolean isAccessible(String UUID);
	}
}
