/*
 * Base activity that binds the DMS, DMP, device manager and remote access gateway services a
 * subclass asks for, and offers typed interfaces and status queries over them. onCreate checks the
 * three uses* hooks and registers the matching bindings with the parent class. The getters look up
 * the bound IBinder by the same name strings and wrap it, returning null while it is not bound.
 * Activation starts through a static entry point: it may call back at once, or it launches an
 * activation screen whose result returns through onActivityResult to a callback held in a static
 * field. A Wi-Fi Direct check compares subnets asynchronously and reports through
 * onWifiStatusChecked.
 */
package com.belrobex.dixim.android.dmp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.belrobex.dixim.android.dms.IDmsService;
import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.definitions.DmsConstants;
import com.belrobex.dixim.android.definitions.RemoteAccessComponents;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessGatewayService;
import com.belrobex.dixim.android.upnp.controlpoint.DeviceManagerService;
import com.belrobex.dixim.android.upnp.controlpoint.IDeviceManagerService;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.DeviceDescriptionUtil;
import com.belrobex.dixim.android.util.EnvironmentUtil;
import com.belrobex.dixim.android.util.SafetyRunnable;
import com.belrobex.dixim.android.util.WiFiDirectConnectionChecker;
import com.belrobex.dixim.android.util.WithBindServiceActivity;

import java.net.InetAddress;

/**
 * WithBindServiceActivity を継承し、
 * DMS,DMP,RemoteAccessGateway をサービスとしてバインドするユーティリティ機能を持つ
 * 抽象アクティビティです。
 *
 */
public abstract class WithDiximServiceActivity extends WithBindServiceActivity {

	/**
	 * State codes; getDmsState falls back to STATE_IDLE when the DMS state cannot be read.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_INITIALIZING = 1;
	public static final int STATE_READY = 2;
	public static final int STATE_ERROR = 3;
	public static final int STATE_CONNECTING = 4;
	public static final int STATE_CONNECTED = 5;
	public static final int STATE_PAUSED = 6;
	public static final int STATE_STOPPED = 7;

	/**
	 * Request code that ties onActivityResult back to the activation screen started by
	 * startActivationForResult.
	 */
	private static final int REQUEST_ACTIVATION = 5998;
	/**
	 * Static, so it is shared by all instances and outlives the activity that set it; each
	 * startActivationForResult call replaces it, and nothing clears it after use.
	 */
	private static ActivityResultCallback activationCallback;
	/**
	 * Set in onCreate from SettingsActivity.isRemoteAccessAvailable and read through
	 * isSettingEnabled.
	 */
	private boolean settingEnabled;
	
	/**
	 * アクティベーションフローを開始する
	 *
	 * 他アプリ(CM Work)からのデバイスキーのコピー結果が 3 または 1 で、コールバックが指定されている場合は、
	 * アクティベーション画面を起動せずに直ちにコールバックが呼び出されます。
	 * それ以外の場合はアクティベーション画面を起動し、その結果は onActivityResult からコールバックに通知されます。
	 *
	 * @param activity アクティビティ
	 * @param handler ハンドラ
	 * @param deviceKey デバイスキー
	 * @param dataHome データの保存先。null の場合は {@link EnvironmentUtil.ACTIVATE_DATA_HOME#DMP}
	 * @param callback コールバック
	 */
	public static void startActivationForResult(
			final Activity activity, Handler handler,
			final String deviceKey, EnvironmentUtil.ACTIVATE_DATA_HOME dataHome,
			ActivityResultCallback callback) {
		// Stored first so that onActivityResult can reach it when the activation screen returns.
		activationCallback = callback;

		int ret = EnvironmentUtil.copyDeviceKeyFromOtherCMWork(activity,
				dataHome == null ? EnvironmentUtil.ACTIVATE_DATA_HOME.DMP : dataHome);

		// A copy result of 3 or 1 calls back with RESULT_OK right away, but only when a callback
		// was given; otherwise it falls through and launches the activation screen.
		if( ret == 3 || ret == 1 )
		{
			if( activationCallback != null ) {
				activationCallback.onResult(activity, Activity.RESULT_OK);
				return;
			}
		}
		// The launch runs later on the handler's thread, inside main() of the SafetyRunnable.
		handler.post(new SafetyRunnable(activity) {
			public void main() {
				Intent intent = new Intent();
				// The activation screen is addressed by explicit package and class name, with the
				// device key passed as the "deviceKey" extra.
				intent.setClassName(DmpConstants.PACKAGE_NAME, "com.belrobex.dixim.android.activation.ActivationActivity");
				intent.putExtra("deviceKey", deviceKey);
				activity.startActivityForResult(intent, REQUEST_ACTIVATION);
			}
		});
	}

	/**
	 * These hooks are read once in onCreate and decide which services are registered for binding;
	 * the getters below return null for services that were not chosen or are not yet bound.
	 */
	protected abstract boolean usesDeviceManagerService();
	protected abstract boolean usesDmsService();
	protected abstract boolean usesRemoteAccessService();

	@Override
	protected void onResumeWithServiceConnected() {
	}

	/**
	 * DeviceManagerService にあらかじめ接続しておく場合、このメソッドでバインドした
	 * IBinder から取得したものを取得します。
	 * @return IDeviceManagerService
	 */
	final public IDeviceManagerService getDeviceManagerService() {
		// Looked up by the same name string used in registerWithBindService, and null until the
		// binding is available.
		IBinder binder = findWithBindService(DeviceManagerService.class.getName());
		return binder == null ? null
				: IDeviceManagerService.Stub.asInterface(binder);
	}
	final public IDmsService getDmsService() {
		IBinder binder = findWithBindService("com.belrobex.dixim.android.dms.DmsService");
		return binder == null ? null
				: IDmsService.Stub.asInterface(binder);

	}
	final public int getDmsState() {
		int ret = STATE_IDLE;
		try {
			// getDmsService() returns null when the service is not bound; the resulting exception,
			// like a remote failure, is caught and STATE_IDLE is returned.
			ret = getDmsService().getState();
		} catch ( Exception e ) {
		}
		return ret;
	}
	final public IDmpService getDmpService() {
		IBinder binder = findWithBindService(DmpService.class.getName());
		return binder == null ? null
				: IDmpService.Stub.asInterface(binder);
	}
	final public int getDragCpNatTypeError() {
		// -1 means the gateway is not bound or the remote call failed; the other gateway error
		// getters follow the same rule.
		int ret = -1;
		IRemoteAccessGatewayService s = getRemoteAccessGatewayService();
		if( s != null ) {
			try {
				ret = s.getDragCpNatTypeError();
			} catch ( RemoteException e ) {
			}
		}
		return ret;
	}
	final public int getDragCpStartupError() {
		int ret = -1;
		IRemoteAccessGatewayService s = getRemoteAccessGatewayService();
		if( s != null ) {
			try {
				ret = s.getDragCpStartupError();
			} catch ( RemoteException e ) {
			}
		}
		return ret;
	}
	final public IRemoteAccessGatewayService getRemoteAccessGatewayService() {
		IBinder binder = findWithBindService("com.belrobex.dixim.android.remoteaccess.RemoteAccessGatewayService");
		return binder == null ? null
				: IRemoteAccessGatewayService.Stub.asInterface(binder);
	}
	final public int getRemoteAccessLastError() {
		int ret = -1;
		IRemoteAccessGatewayService s = getRemoteAccessGatewayService();
		if( s != null ) {
			try {
				ret = s.getLastError();
			} catch ( RemoteException e ) {
			}
		}
		return ret;
	}
	/**
	 *
	 * @param dataHome データの保存先のディレクトリ。
	 */
	protected boolean needsActivation(EnvironmentUtil.ACTIVATE_DATA_HOME dataHome) {
		int ret = EnvironmentUtil.copyDeviceKeyFromOtherCMWork(this,
				dataHome == null ? EnvironmentUtil.ACTIVATE_DATA_HOME.DMP : dataHome);
		// Returns true exactly when the copy call returns 3 or 1; a null dataHome defaults to DMP,
		// as in startActivationForResult.
		return (ret == 3) ||
		(ret == 1);
	}
	protected boolean isSettingEnabled() {
		return settingEnabled;
	}

	protected boolean isDeviceConnected(String udn) {

	    IRemoteAccessGatewayService rag = getRemoteAccessGatewayService();
	    // Without the gateway binding, no device is treated as connected.
	    if( rag == null ) {
	        return false;
	    }

	    String description = DmpHelper.getDeviceDescription(udn);
	    if( description == null ) {
	        return false;
	    }

	    // A value in the device description decides the answer without a remote call: 1 gives true
	    // and any other value gives false.
	    Integer value = DeviceDescriptionUtil.getIsRemoteDeviceValue(description);
	    if( value != null ) {
	    	// 1:リモートデバイス
	    	return value == 1 ? true : false;
	    }

	    // The gateway is asked only when the description carries no such value, and a remote
	    // failure counts as not connected.
	    try {
	     	return rag.isConnected(udn);
	    } catch (RemoteException e) {
	     	return false;
	    }
	}

	/**
	 * A device qualifies only when it has a UDN, a known friendly name and no current connection.
	 */
	protected boolean shouldConnectDevice(String udn) {
	    if( udn == null ) {
	        return false;
	    }
	    if( !DmpHelper.hasFriendlyName(udn) ) {
	        return false;
	    }
	    return !isDeviceConnected(udn);
	}

	@Override protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		// Only the activation request is passed to the callback; every request still reaches the
		// parent implementation afterwards.
		if( requestCode == REQUEST_ACTIVATION ) {
			if( activationCallback != null ) {
				activationCallback.onResult(this, resultCode);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Each binding is registered under a name string that the matching getter later passes to
	    // findWithBindService; the last argument is true only for the DMS binding.
	    if( usesRemoteAccessService() ) {
	    	registerWithBindService(
	    			"com.belrobex.dixim.android.remoteaccess.RemoteAccessGatewayService",
	    			new Intent().setClassName(RemoteAccessComponents.appPackage,
	    			"com.belrobex.dixim.android.remoteaccess.RemoteAccessGatewayService"), false);
	    }
	    if( usesDmsService() ) {
	    	Intent intent = new Intent().setClassName(DmsConstants.PACKAGE_NAME,
	    			"com.belrobex.dixim.android.dms.DmsService");
	    	registerWithBindService("com.belrobex.dixim.android.dms.DmsService", intent, true);
	    }

	    if( usesDeviceManagerService() ) {
	    	Intent intent = new Intent().setClass(this, DeviceManagerService.class);
	    	registerWithBindService(DeviceManagerService.class.getName(), intent, false);

	    	// The DMP service is bound together with the device manager, so getDmpService needs
	    	// usesDeviceManagerService to return true.
	    	intent = new Intent().setClass(this, DmpService.class);
	    	registerWithBindService(DmpService.class.getName(), intent, false);
	    }

	    settingEnabled = SettingsActivity.isRemoteAccessAvailable(this);
	}

	protected boolean checkWifiDirectConnection(final Intent intent, final String udn) {
	    // A missing extra counts as already checked, so only an intent that carries
	    // skipWifiStatus=false triggers the check.
	    boolean wifiStatusChecked = intent.getBooleanExtra("skipWifiStatus", true);
	    if( wifiStatusChecked ) {
	    	return false;
	    }
	    final WiFiDirectConnectionChecker checker = new WiFiDirectConnectionChecker();
	    checker.connect(this);
	    checker.register();
	    // The answer arrives asynchronously: this method returns true at once, and the caller must
	    // wait for onWifiStatusChecked.
	    checker.requestConnectionInfo(new WifiP2pManager.ConnectionInfoListener() {
			public void onConnectionInfoAvailable(WifiP2pInfo info) {
				checker.unregister();
				boolean result = false;
				InetAddress groupOwnerAddress = info.groupOwnerAddress;
				if( groupOwnerAddress != null ) {
					String aIp = groupOwnerAddress.getHostAddress();
					String bIp = DmpHelper.getDeviceIpAddress(udn);
					aIp = aIp.substring(0, aIp.lastIndexOf('.'));
					bIp = bIp.substring(0, bIp.lastIndexOf('.'));
					result = aIp.equals(bIp);
				}
				// The result is written back to the same extra, so after a match a later call with
				// this intent returns false at once.
				intent.putExtra("skipWifiStatus", result);
				onWifiStatusChecked(intent);
			}
	    });
	    return true;
	}

	/**
	 * Empty by default; subclasses override it to continue once the check is done.
	 */
	protected void onWifiStatusChecked(Intent intent) {
	}

	public void startActivation(final String deviceKey,
			final EnvironmentUtil.ACTIVATE_DATA_HOME dataHome, ActivityResultCallback callback) {
		// Instance shortcut that passes this activity and its handler.
		startActivationForResult(this, getHandler(), deviceKey, dataHome, callback);
	}
	/**
	 * Receives the activation outcome: either Activity.RESULT_OK directly, or the activation
	 * screen's result code.
	 */
	public static interface ActivityResultCallback {
		public void onResult(Context context, int resultCode);
	}

}
