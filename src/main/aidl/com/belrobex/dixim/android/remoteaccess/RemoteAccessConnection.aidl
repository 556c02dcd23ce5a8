package com.belrobex.dixim.android.remoteaccess;

interface RemoteAccessConnection {
	int waitComplete(int timeoutMs);
	int getDragCpErrorCode();
	void cancel();
}
