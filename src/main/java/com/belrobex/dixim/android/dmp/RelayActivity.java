/*
 * Relays a media item either straight into playback or to a choice of renderer. onCreate reads the
 * item and flags from the launching intent. A controller request without the select flag builds a
 * playback intent at once, possibly after a resource dialog. Other requests open DmrListActivity,
 * or wait for the service's device list when a stored renderer exists. From there
 * handleDeviceList, onServiceAction, a 10-second timeout or a service error picks the list or a
 * controller; the shared finished flag lets only the first outcome act, and onDestroy cancels
 * pending Handler tasks.
 */
package com.belrobex.dixim.android.dmp;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.dmp.customize.DmpIntentActions;
import com.belrobex.dixim.android.dmp.customize.ResInfoItemAdapter;
import com.belrobex.dixim.android.dmp.customize.VersionCheck;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ConnectionErrorEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.upnp.controlpoint.helper.MetadataEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.PositionEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ServiceActionEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ServiceErrorEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ServiceEventListener;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.ContainerPlayListInfo;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlObjectInfoIntent;
import com.belrobex.dixim.android.util.ErrorType;
import com.belrobex.dixim.android.util.PlayListInfo;
import com.belrobex.dixim.android.util.ResInfo;
import com.belrobex.dixim.android.util.customize.CustomResInfoListHighComparator;
import com.belrobex.dixim.android.util.customize.MultiResSelectorDialogFragment;
import com.belrobex.dixim.android.util.customize.MultiResSelectorDialogFragment.SelectedResInfoListener;

import java.util.List;

public class RelayActivity extends WithDiximServiceActivity implements
                ServiceEventListener {
	/**
	 * Item being relayed, rebuilt in onCreate from the launching intent's extras; its UDN, DIDL
	 * XML and index feed every later step.
	 */
	private DidlObjectInfo didlObjectInfo = null;
	/**
	 * Total item count from the "total" extra, -1 when absent; passed on to the controller and
	 * playback intents.
	 */
	private int totalCount = 0;
	private String sortCriteria = null;
	/**
	 * Name of the last error-free service action event, checked in onServiceAction to tell whether
	 * the renderer is idle.
	 */
	private String transportState = null;
	/**
	 * UDN of the last-used renderer from the settings, or null when none is stored; the waiting
	 * path is taken only when it is non-null.
	 */
	private String selectedDmc = null;
	/**
	 * Forwarded to DmrListActivity as "exclude_dmr" and compared against selectedDmc in
	 * handleDeviceList.
	 */
	private String excludedDmr = null;
	private boolean selectDmcFlag = false;
	/**
	 * Set only when onCreate takes the stored-renderer path, so onWithServiceConnected fetches the
	 * device list only then.
	 */
	private boolean waitingForDeviceList;
	
	
	/**
	 * Delegates to DmpHelper.isSupported; a false result makes onServiceAction fall back to the
	 * renderer list.
	 */
	private boolean checkMediaReady(String dmrUdn, String didlXmls, int index) {
		return DmpHelper.isSupported(dmrUdn, didlXmls, index);
	}

	/**
	 * Does nothing once an outcome has set finished, so a late post cannot leave a dialog on
	 * screen after the result.
	 */
	private class ProgressTask implements Runnable {
		public void run() {
			if (finished) return;
			progressDialog = ProgressDialog.show(RelayActivity.this, "", RelayActivity.this.getString(AppResources.string.M8), true);
		}
	};

	ProgressDialog progressDialog = null;
	/**
	 * Set by the first outcome (result, timeout or service error); every posted task checks it, so
	 * later ones do nothing.
	 */
	boolean finished = false;
	/**
	 * Pending Handler callbacks, kept so ResultTask, the timeout and onDestroy can remove them.
	 */
	private Runnable progressTask = null;
	private Runnable selectTimeoutTask = null;
	private Runnable resultTask = null;
	private Runnable startTask = null;
	
	@Override
	protected void onResumeWithServiceConnected() {
		
	}

	@Override
	protected void onStartWithServiceConnected() {
		
	}
	
	@Override
	protected boolean usesDeviceManagerService() {
		return true;
	}
	
	@Override
	protected boolean usesDmsService() {
		return false;
	}

	@Override
	protected boolean usesRemoteAccessService() {
		return false;
	}
	
	@Override
	public synchronized void onServiceAction(ServiceActionEvent event) {
		
		// Failed actions are ignored, leaving the decision to the 10-second timeout.
		if (event.getErrorType() != ErrorType.NONE) {
			return;
		}
		
		// Example: "PLAYING" makes showList true even for a supported item; "STOPPED" with a
		// supported item gives false, so playback goes to a controller.
		transportState = event.getName();
		// The renderer is busy or cannot play the item: let the user pick another renderer
		boolean showList = (transportState != null && !transportState.equals("NO_MEDIA_PRESENT") && !transportState.equals("STOPPED")) ||
				checkMediaReady(selectedDmc, didlObjectInfo.getDidlXml(), didlObjectInfo.getIndexInXml()) == false;
		// The work is handed to the Handler rather than done here; it still runs at most once
		// because ResultTask checks finished.
		resultTask = new ResultTask(showList);
		getHandler().post(resultTask);
	}
	
	/**
	 * Final step of the stored-renderer path: marks finished, removes the dialog and both pending
	 * tasks, then opens the renderer list with a toast, or the controller.
	 */
	private class ResultTask implements Runnable {
		private boolean show;
		
		public ResultTask(boolean show) {
			this.show = show;
		}
		
		public void run() {
			if (finished) return;
			finished = true;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (progressTask != null) {
				getHandler().removeCallbacks(progressTask);
				progressTask = null;
			}
			if (selectTimeoutTask != null) {
				getHandler().removeCallbacks(selectTimeoutTask);
				selectTimeoutTask = null;
			}
			if (show) {
				Toast.makeText(RelayActivity.this, AppResources.string.O0, Toast.LENGTH_SHORT).show();
			}
			launchTarget(show);
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// The launching intent must carry extras; they are read directly here and below.
    	didlObjectInfo = new DidlObjectInfo(getIntent().getExtras());
        totalCount = getIntent().getIntExtra("total", -1);
        sortCriteria = getIntent().getStringExtra("sortCriteria");

        boolean fromDmc = getIntent().getExtras().getBoolean(FROM_DMC_KEY, false);
		selectDmcFlag = getIntent().getExtras().getBoolean(SELECT_DMC_KEY, false);
        excludedDmr = getIntent().getExtras().getString(EXCLUDED_DMR_KEY);

        waitingForDeviceList = false;

        // Controller request without the select flag: playback starts without choosing a renderer.
        if (fromDmc && !selectDmcFlag) {
        	// A recreated instance finishes instead of repeating the launch.
        	if (savedInstanceState != null) {
        		finish();
        		return;
        	}
        	Bundle extras = getIntent().getExtras();
        	PlayListInfo pli = (PlayListInfo)extras.getSerializable("palylistInfo");
        	// Browse request for one item: the start index is the playlist index minus the item's
        	// index in its XML, e.g. playlist index 12 and index 2 give start 10 with count 1.
        	BrowseRequestInfo bri = new BrowseRequestInfo(didlObjectInfo.getUdn(), didlObjectInfo.getContainerId(), "", pli.getIndex() - didlObjectInfo.getIndexInXml(), 1, extras.getString("sortCriteria"));
        	BrowseItem item = new BrowseItem(null, didlObjectInfo.getDidlXml(), didlObjectInfo.getIndexInXml(), bri, DmpHelper.hasVendorCapability(didlObjectInfo.getUdn()));
        	DmpHelper.unsetDmr();
        	item.resetSummary();
        	// A missing MIME type or an incomplete item ends the relay with a toast.
        	if (item.getMimeType() == null || item.isIncomplete()) {
            	Toast.makeText(RelayActivity.this, AppResources.string.W1, Toast.LENGTH_SHORT).show();
            	finish();
        		return;
        	}
        	// When the dialog is shown, playback waits for the user's choice, so onCreate stops
        	// here.
        	if (needsResSelection(item, extras, pli)) {
        		return;
        	}
        	startPlayback(item, extras, pli, null);
        	return;
        }
        
		// With the "selecteach" setting or no stored renderer, the user always picks from the
		// list.
		boolean alwaysSelect = SettingsActivity
		.getTargetSelectOrDefault(RelayActivity.this).equals(
				"selecteach");
		selectedDmc = SettingsActivity.getLastDmr(RelayActivity.this);
		if(alwaysSelect || selectedDmc == null) {
			launchTarget(true);
		}
		else {
			// Otherwise wait for the service connection; the progress dialog appears only if
			// nothing finishes within 1 second.
			waitingForDeviceList = true;
			progressTask = new ProgressTask();
			getHandler().postDelayed(progressTask, 1000);
		}		
	}

	@Override
	protected void onWithServiceConnected() {
		if (waitingForDeviceList) {
			try {
				handleDeviceList(getDmpService().getDeviceList());
			} catch (RemoteException e) {
				e.printStackTrace();
				// Setting finished keeps the still-posted ProgressTask from showing a dialog
				// later.
				finished = true;
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(RelayActivity.this, AppResources.string.O0, Toast.LENGTH_SHORT).show();
				launchTarget(true);
			}
		}
	}

	@Override
	protected void onWithServiceDisconnected(ComponentName name) {
		
	}
	
	/**
	 * If the stored renderer is listed and the select flag is set with no excluded renderer, or
	 * the excluded one is that renderer, the list opens without a toast. Otherwise it becomes the
	 * current renderer; a nonzero getTransportInfo result waits for onServiceAction under a
	 * timeout, while a zero result or an absent renderer gives a toast and the list.
	 */
	private void handleDeviceList(List<String> list) {
		boolean success = false;
		for (String dmc : list) {
			if (selectedDmc.equals(dmc)) {
				if (selectDmcFlag && (excludedDmr == null || excludedDmr.equals(selectedDmc))) {
					success = true;
					break;
				}
				// DMRにする
				DmpHelper.setDmr(selectedDmc);
				if (DmpHelper.getTransportInfo(this) != 0) {
					// If no result arrives within 10 seconds, this falls back to the renderer list
					// and cancels any queued result.
					selectTimeoutTask = new Runnable() {
						@Override
						public void run () {
							if (finished) return;
							finished = true;
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							if (resultTask != null) {
								getHandler().removeCallbacks(resultTask);
								resultTask = null;
							}
							launchTarget(true);
							Toast.makeText(RelayActivity.this, AppResources.string.O0, Toast.LENGTH_SHORT).show();
						}
					};
					getHandler().postDelayed(selectTimeoutTask, 10000);
					return;
				}
				else {
					// 失敗
					break;
				}
			}
		}
		if (!success) {
			Toast.makeText(RelayActivity.this, AppResources.string.O0, Toast.LENGTH_SHORT).show();
		}		
		launchTarget(true);
	}

	@Override
	protected void onWifiStatusChecked(Intent intent) {
		startActivityDelayed(intent);
	}
	
	/**
	 * Starts the intent after 2 seconds while ProgressTask shows the dialog at once; the dialog is
	 * dismissed just before the start, and a missing target activity shows a toast through
	 * DmpHelper2.
	 */
	private void startActivityDelayed(final Intent intent) {
		startTask = new Runnable() {
			public void run() {
				
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					startActivityForResult(intent, 0);
		        } catch (ActivityNotFoundException e) {
		        	DmpHelper2.createToastListener().show(RelayActivity.this);
				}

			}
		};
		getHandler().postDelayed(startTask, 2000);
		progressTask = new ProgressTask();
		getHandler().post(progressTask);
	}
	
	/**
	 * true opens DmrListActivity with the incoming extras plus autoPlay; false plays on
	 * selectedDmc through a controller activity.
	 */
	private void launchTarget(boolean showDmr) {
		if (showDmr) {
			// DMRリスト表示
			Intent intent = new Intent(this, DmrListActivity.class)
				.putExtras(getIntent().getExtras())
				.putExtra("autoPlay", true)
				.putExtra("sortCriteria", getIntent().getStringExtra("sortCriteria"))
				.putExtra("exclude_dmr", excludedDmr);
			startActivityForResult(intent, 0);
		}
		else {
			DmpHelper.setDmr(selectedDmc);
			
	        DidlObjectInfo pListingInfo = DmpHelper.enrichDidlObjectInfo(didlObjectInfo);
	        // Without a resource URL the renderer list is shown instead.
	        if (pListingInfo.getResourceUrl() == null) {
	        	launchTarget(true);
	        	return;
	        }
		
			DidlObjectInfoIntent intent = new DidlObjectInfoIntent(null, didlObjectInfo.getUdn(), totalCount, sortCriteria, pListingInfo);
			// The copy is applied after the launching intent's extras, so keys built here override
			// same-named incoming ones.
			Bundle tmp = (Bundle)intent.getExtras().clone();
			intent.putExtras(getIntent());
			intent.putExtras(tmp);
			
			// Default playlist info when none came in: ContainerPlayListInfo(0, 1, "",
			// ACTION_CONTAINER).
			if(intent.getSerializableExtra("palylistInfo") == null) {
				intent.putExtra("palylistInfo", new ContainerPlayListInfo(0, 1, "", DmpIntentActions.ACTION_CONTAINER));
			}
			
            if (didlObjectInfo.isVideoItem()) {
            	intent.putExtra("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity.OPTION_RATING", VersionCheck.getProvider().getVersion(RelayActivity.this));
    			intent.setClass(this, DmcVideoControllerActivity.class);
    			intent.putExtra("OptionDigaChapter", true);
            }
            else if (didlObjectInfo.isAudioItem()) {
    			intent.setClass(this, DmcMusicControllerActivity.class);
            }
            else if (didlObjectInfo.isImageItem()) {
    			intent.setClass(this, DmcPhotoControllerActivity.class);
            }
            else {
            	return;
            }
			
			// Start and finish are posted together 200 ms later, so this activity closes only
			// after the controller is started.
			getHandler().postDelayed(new Runnable() {
				public void run() {
					startActivity(intent);
					finish();
				}
			}, 200);
		}
	}
	
	/**
	 * True only for the three recording actions; null info or a null action gives false.
	 */
	private boolean isRecordingPlayback(PlayListInfo palylistInfo) {
		if (palylistInfo == null || palylistInfo.getAction() == null) {
			return false;
		}
		return palylistInfo.getAction().equals(DmpIntentActions.ACTION_RECORDING_PLAY)
        	|| palylistInfo.getAction().equals(DmpIntentActions.ACTION_RECORDING_RESUME)
        	|| palylistInfo.getAction().equals(DmpIntentActions.ACTION_RECORDING_CONTINUE)
        	;
	}
	
	/**
	 * Builds the playback intent with the "seekToMSec" offset (default 0) and the chosen resource,
	 * or null when none; when checkWifiDirectConnection returns true, nothing is started here.
	 */
	private void startPlayback(BrowseItem item, Bundle extras, PlayListInfo palylistInfo, ResInfo res) {
		Intent intent = PlaybackIntentFactory2.createPlaybackIntent(this, didlObjectInfo.getUdn(), item, totalCount, extras.getInt("seekToMSec", 0), new NeverEnabledCheck(), extras.getString("localDmsUdn"), res, false);
		// Recording playback carries its playlist info and sets recordingPlaybackHistory to false.
		if (isRecordingPlayback(palylistInfo)) {
			intent.putExtra("recordingPlaybackHistory", false);
			intent.putExtra("palylistInfo", palylistInfo);
		}
		if (!checkWifiDirectConnection(intent, didlObjectInfo.getUdn())) {
			startActivityDelayed(intent);
		}
	}
	

	/**
	 * Only video with either of the two MIME types asks the user, and only when automatic resource
	 * selection is off.
	 */
	private boolean needsResSelection(final BrowseItem item, final Bundle extras, final PlayListInfo palylistInfo) {
		if (item.isVideoItem()
				&& item.getMimeType() != null 
				&& (item.getMimeType().equals("application/x-dtcp1") || item.getMimeType().equals("application/x-dixim-encrypted-dl-data"))
				&& !SettingsActivity.isAutoSelectRes(RelayActivity.this)) {
			// ダイアログ表示
			showResSelector(item, extras, palylistInfo);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * The resources are sorted with CustomResInfoListHighComparator, and the same list backs the
	 * adapter and the dialog; choosing one starts playback with it, cancelling closes the
	 * activity.
	 */
	private void showResSelector(final BrowseItem item, final Bundle extras, final PlayListInfo palylistInfo) {
		DidlObjectInfo doi = item.createDidlObjectInfo();
		doi.sortRes(new CustomResInfoListHighComparator());
		SelectedResInfoListener listener =
				new SelectedResInfoListener() {
					@Override
					public void onSelectedResInfo(ResInfo res) {
						startPlayback(item, extras, palylistInfo, res);
					}
					@Override
					public void onCanceledResInfo() {
						finish();
					}

				};
		ResInfoItemAdapter adapter = ResInfoItemAdapter.create(this, AppResources.layout.e0, doi.getResInfoList());
		MultiResSelectorDialogFragment dialog = MultiResSelectorDialogFragment
				.newInstance(doi.getResInfoList(), listener, adapter);
		dialog.mTitle = getString(AppResources.string.p7);
		dialog.mPositive = getString(AppResources.string.e0);
		dialog.show(getSupportFragmentManager());
	}

	@Override
	public void onPositionEvent(PositionEvent event) {
		
	}

	@Override
	public void onMetadataEvent(MetadataEvent event) {
		
	}

	@Override
	public void onServiceError(ServiceErrorEvent event) {
		
	}

	@Override
	public void onConnectionError(ConnectionErrorEvent event) {
		
	}
	
    /**
     * DmpHelper2 gets the first chance at the result; any result it does not handle closes this
     * activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (DmpHelper2.handleActivityResult(this, requestCode, resultCode, data)) {
    		return;
    	}
        else {
            finish();
        }
    }

    

	/**
	 * Intent extra keys read in onCreate to pick the direct-playback path and the excluded
	 * renderer.
	 */
	public static final String FROM_DMC_KEY = "FROM_DMC";
	public static final String SELECT_DMC_KEY = "SELECT_DMC";
	public static final String EXCLUDED_DMR_KEY = "EXCLUDED_DMR";
	
	/**
	 * Dismisses the dialog and removes every posted task, so none runs after the activity is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (progressTask != null) {
			getHandler().removeCallbacks(progressTask);
			progressTask = null;
		}
		if (selectTimeoutTask != null) {
			getHandler().removeCallbacks(selectTimeoutTask);
			selectTimeoutTask = null;
		}
		if (resultTask != null) {
			getHandler().removeCallbacks(resultTask);
			resultTask = null;
		}
		if (startTask != null) {
			getHandler().removeCallbacks(startTask);
			startTask = null;
		}
		super.onDestroy();
	}
}
