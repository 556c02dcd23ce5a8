/*
 * Lists the remote-access devices read through RemoteAccessHelper and lets the user connect to,
 * disconnect from or delete each one through IRemoteAccessGatewayService. A tap or the Connect
 * menu entry goes to connectDevice. If the device is already up, it opens the browser at once. If
 * not, ConnectReceiver shows a progress dialog and runs ConnectTask, which polls the gateway for
 * up to 30 seconds. After a successful gateway result it may wait another 30 seconds for a
 * DmpService ACTION_DEVICE_ADDED broadcast carrying that udn, and then showConnectResult reports
 * the outcome. When the service connects on resume, ConnectionStateWaitTask polls the DragCP
 * connection state and then reports startup or registration errors. The fields pendingDevice and
 * dialog are shared by these flows, and both receivers are registered and unregistered in matching
 * lifecycle pairs.
 */
package com.belrobex.dixim.android.dmp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belrobex.dixim.android.definitions.DiximUrls;
import com.belrobex.dixim.android.dmp.dtcpplus.ErrorCodes;
import com.belrobex.dixim.android.dmp.dtcpplus.RegistrationErrorDialog;
import com.belrobex.dixim.android.remoteaccess.DragCPDaemonDefinitions;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessGatewayService;
import com.belrobex.dixim.android.remoteaccess.RemoteAccessConnection;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.ListItem;
import com.belrobex.dixim.android.util.MessageDialogFragment;
import com.belrobex.dixim.android.util.RemoteAccessDeviceInfo;
import com.belrobex.dixim.android.util.RemoteAccessHelper;
import com.belrobex.dixim.android.util.SpinnerProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own ListItemFilter, so only RemoteDeviceItem entries are accepted.
 */
public class RemoteDeviceListActivity extends ListActivity implements AdapterView.OnItemClickListener, ListItemFilter {

	// PUBLIC CONSTANTS
	////////////////////////////////////////////////////////////////

	public static final int CONNECT_RESULT_OK		= 1;
	public static final int CONNECT_RESULT_FAILED	= 2;
	public static final int CONNECT_RESULT_CANCELED	= 3;

	
	// PRIVATE CONSTANTS
	////////////////////////////////////////////////////////////////

	public static final int CONNECT_RESULT_SUCCESS = 1;

	/**
	 * Used twice: as the polling limit inside ConnectTask, and again as the wait for the
	 * device-added broadcast after a successful gateway result.
	 */
	private static final long CONNECT_TIMEOUT_MS = 30 * 1000;


	// PRIVATE MEMBERS
	////////////////////////////////////////////////////////////////

	private final ArrayList<ListItem> deviceItems = new ArrayList<ListItem>();

	/**
	 * The single message dialog slot shared by every error, setup and delete dialog; dismissDialog
	 * clears it before a new dialog is stored.
	 */
	MessageDialogFragment dialog = null;

	/**
	 * Rebuilds the list whenever the DragCP daemon reports a state change; it is registered in
	 * onResume and unregistered in onPause.
	 */
	private BroadcastReceiver stateReceiver2 = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(DragCPDaemonDefinitions.ACTION_STATE_CHANGE.equals(intent.getAction())) {
				reloadDeviceList();
			}
		}
	};

	/**
	 * Holds the device last passed to connectDevice; showConnectResult reads its title and udn, so
	 * it must be set before any result is reported.
	 */
	private RemoteDeviceItem pendingDevice = null;

	private ConnectReceiver connectReceiver = new ConnectReceiver();
	

	// OVERRIDE
	////////////////////////////////////////////////////////////////

	@Override
	protected void onItemActivated(AdapterView<?> parent, View view, int position, long id) {
		// The cast holds because loadItems returns only RemoteDeviceItem entries built in
		// reloadDeviceList.
		final RemoteDeviceItem item = (RemoteDeviceItem)getItems().get(position);
		connectDevice(item);
	}

	@Override
	protected List<? extends ListItem> loadItems() {
		return deviceItems;
	}

	@Override
	protected int getBackgroundRes() {
		return R.drawable.remote_device_list_background;
	}

	@Override
	protected Menu customizeMenu(Menu menu) {
		super.customizeMenu(menu);
		// Disables the menu_remote_devices entry here and again in onPrepareOptionsMenu, so it
		// stays off each time the menu is shown.
		menu.findItem(R.id.menu_remote_devices).setEnabled(false);
		return menu;
	}

	@Override
	protected String getScreenTitle() {
		return getString(R.string.remote_device_list_title);
	}

	@Override
	protected boolean isGridDefault() {
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final RemoteDeviceItem target = (RemoteDeviceItem)getItems().get(info.position);
		// The string resource ids double as menu item ids, matching the ids used in
		// onCreateContextMenu.
		if(item.getItemId() == R.string.menu_connect) {
			connectDevice(target);
			return true;
		}
		else if(item.getItemId() == R.string.menu_disconnect) {
			disconnectDevice(target.getUdn());
			return true;
		}
		else if(item.getItemId() == R.string.menu_delete) {
			showDeleteConfirm(target);
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		findViewById(R.id.header_option).setVisibility(View.GONE);
		Button buttonBack = (Button)findViewById(R.id.button_back);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button buttonInfo = (Button)findViewById(R.id.button_info);
		buttonInfo.setVisibility(View.VISIBLE);
		buttonInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openRemoteHelp(RemoteDeviceListActivity.this);
			}
		});

		// Registers the views j2 and O1 so that a long press on either one opens the menu built in
		// onCreateContextMenu.
		registerForContextMenu(findViewById(R.id.j2));
		registerForContextMenu(findViewById(R.id.O1));

		// Both registrations use the same receiver with different filters; the single
		// unregisterReceiver call in onDestroy removes both.
		BroadcastIntentUtil.registerReceiverNotExported(this, connectReceiver, new IntentFilter(DmpService.ACTION_DEVICE_ADDED));
		BroadcastIntentUtil.registerReceiverNotExported(this, connectReceiver, new IntentFilter(DmpService.ACTION_DEVICE_REMOVED));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		final RemoteDeviceItem device = (RemoteDeviceItem)getItems().get(info.position);
		if(device == null) {
			return;
		}
		if(!accept(device)) {
			return;
		}
		// No entries are added when the gateway service is not bound, so the long press shows no
		// choices.
		final IRemoteAccessGatewayService connection = getRemoteAccessGatewayService();
		if(connection == null) {
			return;
		}
		menu.setHeaderTitle(device.getTitle());
		// Offers either Connect or Disconnect depending on the current state, and always offers
		// Delete after it (order 1).
		if(isDeviceConnected(device.getUdn())) {
			menu.add(0, R.string.menu_disconnect, 0, getString(R.string.menu_disconnect));
		}
		else {
			menu.add(0, R.string.menu_connect, 0, getString(R.string.menu_connect));
		}
		menu.add(0, R.string.menu_delete, 1, getString(R.string.menu_delete));
	}

	@Override
	public void onDestroy() {
		deviceItems.clear();
		// Pairs with the registrations in onCreate; the connect receiver stays registered while
		// paused, but its handlers return early during pause.
		unregisterReceiver(connectReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(stateReceiver2);

		if(connectReceiver != null) {
			// Pausing ends any connection in progress, so no result dialog appears over a hidden
			// activity.
			connectReceiver.cancelConnect();
		}

		dismissDialog();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem item = menu.findItem(R.id.menu_remote_devices);
		if(item != null) {
			item.setEnabled(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered on each resume and unregistered in onPause, so state changes are only handled
		// while the screen is visible.
		BroadcastIntentUtil.registerReceiverNotExported(this, stateReceiver2, new IntentFilter(DragCPDaemonDefinitions.ACTION_STATE_CHANGE));
	}

	@Override 
	protected void onResumeWithServiceConnected() {

		super.onResumeWithServiceConnected();

		// Each time the service connects, waits for the DragCP connection state and reports any
		// startup or registration error.
		startConnectionWait();
	}

	@Override
	protected void onEmpty() {
		// Waits 3000 ms before showing the empty message and shows it only if the list is still
		// empty then, so a list that fills quickly never flashes the message.
		getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if(getItems().isEmpty()) {
					final TextView message = (TextView)findViewById(R.id.T2);
					message.setVisibility(View.VISIBLE);
				}
			}
		}, 3000);
	}

	@Override
	public boolean accept(ListItem item) {
		if(item == null) {
			return false;
		}
		return (item instanceof RemoteDeviceItem)? true : false;
	}

	@Override
	protected boolean isPlayable(ListItem item) {
		return false;
	}

	
	// PRIVATE
	////////////////////////////////////////////////////////////////

	private class ConnectReceiver extends BroadcastReceiver {

		/**
		 * These three fields only alias the outer activity and this receiver for use inside the
		 * nested task and the Runnables.
		 */
		final RemoteDeviceListActivity activity = RemoteDeviceListActivity.this;
		final RemoteDeviceListActivity outerActivity = RemoteDeviceListActivity.this;
		final ConnectReceiver self = this;
		/**
		 * While this is non-null, a connection attempt is in progress; startConnect refuses to
		 * start a second attempt.
		 */
		private ConnectProgressDialogFragment	progressDialog	= null;
		private ConnectTask						connectTask		= null;
		/**
		 * Set once the gateway reports success (1) but the DMP service has not yet discovered the
		 * device; a matching ACTION_DEVICE_ADDED or the timeout clears it.
		 */
		private String							pendingUdn		= null;
		/**
		 * The DragCP error code from the last gateway attempt; it is reset to 0 in startConnect
		 * and passed to showConnectResult.
		 */
		private int								errorCode		= 0;

		private class ConnectTask extends AsyncTask<String, Void, Integer> {
			private String udn = null;
			private RemoteAccessConnection connection = null;

			// PRIVATE
			////////////////////////////////////////

			private Integer connectUdn(String udn) throws RemoteException {
				this.udn = udn;
				IRemoteAccessGatewayService connection = getRemoteAccessGatewayService();
				if(connection == null){
					// -1 falls into the default branch of showConnectResult as a generic error
					// code.
					return -1; // failed
				}
				this.connection = connection.connect(this.udn);
				if(this.connection == null) {
					return -1; // failed
				}
				int state = 0;
				final long startTimeMs = System.currentTimeMillis();
				// Polls in 300 ms waits until the gateway reports a non-zero state or 30 s pass;
				// for example, success after 2 s returns 1 along with its DragCP error code.
				while(System.currentTimeMillis() - startTimeMs < CONNECT_TIMEOUT_MS) {
					state = this.connection.waitComplete(300);
					if(state != 0) {
						errorCode = this.connection.getDragCpErrorCode();
						return state;
					}
					if(isCancelled()) {
						// Cancellation yields CONNECT_RESULT_FAILED (2), which showConnectResult
						// turns into a disconnect and a "canceled" toast.
						state = CONNECT_RESULT_FAILED;
						break;
					}
				}
				// Reached only on cancel or timeout. It tears the half-open link down, and a
				// timeout returns state 0, which is reported as a timeout.
				this.connection.cancel();
				connection.disconnect(this.udn);

				return state;
			}

			// OVERRIDE
			////////////////////////////////////////

			@Override
			protected Integer doInBackground(String... Params) {
				if(Params.length != 1) {
					return -1; // failed
				}
				try {
					return connectUdn(Params[0]);
				}
				catch(RemoteException e) {
					return -1; // failed
				}
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				// Releases the connection before handing the result back to the receiver on the UI
				// thread.
				connection = null;
				self.onConnectResult(udn, result);
			}
		}

		// PRIVATE
		////////////////////////////////////////

		private void onConnectStateIntent(Intent intent) {

			// Broadcasts that arrive while finishing or pausing are dropped; cancelConnect has
			// already run in onPause.
			if(activity.isFinishing() || activity.isPausing()){
				return;
			}

			final String udn = intent.getStringExtra("udn");
			// Compares udns without regard to case; a match completes the two-stage connect as a
			// success.
			if(pendingUdn != null
			&& pendingUdn.equalsIgnoreCase(udn)) {
				pendingUdn = null;
				progressDialog.close(false);
				progressDialog = null;
				outerActivity.showConnectResult(CONNECT_RESULT_OK, errorCode);
			}
		}

		private void onDeviceRemovedIntent(Intent intent) {

			final String udn = intent.getStringExtra("udn");
			if(udn != null) {

				// Reloads only when the removed udn belongs to a listed device; other removals are
				// ignored.
				if(activity.deviceItems != null){
					for (ListItem listItem : activity.deviceItems) {
						RemoteDeviceItem di = (RemoteDeviceItem)listItem;
						if(di == null){
							continue;
						}
						if(di.getUdn().equalsIgnoreCase(udn)){
							activity.reloadDeviceList();
							break;
						}
					}
				}
			}
		}

		// POST EXECUTE (Connect)
		private void onConnectResult(String udn, int state) {
			if(activity.isFinishing()){
				return;
			}
			if(activity.isPausing()){
				return;
			}
			// The literal 1 equals CONNECT_RESULT_OK. If the gateway succeeded but the DMP service
			// has not discovered the device yet, reporting is deferred until the broadcast arrives
			// or CONNECT_TIMEOUT_MS passes.
			if(state == 1
			&& !outerActivity.isDeviceConnected2(udn)) {
				pendingUdn = udn;
				outerActivity.getHandler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if(activity.isFinishing() || activity.isPausing()){
							return;
						}
						// pendingUdn is null here once the broadcast, a cancel or an earlier
						// timeout has already finished this attempt.
						if(pendingUdn == null) {
							return;
						}
						onWaitTimeout();
					}
				}, CONNECT_TIMEOUT_MS);
				return;
			}
			// Any other state, or success with the device already discovered, is reported at once.
			progressDialog.close(false);
			progressDialog = null;
			outerActivity.showConnectResult(state, errorCode);
		}

		// INTERVAL (Connect sequence)
		private void onWaitTimeout() {
			if(pendingUdn == null) {
				return;
			}

			// Takes a copy before clearing the field, so the later callbacks see no pending
			// attempt.
			final String udn = new String(pendingUdn);
			pendingUdn = null;

			outerActivity.disconnectDevice(udn);
			progressDialog.close(false);
			progressDialog = null;
			// State 0 selects the timeout dialog in showConnectResult.
			outerActivity.showConnectResult(0, errorCode);
		}

		// PUBLIC
		////////////////////////////////////////

		public void cancelConnect() {

			if(connectTask == null){
				return;
			}
			// キャンセルを試みる
			connectTask.cancel(true);
			// Clearing the task reference makes repeated calls (cancel button, then onPause)
			// return early.
			connectTask = null;

			/* キャンセル（タイムアウト、終了通知）があった場合は pending-udn は null に戻される。
			 * ここではまだ pending-udn が残っている場合に限って処理するので状態を judge する必要はない */
			if(pendingUdn != null) {
				final String udn = pendingUdn;	// backup
				pendingUdn = null;
				outerActivity.disconnectDevice(udn);
				// Reaches showConnectResult with FAILED, which disconnects again through
				// pendingDevice and shows the canceled toast.
				outerActivity.showConnectResult(CONNECT_RESULT_FAILED, errorCode);
			}

			if(progressDialog != null){
				progressDialog.close(false);
				progressDialog = null;
			}

		}

		public void startConnect(RemoteDeviceItem device) {
			if(device == null) {
				return;
			}
			// No attempt is made when the DMP service already lists the device as discovered.
			if(outerActivity.isDeviceConnected2(device.getUdn())) {
				return;
			}
			if(progressDialog != null) {
				return;
			}
			// Resets the error code so that a value from an earlier attempt is not reported.
			errorCode = 0;
			progressDialog = new ConnectProgressDialogFragment();
			progressDialog.setParentDialog(progressDialog);
			progressDialog.mTitle		= device.getTitle();
			progressDialog.mMessage		= outerActivity.getString(R.string.connecting_message);
			progressDialog.mblCancelable	= true;
			// The cancel button both stops the attempt and refreshes the connected marks in the
			// list.
			progressDialog.mCancelEvent	= new Runnable() {
				
				@Override
				public void run() {
					cancelConnect();
					activity.reloadDeviceList();
				}
			};
			progressDialog.show(outerActivity.getSupportFragmentManager());

			connectTask = new ConnectTask();
			// The task receives exactly one udn; doInBackground returns -1 for any other argument
			// count.
			connectTask.execute(device.getUdn());
		}

		// EXTEND (BroadcastReceiver)
		////////////////////////////////////////

		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent.getAction().equals(DmpService.ACTION_DEVICE_ADDED)) {
				onConnectStateIntent(intent);
			}
			else if(intent.getAction().equals(DmpService.ACTION_DEVICE_REMOVED)) {
				onDeviceRemovedIntent(intent);
			}
		}
	}

	/**
	 * Progress dialog used by ConnectReceiver; it keeps a parentDialog reference that onDismiss
	 * clears.
	 */
	public static class ConnectProgressDialogFragment extends SpinnerProgressDialogFragment {
		private SpinnerProgressDialogFragment parentDialog = null;
		
		public void setParentDialog(SpinnerProgressDialogFragment dialog) {
			parentDialog = dialog;
		}
	
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			parentDialog = null;
		}
	}

	class ConnectionStateWaitTask extends AsyncTask<Void, Void, Integer> {
		final RemoteDeviceListActivity outerActivity = RemoteDeviceListActivity.this;

		private RemoteDeviceListActivity activity = RemoteDeviceListActivity.this;
    	private SpinnerProgressDialogFragment progressDialog = null;

    	@Override
    	protected Integer doInBackground(Void... params) {
    		// Polls every 200 ms until the gateway reports a non-zero connection state; it returns
    		// 0 only if the activity is finishing.
    		while(!activity.isFinishing()) {
    			final int state = outerActivity.getDragCpConnectionState();
    			if(state != 0) {
    				return state;
    			}
    			try {
   					Thread.sleep(200);
    			}
    			catch(InterruptedException e) {
    				// Nothing
    			}
    		}
    		return 0;
    	}

    	@Override
    	protected void onPostExecute(Integer result) {
    		super.onPostExecute(result);

    		if(progressDialog != null) {
    			progressDialog.close(false);
    			progressDialog = null;
    		}

    		// After the spinner is closed, nothing more is shown if the activity is finishing,
    		// such as after the spinner was canceled.
    		if(activity.isFinishing()) {
    			return;
    		}

    		outerActivity.showConnectError();

    		activity.reloadDeviceList();
    	}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();

    		final int state = outerActivity.getDragCpConnectionState();
    		// The spinner is shown only when the state is still 0; otherwise the background loop
    		// returns at once.
    		if(state != 0) {
    			return;
    		}

    		progressDialog = new SpinnerProgressDialogFragment();
		progressDialog.mMessage = activity.getString(R.string.connection_state_waiting_message);
		progressDialog.mblCancelable = true;
		progressDialog.mblCancelButton = false;
		// Canceling the waiting spinner leaves the screen, since the list cannot be used before
		// the connection state is known.
		progressDialog.mCancelEvent = new Runnable() {
			
			@Override
    			public void run() {
    				if(activity.isFinishing()) {
    					return;
    				}
    				activity.finish();
    			}
    		};
		progressDialog.show(activity.getSupportFragmentManager());
    	}
	}

	private void showConnectError() {
		// Each getter comes from the shown or inherited service helpers; 0 means no error.
		final int startupErr	= getDragCpStartupError();
		final int natTypeError	= getDragCpNatTypeError();
		final int authInfoError	= getAuthInfoStatus();

		// With no startup or NAT error, the only possible prompt is the auth-info setup dialog,
		// shown when ErrorCodes.isSupported() holds and the status is 1.
		if(startupErr == 0 && natTypeError == 0) {
			if(ErrorCodes.isSupported() && authInfoError == 1) {
				showSetupDialog(authInfoError, false);
			}
			return;
		}

		dismissDialog();

		// Startup Error
		if(startupErr != 0) {
			if(ErrorCodes.isLegacyVersion(startupErr)) {
				dialog = new RegistrationErrorDialog(startupErr);
				dialog.show(getSupportFragmentManager());
				return;
			}

			final String title		= ErrorCodes.getErrorTitle(getResources(), startupErr);
			final String message	= ErrorCodes.getErrorMessage(getResources(), startupErr);
			final String diagnostic	= ErrorCodes.getDiagnosticText(getResources(), startupErr);
			dialog = MessageDialogFactory.createMessageDialog(this, getLayoutInflater(), title, message, diagnostic);
			dialog.show(getSupportFragmentManager());
			return;
		}

		// Register Error
		{
			final String result	= DiximUrls.getDmp41Url();
			final String code	= ErrorCodes.formatRegisterCode(natTypeError);
			final String relate	= DiximUrls.getSupportErrorUrl(code);
			// The value 1503 selects dedicated title and message strings; every other code uses
			// the generic ones with the formatted code in the title.
			final int titleId =
				(natTypeError == 1503? R.string.register_error_1503_title : R.string.register_error_title);

			final int messageId =
				(natTypeError == 1503? R.string.register_error_1503_message : R.string.register_error_message);

			final String title	= getString(titleId, code);
			final String message = getString(messageId);
			// The diagnostic text is the DMP 4.1 URL followed by the support-page URL for this
			// code.
			dialog = MessageDialogFactory.createMessageDialog(this, getLayoutInflater(), title, message, result + relate);
			dialog.show(getSupportFragmentManager());
			return;
		}
	}

	final void dismissDialog() {
		if(dialog != null) {
			// Calls onDismiss directly with the underlying Dialog, so any dismiss callback runs
			// before the slot is cleared.
			dialog.onDismiss(dialog.getDialog());
			dialog = null;
		}
	}

	private void showDeleteConfirm(final RemoteDeviceItem device) {
		if(device == null) {
			return;
		}
		dismissDialog();
		dialog = new MessageDialogFragment();
		dialog.mTitle		= device.getTitle();
		dialog.mMessage		= getString(R.string.delete_device_message);
		dialog.mPositive	= getString(R.string.delete_device_positive);
		dialog.mNegative	= getString(android.R.string.cancel);
		// The delete needs two confirmations: the first positive button replaces this dialog with
		// a second one, and only that dialog's positive button deletes.
		dialog.mPositiveEvent = new Runnable() {

			@Override
			public void run() {
				dismissDialog();
				dialog = new MessageDialogFragment();
				dialog.mTitle		= device.getTitle();
				dialog.mMessage		= getString(R.string.delete_device_confirm_message);
				dialog.mPositive	= getString(R.string.delete_device_confirm_positive);
				dialog.mNegative	= getString(android.R.string.cancel);
				dialog.mPositiveEvent = new Runnable() {

					@Override
					public void run() {
						deleteDevice(device.getUdn());
					}
				};
				dialog.show(getSupportFragmentManager());
			}
		};
		dialog.show(getSupportFragmentManager());
	}

	private void showConnectResult(int connectResult, int connectError) {
		String result;
		final String title;
		String message;
		String diagnostic;

		// Success shows a toast and opens the browser for pendingDevice; FAILED disconnects it and
		// shows a canceled toast. Every other value builds an error dialog below.
		if(connectResult == CONNECT_RESULT_OK) {
			Toast.makeText(this, String.format(getString(R.string.connect_success_toast), pendingDevice.getTitle()), Toast.LENGTH_LONG).show();
			openDmpBrowser(pendingDevice);
			return;
		}
		else
		if(connectResult == CONNECT_RESULT_FAILED) {
			disconnectDevice(pendingDevice.getUdn());
			Toast.makeText(this, String.format(getString(R.string.connect_canceled_toast), pendingDevice.getTitle()), Toast.LENGTH_LONG).show();
			return;
		}

		dismissDialog();
		result		= DiximUrls.getDmp41Url();
		// Default body parts: the DMP 4.1 URL plus the support URL for RA code 3; each case below
		// may replace them.
		message		= DiximUrls.getSupportErrorUrl(ErrorCodes.formatRaCode(3));
		diagnostic	= "";

		switch(connectResult) {
		// -3 picks title and message by the DragCP error: 486 and 488 have their own strings, and
		// any other value uses the generic connect error.
		case -3:
			{
				final String code = ErrorCodes.formatRegisterCode(connectError);

				final int titleId =
				(connectError == 486?
					R.string.connect_error_486_title : (connectError == 488?
						R.string.connect_error_488_title : R.string.connect_error_title));

				final int messageId =
				(connectError == 486?
					R.string.connect_error_486_message : (connectError == 488?
						R.string.connect_error_488_message : R.string.connect_error_message));

				title		= getString(titleId, code);
				message		= getString(messageId);
				diagnostic	= result;
			}
			break;

		case -2:
		    {
		    	// -2 reports a startup error first, then a NAT error, and otherwise a general
		    	// failure whose RA code is 1 when the gateway is unbound and 2 when it is bound.
		    	final int startupErr	= getDragCpStartupError();
		    	final int natTypeError	= getDragCpNatTypeError();
		    	if(startupErr != 0) {
		    		if(ErrorCodes.isLegacyVersion(startupErr)) {
		    			dialog = new RegistrationErrorDialog(startupErr);
		    			dialog.show(getSupportFragmentManager());
		    			return;
		    		}
		    		title		= ErrorCodes.getErrorTitle(getResources(), startupErr);
		    		message		= ErrorCodes.getErrorMessage(getResources(), startupErr);
		    		diagnostic	= ErrorCodes.getDiagnosticText(getResources(), startupErr);
		    	}
		    	else
		    	if(natTypeError != 0) {
			    	final int titleId =
			    	(natTypeError == 1503?
			    		R.string.connect_register_error_1503_title : R.string.connect_register_error_title);
			    	final int messageId =
			    	(natTypeError == 1503?
			    		R.string.connect_register_error_1503_message : R.string.connect_register_error_message);
			    	title		= getString(titleId, ErrorCodes.formatRegisterCode(natTypeError));
			    	message		= getString(messageId);
			    	// Here the message is appended to the URL and the diagnostic stays empty, so
			    	// the dialog body is the URL followed by the message text.
			    	result		= result + message;
		    	}
		    	else
		    	{
			    	int code = 2;
			    	IRemoteAccessGatewayService connection = getRemoteAccessGatewayService();
			    	if(connection == null){
				    	code = 1;
			    	}
			    	result		= DiximUrls.getDmpUrl();
			    	title		= getString(R.string.connect_failed_title, ErrorCodes.formatRaCode(code));
			    	message		= getString(R.string.connect_failed_message);
			    	diagnostic	= result;
		    	}
		    }
		    break;

		// 0 comes from a ConnectTask timeout or from onWaitTimeout.
		case 0:
			{
				title		= getString(R.string.connect_timeout_title, ErrorCodes.formatRaCode(3));
				message		= getString(R.string.connect_timeout_message);
			}
			break;

		default:
			{
				// Other codes, such as -1 from ConnectTask, show their own value as the RA code,
				// followed by the default URL text.
				title		= getString(R.string.connect_result_error_title, ErrorCodes.formatRaCode(connectResult));
			}
			break;
		}

		dialog = MessageDialogFactory.createMessageDialog(this, getLayoutInflater(), title, message, result + diagnostic);
		// Dismissing the error dialog refreshes the list, so the connected marks match the gateway
		// again.
		dialog.mDismissEvent = new Runnable() {
			
			@Override
			public void run() {
				reloadDeviceList();
			}
		};
		dialog.show(getSupportFragmentManager());
	}

	private void connectDevice(RemoteDeviceItem device) {
		if(device == null) {
			return;
		}
		// A device is treated as connected if either the gateway or the DMP service reports it,
		// and the browser opens without a new attempt.
		if(isDeviceConnected(device.getUdn())
		|| isDeviceConnected2(device.getUdn())) {
			openDmpBrowser(device);
			return;
		}
		// Must be set before startConnect, since the result handling reads pendingDevice.
		pendingDevice = device;
		connectReceiver.startConnect(device);
	}

	private boolean isDeviceConnected2(String udn) {
		List<DeviceInfo> deviceList;
		try {
			// Any failure reading the DMP service list is treated as an empty list, so the method
			// returns false.
			deviceList = getDmpService().getUpnpDeviceInfoList();
		}
		catch(Exception e) {
			deviceList = new ArrayList<DeviceInfo>();
		}
		for(DeviceInfo device : deviceList) {
			if(device.isDiscovered() && device.getUdn().equalsIgnoreCase(udn)) {
				return true;
			}
		}
		return false;
	}

	private void reloadDeviceList() {
		final List<RemoteAccessDeviceInfo> devices = new ArrayList<RemoteAccessDeviceInfo>();
		RemoteAccessHelper.getRemoteDeviceInfoList(getContentResolver(), devices);

		// Clears both the base list and the backing list before rebuilding, so loadItems and
		// refreshData see only fresh entries.
		clearItems();
		deviceItems.clear();

		for(RemoteAccessDeviceInfo info : devices) {
			final RemoteDeviceItem ri = new RemoteDeviceItem(info);
			// The check mark shows whether the gateway reports the device as connected at reload
			// time.
			ri.setChecked(isDeviceConnected(info.getUdn()));
			deviceItems.add(ri);
		}

		refreshData();
	}

	final void deleteDevice(String udn) {
		final IRemoteAccessGatewayService connection = getRemoteAccessGatewayService();
		if(connection != null) {
			try {
				connection.deleteDms(udn);
			}
			catch(RemoteException e) {
				e.printStackTrace();
			}
		}
		// The list is reloaded even when the service is unbound or the delete call throws.
		reloadDeviceList();
	}

	private void disconnectDevice(String udn) {
		final IRemoteAccessGatewayService connection = getRemoteAccessGatewayService();
		if(connection != null) {
			try {
				connection.disconnect(udn);
			}
			catch(RemoteException e) {
				e.printStackTrace();
			}
		}
		reloadDeviceList();
	}

	private void showSetupDialog(int status, boolean waitingConnect) {
		dismissDialog();
		dialog = new MessageDialogFragment();
		if(status == 1) {
			dialog.mMessage = getString(R.string.auth_info_setup_message);
		}
		dialog.mDismissEvent = new Runnable() {
			
			@Override
			public void run() {
				// Only a caller that passes waitingConnect true restarts the connection-state wait
				// when the dialog is dismissed.
				if(!waitingConnect) {
					return;
				}
				if(isFinishing()) {
					return;
				}
				startConnectionWait();
			}
		};
		dialog.show(getSupportFragmentManager());
	}

	private void startConnectionWait() {
		new ConnectionStateWaitTask().execute();
	}

	private int getAuthInfoStatus() {
		try {
			IRemoteAccessGatewayService connection = getRemoteAccessGatewayService();
			if(connection != null){
				return connection.getAuthInfoStatus();
			}
		}
		catch(RemoteException e) {
			// Nothing
		}
		// Returns 0 when the service is unbound or the call fails, which never triggers the setup
		// dialog.
		return 0;
	}

	private int getDragCpConnectionState() {
		final IRemoteAccessGatewayService connection = getRemoteAccessGatewayService();
		if(connection != null) {
			try {
				return connection.getDragCPConnectionState();
			}
			catch(RemoteException e) {
				// Nothing
			}
		}
		// Returns 0 when the service is unbound or the call fails, so ConnectionStateWaitTask
		// keeps polling.
		return 0;
	}

	private void openDmpBrowser(RemoteDeviceItem device) {
		
		// Records that the last connection was remote before opening the browser for the device's
		// udn.
		SettingsActivity.setLastConnectionIsRemote(this, true);

		final Intent intent = new Intent(this, DmpModeDidlObjectListActivity.class);
		intent.putExtra(DidlObjectListActivity.EXTRA_DEVICE_UDN, device.getUdn());

		startActivity(intent);
	}
}
