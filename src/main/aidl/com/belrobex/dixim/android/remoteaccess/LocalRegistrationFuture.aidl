package com.belrobex.dixim.android.remoteaccess;

import com.belrobex.dixim.android.util.SoapErrorInfo;

interface LocalRegistrationFuture {
	SoapErrorInfo get(int waitMs);
	void cancel();
}
