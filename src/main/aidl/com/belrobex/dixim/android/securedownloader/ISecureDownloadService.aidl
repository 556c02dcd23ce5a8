package com.belrobex.dixim.android.securedownloader;

import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.SecureDownloadItem;

interface ISecureDownloadService {
	void addItem(in DidlObjectInfo item, String downloadDir, String udn, String controlUrl);
	SecureDownloadItem getDownloadItem(int position);
	List<SecureDownloadItem> getDownloadItemList();
	int getDownloadItemListSize();
	boolean removeDownloadItem(in SecureDownloadItem item);
	boolean isActivated();
	boolean isActivatedDir(String elementId);
	String getPrivateDataHomePath();
	void removeAll();
	void endDownloadErrorNotification();
}
