/*
 * Runs upload jobs on top of ProgressListService. Items arrive through the IUploadService stub or
 * the local UploadBinder. They are wrapped as UploadItem and run by UploadTask, whose progress and
 * completion feed back through sendUpdate and finishTask. On creation the service binds to
 * DmpService by explicit class name and keeps the IDmpService proxy, a live-connection flag and a
 * bind-succeeded flag; onDestroy undoes that bind. The other members supply notification content,
 * ids, names and the update action.
 */
package com.belrobex.dixim.android.dmp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.ProgressItem;
import com.belrobex.dixim.android.util.ProgressListService;
import com.belrobex.dixim.android.util.ProgressListTask;

public class UploadService extends ProgressListService {

	/**
	 * The local binder is handed out only to intents whose component is exactly this class and
	 * whose action is not the IUploadService name.
	 */
	private final Binder binder = new UploadBinder();
	private IDmpService dmpService = null;
	/**
	 * dmpBound follows the live connection and drops on disconnect. dmpBindRequested holds
	 * bindService's result and alone decides whether onDestroy unbinds.
	 */
	private boolean dmpBound = false;
	private boolean dmpBindRequested = false;

	/**
	 * This turns the raw binder into the IDmpService proxy on connect and clears it on disconnect.
	 */
	private ServiceConnection dmpConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			dmpService = IDmpService.Stub.asInterface(service);
			dmpBound = true;
		}

		public void onServiceDisconnected(ComponentName name) {
			dmpService = null;
			dmpBound = false;
		}
	};

	// ======================================================================
	// = BINDER
	// ======================================================================
	public class UploadBinder extends ProgressListBinder {
		@Override
		public UploadService getService() {
			return UploadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The action is checked first. The start intent from getStartServiceIntent carries both
		// this action and this class as component, so it gets uploadStub and never the local
		// binder.
		if (IUploadService.class.getName().equals(intent.getAction()))
			return uploadStub;
		ComponentName cn = intent.getComponent();
		if (cn != null) {
			if (cn.equals(new ComponentName(this, UploadService.class)))
				return binder;
		}
		// Any other intent gets no binding.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Intent intent = new Intent();
		intent.setClassName(DmpConstants.PACKAGE_NAME, "com.belrobex.dixim.android.dmp.DmpService");
		// bindService returns false when the system cannot bind. In that case dmpBindRequested
		// stays false and onDestroy skips unbindService.
		dmpBindRequested = bindService(intent, dmpConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds whenever bindService succeeded in onCreate, even after onServiceDisconnected has
		// cleared the connection flag.
		if (dmpBindRequested) {
			unbindService(dmpConnection);
			dmpBindRequested = false;
			if (dmpService != null)
				dmpService = null;
			dmpBound = false;
		}
	}

	// ======================================================================
	// = IUploadService
	// ======================================================================
	private IUploadService.Stub uploadStub = new IUploadService.Stub() {

		@Override
		public void addItem(DidlItemInfo item) throws RemoteException {
			// Both stub methods forward to this service's addItem overloads: one takes a
			// DidlItemInfo, the other a path, title and icon.
			UploadService.this.addItem(item);
		}

		@Override
		public void addUploadFile(String path, String title, String icon) throws RemoteException {
			UploadService.this.addItem(path, title, icon);
		}
	};

	// ======================================================================
	// = ProgressListTask
	// ======================================================================
	@Override
	protected ProgressListTask crateTask(ProgressItem item) {
		// Each item gets its own UploadTask. Its progress triggers a list update broadcast through
		// sendUpdate, and its end passes the item and its done flag to finishTask.
		return new UploadTask(new ProgressListTask.TaskListener() {
			@Override
			public void onProgressUpdate() {
				UploadService.this.sendUpdate();
			}

			@Override
			public void onPostExcute(ProgressItem item2, boolean done) {
				finishTask(item2, done);
			};
		}, item);
	}

	// ======================================================================
	// = Notification
	// ======================================================================
	protected void startNotification() {

		StringBuffer title = new StringBuffer(getResources().getString(R.string.V7));
		// The start notice is shown in the foreground. The completion notice uses
		// showProgressNotification with one string as both title and text.
		NotificationHelper.showForegroundNotification(this, R.drawable.P2, title.toString(), getResources().getString(R.string.E8));
	}

	protected void completeNotification() {
		StringBuffer title = new StringBuffer(getResources().getString(R.string.r8));
		NotificationHelper.showProgressNotification(this, R.drawable.P2, title.toString(), getResources().getString(R.string.r8));
	}

	protected void diskFullNotification() {
		// The disk-full and general error notices share an icon and showErrorNotification and
		// differ only in their texts.
		NotificationHelper.showErrorNotification(this, R.drawable.O2, getResources().getString(R.string.G1), getResources().getString(R.string.y8));
	}

	protected void errorNotification() {
		NotificationHelper.showErrorNotification(this, R.drawable.O2, getResources().getString(R.string.c3), getResources().getString(R.string.B8));
	}

	// ======================================================================
	// = Create ProgressItem
	// ======================================================================
	protected ProgressItem createItem(String path, String title, String icon) {
		return new UploadItem(path, title, icon);
	}

	protected ProgressItem createItem(DidlObjectInfo item) {
		// Only DidlItemInfo instances are accepted. Any other DidlObjectInfo throws
		// ClassCastException here.
		return new UploadItem((DidlItemInfo) item);
	}

	// ======================================================================
	// = ProgressListService
	// ======================================================================
	@Override
	public String getClassPackageName() {
		return DmpConstants.PACKAGE_NAME;
	}

	@Override
	public String getListActivityClassName() {
		return "com.belrobex.dixim.android.dmp.UploadProgressActivity";
	}

	@Override
	public int getErrorNotificationId() {
		// 2000 differs from the base 1000 returned by getNotificationIdBaseNumber.
		return 2000;
	}

	@Override
	public String getAppName() {
		return getResources().getString(R.string.K1);
	}

	protected Intent getStartServiceIntent() {
		// Pairing the AIDL action with this class makes onBind return uploadStub for this intent.
		return new Intent(IUploadService.class.getName()).setClass(this, UploadService.class);
	}

	protected String getUpdateAction() {
		return DmpConstants.UPLOAD_UPDATE_ACTION;
	}

	@Override
	public int getNotificationIdBaseNumber() {
		return 1000;
	}
}
