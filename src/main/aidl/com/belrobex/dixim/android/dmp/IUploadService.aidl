package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.dmp.DidlItemInfo;

interface IUploadService {
	void addItem(in DidlItemInfo item);
	void addUploadFile(String udn, String uri, String mimeType);
}
