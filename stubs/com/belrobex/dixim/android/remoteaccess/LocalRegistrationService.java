package com.belrobex.dixim.android.remoteaccess;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belrobex.dixim.android.util.SoapErrorInfo;

/**
 * Stand-in for the local registration service and the DTCP+ registration server behind it (SOAP over HTTP in
 * the real one). As a licence server's stand-in it refuses every request at once: a SOAP fault 606 (action not
 * authorized). The requests made are counted in {@link #requests}.
 */
public class LocalRegistrationService extends Service {
	public static volatile int requests;

	private static LocalRegistrationFuture answered() {
		requests++;
		final SoapErrorInfo result = SoapErrorInfo.createSoapError(606);
		return new LocalRegistrationFuture.Stub() {
			@Override
			public SoapErrorInfo get(int waitMs) {
				return result;
			}

			@Override
			public void cancel() {
			}
		};
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ILocalRegistrationService.Stub() {
			@Override
			public LocalRegistrationFuture prepareRegistration(String appId, String appKey) {
				return answered();
			}

			@Override
			public LocalRegistrationFuture registerDevice(String appId, String appKey, String userId, String deviceIdHash) {
				return answered();
			}

			@Override
			public LocalRegistrationFuture unregisterDevice(String appId, String appKey, String deviceIdHash) {
				return answered();
			}
		};
	}
}
