/*
 * Bound service that exposes the DTCP player helper to other processes through the
 * IDtcpRemoteAccessRegister binder interface. Each binder method forwards to a synchronized method
 * of the service, so calls arriving on binder threads run one at a time against the single
 * mSecureplayerHelper field. dtcpInit creates and initialises that helper, and register and
 * getDeviceIdHash use it. dtcpShutdown or onDestroy terminate it and set it back to null, after
 * which dtcpInit can build a new one.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.belrobex.dixim.android.secureplayer.helper.SecurePlayerFactory;
import com.belrobex.dixim.android.secureplayer.helper.SecurePlayerJni;
import com.belrobex.dixim.android.util.EnvironmentUtil;

public class DtcpRemoteAccessRegisterService extends Service {

	/**
	 * Non-null only between a successful dtcpInitImpl and the next shutdown.
	 */
	private SecurePlayerJni mSecureplayerHelper;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Terminates the native helper when the system destroys the service, even if no client
		// called dtcpShutdown.
		dtcpShutdownImpl();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new IDtcpRemoteAccessRegister.Stub() {

			@Override
			public boolean isActivated() throws RemoteException {
				// always activated.
				return true;
			}

			@Override
			public int register(final String dragUri, final int dragPort, final int dragType) throws RemoteException {
				return DtcpRemoteAccessRegisterService.this.registerImpl(dragUri, dragPort, dragType);
			}

			@Override
			public void dtcpShutdown() throws RemoteException {
				DtcpRemoteAccessRegisterService.this.dtcpShutdownImpl();
			}
			@Override
			public boolean dtcpInit() throws RemoteException {
				return DtcpRemoteAccessRegisterService.this.dtcpInitImpl();
			}

			@Override
			public String getPrivateDataHomePath() throws RemoteException {
				// Needs no helper, so it works before dtcpInit.
				return EnvironmentUtil.getPrivateDataHome(DtcpRemoteAccessRegisterService.this, EnvironmentUtil.ACTIVATE_DATA_HOME.PLAYER);
			}

			@Override
			public String getDeviceIdHash() throws RemoteException {
				return getDeviceIdHashImpl();
			}
		};
	}

	private synchronized boolean dtcpInitImpl() {
		// A helper is kept only after a successful init; later calls then return true at once.
		if (mSecureplayerHelper != null) {
			return true;
		}

		String privateDir = EnvironmentUtil.getPrivateDataHome(DtcpRemoteAccessRegisterService.this, EnvironmentUtil.ACTIVATE_DATA_HOME.PLAYER);
		mSecureplayerHelper = (SecurePlayerFactory.newInstance(this)).createSecurePlayer();
		if (mSecureplayerHelper.dtcpInit(privateDir) != 0) {
			// A nonzero result means failure. Shutting down terminates the half-made helper and
			// clears the field, so the next dtcpInit starts over instead of taking the early
			// return.
			dtcpShutdownImpl();
			return false;
		}
		return true;
	}

	private synchronized void dtcpShutdownImpl() {
		if (mSecureplayerHelper != null) {
			mSecureplayerHelper.term();
			mSecureplayerHelper = null;
		}
	}

	private synchronized int registerImpl(final String dragUri, final int dragPort, final int dragType) {
		// Relies on an earlier successful dtcpInit; the native return code goes back to the client
		// unchanged.
		return mSecureplayerHelper.remoteAccessRegister(dragUri, dragPort,	dragType);
	}

	private synchronized String getDeviceIdHashImpl() throws RemoteException {
		// Before dtcpInit, or after a shutdown, there is no hash; callers take null as a failed init.
		if (mSecureplayerHelper == null) {
			return null;
		}
		byte[] hash = mSecureplayerHelper.getDeviceIdHash();
		// NO_WRAP keeps the Base64 text on one line, without the newline that the default flags
		// add.
		return Base64.encodeToString(hash, Base64.NO_WRAP);
	}

}
