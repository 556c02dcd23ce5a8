package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.util.DidlObjectInfo;

interface IDownloadService {
	void addItem(in DidlObjectInfo item);
}
