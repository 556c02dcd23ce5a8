package com.belrobex.dixim.android.remoteaccess;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belrobex.dixim.android.util.SoapErrorInfo;

/**
 * Stand-in for the local registration service and the DTCP+ registration server behind it (SOAP over HTTP in
 * the real one): each request answers at once with {@link #answer}, a success (error type 0) unless a test sets
 * another SoapErrorInfo. The requests made are counted in {@link #requests}.
 */
public class LocalRegistrationService extends Service {
	public static volatile SoapErrorInfo answer = new SoapErrorInfo(SoapErrorInfo.ERROR_TYPE_NONE, 0, 0);
	public static volatile int requests;

	private static LocalRegistrationFuture answered() {
		requests++;
		final SoapErrorInfo result = answer;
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
