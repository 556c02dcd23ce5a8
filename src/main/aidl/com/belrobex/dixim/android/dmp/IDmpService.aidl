package com.belrobex.dixim.android.dmp;

import android.content.Intent;
import com.belrobex.dixim.android.dmp.DeviceInfo;
import com.belrobex.dixim.android.dmp.IDmpServiceListener;

interface IDmpService {
	void browseRequest(in Intent browseIntent, IDmpServiceListener listener);
	String getCapabilityFilePath();
	List<String> getContentSummary(String xml, int encoding);
	String getDeviceInfo(String udn, String key);
	List<String> getDeviceList();
	DeviceInfo getUpnpDeviceInfo(String udn);
	List<DeviceInfo> getUpnpDeviceInfoList();
	void refreshDeviceList(boolean clear);
	List<String> selectRes(String udn, String xml, int encoding);
}
