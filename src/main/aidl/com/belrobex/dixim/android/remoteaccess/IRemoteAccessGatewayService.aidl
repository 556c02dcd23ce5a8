package com.belrobex.dixim.android.remoteaccess;

import com.belrobex.dixim.android.remoteaccess.RemoteAccessConnection;

interface IRemoteAccessGatewayService {
	RemoteAccessConnection connect(String udn);
	void disconnect(String udn);
	void deleteDms(String udn);
	int getAuthInfoStatus();
	int getDragCPConnectionState();
	int getDragCpNatTypeError();
	int getDragCpStartupError();
	int getLastError();
	boolean isConnected(String udn);
}
