/*
 * List screen for a media server's DIDL objects that builds a long-press menu and routes the
 * chosen item to playback, renderer selection, upload, download or a detail view. onCreate
 * registers bindings for the download, secure download and upload services, and the menu actions
 * later look these up by interface name. Each onResumeWithServiceConnected restores or clears the
 * current renderer, refreshes remoteDeviceConnected and rebuilds the menu from empty. Playback
 * goes through startPlayback, playItem or the renderer-selection entries, and intents flagged as
 * remote pass through a data-usage dialog before launch.
 */
package com.belrobex.dixim.android.dmp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.belrobex.dixim.android.definitions.PermissionRequests;
import com.belrobex.dixim.android.definitions.ResultCode;
import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.dmp.customize.DmpIntentActions;
import com.belrobex.dixim.android.dmp.customize.ResInfoItemAdapter;
import com.belrobex.dixim.android.dmp.resselector.BaseResSelector;
import com.belrobex.dixim.android.dmp.resselector.FileResSelector;
import com.belrobex.dixim.android.dmp.resselector.ResSelectorFactory;
import com.belrobex.dixim.android.securedownloader.ISecureDownloadService;
import com.belrobex.dixim.android.securedownloader.SecureDownloadService;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.ContainerPlayListInfo;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlObjectInfoIntent;
import com.belrobex.dixim.android.util.ListItem;
import com.belrobex.dixim.android.util.MessageDialogFragment;
import com.belrobex.dixim.android.util.PermissionManager;
import com.belrobex.dixim.android.util.ResInfo;
import com.belrobex.dixim.android.util.SafetyRunnable;
import com.belrobex.dixim.android.util.customize.CustomResInfoListHighComparator;
import com.belrobex.dixim.android.util.customize.MultiResSelectorDialogFragment;

public class DmpModeDidlObjectListActivity extends DidlObjectListActivity {

	/**
	 * Request code for UploadDmsListActivity; onActivityResult matches it to queue the upload to
	 * the server picked there.
	 */
	private static final int REQUEST_UPLOAD = 1104;
	/**
	 * Extra key under which the BrowseItem goes to the upload server picker and comes back in its
	 * result bundle.
	 */
	private static final String DIDL_ITEM_KEY = "didlitem";

	/**
	 * Refreshed on every resume from isRemoteConnected; when true it hides renderer selection and
	 * upload, and it is copied into playback intents to trigger the data-usage prompt.
	 */
	private boolean remoteDeviceConnected = false;
	/**
	 * Holds the protected item across activation so the activation callback can reopen the
	 * resource picker for it.
	 */
	private BrowseItem pendingItem = null;
	/**
	 * Written and read only inside showUploadResSelector.
	 */
	private BaseResSelector resSelector = null;
	private ResourceDownloader downloadHelper = new ResourceDownloader();
	/**
	 * Set by the two renderer-selection entries; while true, accept rejects every item until the
	 * next resume clears it.
	 */
	protected boolean selectionPending = false;

	public interface ActivityCallback {
		void show(Activity activity);
	}

	/**
	 * Confirms before preparing selectedItem, which BrowseMenuItem sets just before calling. On
	 * the positive button, a false result from prepareResource shows the no-resource toast. The
	 * negative button only cancels.
	 */
	final void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(AppResources.string.confirm_dialog_message);
		builder.setCancelable(true);
		builder.setPositiveButton(
			AppResources.string.confirm_dialog_positive,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
					DialogInterface dialog,
					int id
				) {
					if(
						!prepareResource(
							selectedItem,
							DmpModeDidlObjectListActivity.this
						)
					){
						showNoResourceToast();
					}
				}				
			}
		);
		builder.setNegativeButton(
			AppResources.string.confirm_dialog_negative,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
					DialogInterface dialog,
					int id
				) {
					dialog.cancel();
				}				
			}
		);
		builder.create();
		builder.show();
	}

	/**
	 * Builds the play intent for the renderer DmpHelper currently holds. The playlist describes
	 * the item's index among getListCount() entries in the browse sort order. The resume offset
	 * comes from DmpHelper2.getPlayCount only for a video item whose check is non-null and
	 * enabled. For example, an audio item, or any item with NeverEnabledCheck, starts at 0. The
	 * last step sets DmpHelper's renderer again to the value it already returns.
	 */
	private Intent createPlayIntent(
		BrowseItem item,
		FeatureCheck check
	){
		item.resetSummary();
		DidlObjectInfo info = item.createDidlObjectInfo();
		ContainerPlayListInfo playlistInfo = new ContainerPlayListInfo(
			info.getIndexObjectInContainer(),
			getListCount(),
			item.getBrowseRequestInfo().getSortCriteria(),
			DmpIntentActions.ACTION_BROWSE
		);
		int seekToMSec = 0;
		if(
			!item.isVideoItem() ||
			check == null ||
			!check.isEnabled(this)
		) {
			seekToMSec = 0;
		} else {
			seekToMSec = DmpHelper2.getPlayCount(
				getContentResolver(),
				item.createDidlObjectInfo()
			);
		}

		Intent intent = new PlaybackIntentBuilder(this, true)
			.createIntent(
				playlistInfo,
				info,
				seekToMSec,
				getLocalDmsUdn()
			);
		DmpHelper.setDmr(DmpHelper.getDmr());
		return intent;
	}

	/**
	 * Both service getters return null when findWithBindService yields no binder for the name.
	 * Every caller checks for null before use.
	 */
	private IDownloadService getDownloadService() {
		IBinder binder = this.findWithBindService(
			IDownloadService.class.getName()
		);
		if(binder == null) return null;
		return IDownloadService.Stub.asInterface(binder);	
	}

	private IUploadService getUploadService() {
		IBinder binder = this.findWithBindService(
			IUploadService.class.getName()
		);
		if(binder == null) return null;
		return IUploadService.Stub.asInterface(binder);	
	}

	/**
	 * Used by the download flow after activation, or when activation is not needed, to show the
	 * resource picker that leads to the download confirm dialog.
	 */
	private void reopenUploadResSelector(BrowseItem item) {
		showUploadResSelector(item);
	}

	/**
	 * True only when a device with a UDN is selected, the item is neither restricted nor a
	 * RestrictedDmpItem, and either the item supports object destruction or the device has the
	 * X_DMSCAP property. For example, an unrestricted item on a device with that property
	 * qualifies without destroy support.
	 */
	final boolean isDownloadable(BrowseItem item) {
		if(getSelectedDevice() == null) return false;
		if(getSelectedDevice().getUdn() == null) return false;
		boolean capability = item.isSupportedDestroyObject() || getSelectedDevice().getProperty("pcatvstbdiga:X_DMSCAP") != null;
		boolean download = !item.isRestricted() && capability;
		download = download && !(item instanceof RestrictedDmpItem);
		return download;
	}

	/**
	 * Playable means a non-null, complete, non-container object with a MIME type and a non-empty
	 * resource URL.
	 */
	private boolean isPlayableItem(BrowseItem item){
		if(item == null) return false;
		if(item.isContainer()) return false;
		if(item.isIncomplete()) return false;
		if(item.getMimeType() == null) return false;
		if(!hasResourceUrl(item)) return false;
		return true;
	}

	/**
	 * Upload needs a non-container item with a file resource, a selected device, and no remote
	 * connection.
	 */
	private boolean isUploadable(BrowseItem item){
		if(item == null) return false;
		if(item.isContainer()) return false;
		if(getSelectedDevice() == null) return false;
		if(!FileResSelector.hasFileResource(item.getResInfos())) return false;
		if(remoteDeviceConnected) return false;
		return true;
	}

	/**
	 * Null and empty URLs both count as missing.
	 */
	private boolean hasResourceUrl(BrowseItem item){
		if(item == null) return false;
		if(item.getResourceUrl() == null) return false;
		if(item.getResourceUrl().equals("")) return false;
		return true;
	}

	/**
	 * The local player goes through startPlayback with the settings-driven resume check. Otherwise
	 * the renderer list opens when the target setting is "selecteach" or no renderer is set.
	 * Failing both, the current renderer is applied and the intent is started directly, with no
	 * data-usage prompt.
	 */
	private void playItem(final BrowseItem item) {
		if(SettingsActivity.isLocalPlayer(this)) { //ローカルプレイヤーを使う
			startPlayback(
				item,
				new SettingsFeatureCheck()
			);
		}else{
			String dmr = DmpHelper.getDmr();
			String selectDmr = SettingsActivity.getTargetSelectOrDefault(this);
			FeatureCheck check = new SettingsFeatureCheck();
			if(selectDmr.equals("selecteach") || dmr == null) {//選択
				launchDmrList(
					item,
					check
				);
				return;
			}else {
				DmpHelper.setDmr(dmr);
				Intent intent = createPlayIntent(item, check);
				if(intent == null) return;
				startActivity(intent);
			}
		}
	}

	/**
	 * Shown by handleDtcpPlayback. Confirming runs the encrypted-resource check, then builds the
	 * same intent startPlayback would, but skips the Wi-Fi Direct check and launches through the
	 * data-usage check.
	 */
	private void showPlaybackWarning(
		final BrowseItem item,
		final FeatureCheck check
	) {
		MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.mTitle = getString(AppResources.string.playback_warning_title);
		dialog.mMessage = getString(AppResources.string.playback_warning_message);
		dialog.mPositiveEvent = new SafetyRunnable(this) {
			@Override
			public void main() {
				if(handleEncryptedPlayback(item, check)) return;
				Intent intent = createDmrIntent(
					getSelectedDevice().getUdn(),
					item,
					getListCount(),
					0,
					check,
					null
				);
				if(intent == null) return;
				startActivityWithDataUsageCheck(
					intent,
					0
				);
			}
		};
		dialog.show(getSupportFragmentManager());
	}

	/**
	 * Lists the resources kept by selector type 0 from the item's resources, shown without labels.
	 * The chosen resource is passed to the download confirm dialog with a null last argument.
	 */
	private void showUploadResSelector( final BrowseItem item){	
				DidlObjectInfo info = item.createDidlObjectInfo();
		 		info.sortRes(
		 			new CustomResInfoListHighComparator()
		 		);
		 		MultiResSelectorDialogFragment.SelectedResInfoListener listener 
		 		= 
		 		new MultiResSelectorDialogFragment.SelectedResInfoListener(){
		 			@Override
		 			public void onSelectedResInfo(ResInfo resinfo) {
		 				downloadHelper.showConfirmDownloadDialog(
		 					DmpModeDidlObjectListActivity.this,
		 					item,
		 					resinfo,
		 					null
		 				);
		 			}
		 			@Override
		 			public void onCanceledResInfo(){}
		 		};
		 		resSelector = new ResSelectorFactory().createSelector(
         			0,
         			item.getResInfos()
         		);
         		ResInfoItemAdapter adapter = ResInfoItemAdapter.createNoLabel(
         			DmpModeDidlObjectListActivity.this,
         			AppResources.layout.res_info_list_item,
         			resSelector.getResources()
         		);
				MultiResSelectorDialogFragment dialog 
				=	
		 		MultiResSelectorDialogFragment.newInstance(
		 			resSelector.getResources(),
		 			listener,
		 			adapter
		 		);	
				dialog.mTitle = getString(AppResources.string.upload_res_selector_title);
		 		dialog.mPositive = getString(AppResources.string.res_selector_positive);
		 		dialog.show(getSupportFragmentManager());	
		}

	/**
	 * Shows every resource of the item's info, sorted by CustomResInfoListHighComparator. Choosing
	 * one builds a playback intent bound to that resource and launches it through the data-usage
	 * check. If no activity can handle it, DmpHelper2's toast is shown instead.
	 */
	private void showPlaybackResSelector(
		final BrowseItem item,
		final FeatureCheck check
	){
		DidlObjectInfo info = item.createDidlObjectInfo();
 		info.sortRes(
 			new CustomResInfoListHighComparator()
 		);

		MultiResSelectorDialogFragment.SelectedResInfoListener listener 
		=
 		new MultiResSelectorDialogFragment.SelectedResInfoListener(){
 			@Override
 			public void onSelectedResInfo(ResInfo resinfo) {
 				Intent intent = createDmrIntent(
 					getSelectedDevice().getUdn(),
 					item,
 					getListCount(),
 					0,
 					check,
 					resinfo
 				);
 				if(intent == null) return;
				try {
					startActivityWithDataUsageCheck(
						intent,
						0
					);
				}catch (ActivityNotFoundException e) {
					DmpHelper2.createToastListener().show(
						DmpModeDidlObjectListActivity.this
					);
				}
 			}
 			@Override
 			public void onCanceledResInfo(){}
 		};

 		ResInfoItemAdapter adapter = ResInfoItemAdapter.create(
 			DmpModeDidlObjectListActivity.this,
 			AppResources.layout.res_info_list_item,
 			info.getResInfoList()
 		);
 		MultiResSelectorDialogFragment dialog 
		=	
 		MultiResSelectorDialogFragment.newInstance(
 			info.getResInfoList(),
 			listener,
 			adapter
		);	
		dialog.mTitle = getString(AppResources.string.playback_res_selector_title);
 		dialog.mPositive = getString(AppResources.string.res_selector_positive);
 		dialog.show(getSupportFragmentManager());	
	}

	/**
	 * Returns true after opening the resource selector for a video whose MIME type equals
	 * application/x-dtcp1 or contains application/x-dixim-encrypted, unless automatic resource
	 * selection is on. For example, a DTCP video with auto-select off opens the selector, while
	 * the same video with auto-select on returns false so the caller continues.
	 */
	private boolean handleEncryptedPlayback(
		final BrowseItem item,
		final FeatureCheck check
	){

		if( 
			item.isVideoItem() &&
			item.getMimeType() != null &&
			(
				item.getMimeType().equals("application/x-dtcp1") ||
				item.getMimeType().contains("application/x-dixim-encrypted")
			) &&
			!SettingsActivity.isAutoSelectRes(this)
		){
			showPlaybackResSelector(item, check);
			return true;
		}
		return false;
	}

	/**
	 * Returns true after showing the warning when a video with MIME type application/x-dtcp1 would
	 * play while a Wi-Fi display is connected.
	 */
	private boolean handleDtcpPlayback(
		final BrowseItem item,
		final FeatureCheck check
	){
		if( 
			item.isVideoItem() && 
			item.getMimeType() != null && 
			item.getMimeType().equals("application/x-dtcp1") &&
			DisplayChecker.isWifiDisplayConnected(this)
		) {
			showPlaybackWarning(item, check);
			return true;
		}
		return false;
	}

	/**
	 * Opens DmrListActivity with everything needed to play there: the server UDN, list count, sort
	 * order and item info, a playlist position, a history flag and the local server UDN. Video
	 * items also get a resume offset, which is 0 unless check is non-null and enabled.
	 */
	private void launchDmrList(
		final BrowseItem item,
		final FeatureCheck check
	){
		Intent intent = new DidlObjectInfoIntent(
			null,
			getSelectedDevice().getUdn(),
			getListCount(),
			item.getBrowseRequestInfo().getSortCriteria(),
			item.createDidlObjectInfo()
		);
		intent.putExtra(
			"palylistInfo",
			new ContainerPlayListInfo(
				item.getObjectIndexInContainer(),
				getListCount(),
				item.getBrowseRequestInfo().getSortCriteria(), 
				DmpIntentActions.ACTION_BROWSE
			)
		);
		intent.putExtra(
			"recordingPlaybackHistory",
			true
		);
		if(item.isVideoItem()) {
			int seekToMSec = 0;
			if(
				check == null ||
				!check.isEnabled(this)
			) {
				seekToMSec = 0;
			} else {
				seekToMSec = DmpHelper2.getPlayCount(
					getContentResolver(),
					item.createDidlObjectInfo()
				);
			}
			intent.putExtra(
				"seekToMSec",
				seekToMSec
			);
		}
		intent.putExtra(
			"localDmsUdn",
			getLocalDmsUdn()
		);
		intent.setClass(
			this,
			DmrListActivity.class
		);
		startActivity(intent);
	}

	/**
	 * Starts the activity for a result and turns a missing handler activity into DmpHelper2's
	 * toast.
	 */
	private void startActivityForIntent(
		Intent intent, 
		int requestCode
	) {
		try {
			startActivityForResult(intent, requestCode);
		}catch(ActivityNotFoundException e) {
			DmpHelper2.createToastListener().show(
				DmpModeDidlObjectListActivity.this
			);
		}	
	
	}

	/**
	 * Applies the UDN stored under LAST_DMR as the current renderer; when none is stored, the
	 * renderer is left as it was.
	 */
	private void restoreLastDmr2() {
		if(
			DmpProviderHelper.getUdnByName(
				getContentResolver(),
				"LAST_DMR"
			) == null
		) return;
		String value = DmpProviderHelper.getUdnByName(
			getContentResolver(),
			"LAST_DMR"
		);
		if(value == null) return;
		DmpHelper.setDmr(value);
	}

	/**
	 * Items on the local server need the storage-read permission first, and denial does nothing.
	 * Items on other servers play at once.
	 */
	@Override
	protected void openItem(
		final BrowseItem item
	){
		if(isLocalDms()) {
			checkMultiPermissionsAndRequest(
				PermissionRequests.readStorageAlias,
				new PermissionManager.RequestPermissionCallback(){
					@Override
					public void denied() {}
					@Override
					public void granted() {
						playItem(item);
					}
				}
			);
		}else {
			playItem(item);
		}
	}

	/**
	 * Asks DmpHelper whether renderer dmr supports the object at the item's index inside its DIDL
	 * XML.
	 */
	boolean isInDidlOfDmr(
		String dmr,
		ListItem item
	) {
		// The caller must pass a BrowseItem; any other ListItem throws ClassCastException.
		BrowseItem dmpItem = (BrowseItem)item;
		return DmpHelper.isSupported(
			dmr,
			dmpItem.getDidlXml(),
			dmpItem.getObjectIndexInXml()
		);
	}

	/**
	 * Every direct playback path builds its intent here. The isRemoteDeviceConnected extra is what
	 * startActivityWithDataUsageCheck reads to decide on the data-usage dialog.
	 */
	protected Intent createDmrIntent(
		String dmr,
		BrowseItem item,
		int listCount,
		int seekToMSec,
		FeatureCheck check,
		ResInfo resUpdated 
	){
		Intent intent = PlaybackIntentFactory2.createPlaybackIntent(
			this,
			dmr,
			item,
			listCount,
			seekToMSec,
			check,
			getLocalDmsUdn(),
			resUpdated,
			remoteDeviceConnected
		);
		intent.putExtra(
			"isRemoteDeviceConnected",
			remoteDeviceConnected
		);
		return intent;
	}

	/**
	 * Parentally blocked items are ignored. Otherwise DetailInfoActivity opens with a list count
	 * of 1, an empty sort order and the parent's title, or an empty string when there is no
	 * parent.
	 */
	void openDetailInfo(
		final ListItem listItem
	){
		BrowseItem item = (BrowseItem)listItem;
		if(isParentalBlocked(item)) return;
		DidlObjectInfo info = item.createDidlObjectInfo();
		Intent intent = new DidlObjectInfoIntent(
			Intent.ACTION_VIEW,
			info.getUdn(),
			1,
			"",
			info
		);
		intent.setClassName(
			getPackageName(),
			DetailInfoActivity.class.getName()
		);
		intent.putExtra(
			"CONTAINER_NAME",
			item.getParent() != null ? item.getParent().getTitle() : ""
		);
		startActivity(intent);
	}

	/**
	 * DmpHelper2 gets the first chance to consume the result. A REQUEST_UPLOAD result queues the
	 * returned item for the server chosen in the picker, using the first resource of selector type
	 * 2. A missing intent, service, bundle, server or item ends it silently. A RESULT_SWITCH
	 * result for request code 0 reopens DmrListActivity with the same extras, the current sort
	 * order and autoPlay. Anything else goes to the superclass.
	 */
	@Override 
	protected void onActivityResult(
		int requestCode,
		int resultCode,
		Intent intent	
	){
		if(DmpHelper2.handleActivityResult(this,requestCode,resultCode,intent)) {
			return;
		}
		IUploadService service = getUploadService();
		if(requestCode == REQUEST_UPLOAD) {
			if(intent == null) return;
			if(service == null) return;
			try {
				Bundle bundle = intent.getExtras();
				if(bundle == null) return;
				String uploadDms = bundle.getString("uploadDms");
				if(uploadDms == null) return;
				BrowseItem item = (BrowseItem)bundle.getSerializable(DIDL_ITEM_KEY);
				if(item == null) return;
				ResSelectorFactory factory = new ResSelectorFactory();
				BaseResSelector selector = factory.createSelector(
					2,
					item.getResInfos()
				);
				ResInfo info = selector.getResource(0);
				service.addItem(new DidlItemInfo(
					uploadDms, 
					item.createDidlObjectInfo(),
					info.getResourceUrl(),
					info.getResourceMimetype(),
					info.getAdditionalInfo(),
					info.getSize()
				));
			}catch(RemoteException e) {
				e.printStackTrace();
			}
			return;
		} else if(
			requestCode == 0 &&
			resultCode == ResultCode.RESULT_SWITCH.getCode()	
		){
			if(intent.getExtras() != null) {
				startActivity(new Intent(this, DmrListActivity.class)
					.putExtras(intent.getExtras())
					.putExtra(
						"sortCriteria", 
						getSortOrder()
					)
					.putExtra("autoPlay", true)
				);
			}
			return;
		}
		super.onActivityResult(requestCode,resultCode,intent);
	}

	/**
	 * Registers the three service bindings under their interface names; getDownloadService and
	 * getUploadService look them up by those same names.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent serviceIntent = new Intent(
			IDownloadService.class.getName()
		);
		serviceIntent.setClass(this,DownloadService.class);
		registerWithBindService(
			IDownloadService.class.getName(),
			serviceIntent,
			false
		);

		serviceIntent = new Intent(
			ISecureDownloadService.class.getName()
		);
		serviceIntent.setClass(this,SecureDownloadService.class);
		registerWithBindService(
			ISecureDownloadService.class.getName(),
			serviceIntent,
			false
		);

		serviceIntent = new Intent(
			IUploadService.class.getName()
		);
		serviceIntent.setClass(this,UploadService.class);
		registerWithBindService(
			IUploadService.class.getName(),
			serviceIntent,
			false
		);
	}

	/**
	 * Runs on every resume once services are connected, and clears the menu before adding entries,
	 * so entries do not pile up across resumes. Priorities set below step by 45, from play at 0 to
	 * detail at 315.
	 */
	@Override
	protected void onResumeWithServiceConnected() {
		super.onResumeWithServiceConnected();

		// Local playback drops any renderer; otherwise the last saved renderer is restored.
		if(SettingsActivity.isLocalPlayer(this)){	
			DmpHelper.unsetDmr();
		}else {
			restoreLastDmr2();
		}
		selectionPending = false;
		remoteDeviceConnected = isRemoteConnected();
		getContextMenu().clear();
		
		//再生メニューを作る
		ContentGuidanceItem playItem = new ContentGuidanceItem(){
			@Override
			public int getLabelResId() {
				return com.belrobex.dixim.android.dmp.AppResources.string.menu_play;
			}
			@Override
			public int getViewType(boolean isMultiColumn) {
				return  isMultiColumn ? 
					com.belrobex.dixim.android.dmp.AppResources.drawable.ic_play_multi :
					com.belrobex.dixim.android.dmp.AppResources.drawable.ic_play;
			}
			@Override
			public boolean isApplicable(ListItem listItem) {
				BrowseItem item = (BrowseItem)listItem;
				if(!DmpHelper2.isDmpAppInstalled(
					DmpModeDidlObjectListActivity.this
				)) return false;
				if(!SettingsActivity.isLocalPlayer(
					DmpModeDidlObjectListActivity.this
				)){
					DmpHelper.unsetDmr();
					item.resetSummary();
				}
				return isPlayableItem(item);
			}
			@Override
			public void onSelected(ListItem listItem) {
				BrowseItem item = (BrowseItem)listItem;
				startPlayback(
					item,
					new NeverEnabledCheck()
				);			
			}
			@Override
			public float getPriority() { 	return 0; }
		};
		getContextMenu().add(playItem);
		

		//前回の続きから再生
		ContentGuidanceItem playFromPrevious = new ContentGuidanceItem(){
			@Override
			public int getLabelResId() {
				return com.belrobex.dixim.android.dmp.AppResources.string.menu_play_from_previous;
			}

			@Override
			public int getViewType(boolean isMultiColumn) {
				return  isMultiColumn ? 
					com.belrobex.dixim.android.dmp.AppResources.drawable.ic_play_from_previous_multi :
					com.belrobex.dixim.android.dmp.AppResources.drawable.ic_play_from_previous;
			}
			
			@Override
			public boolean isApplicable(ListItem listItem) {
				BrowseItem item = (BrowseItem)listItem;
				if(!DmpHelper2.isDmpAppInstalled(
					DmpModeDidlObjectListActivity.this
				)) return false;
				if(item == null) return false;
				if(!item.isVideoItem()) return false;
				

				int count = DmpHelper2.getPlayCount(
					getContentResolver(),
					item.createDidlObjectInfo()
				);
				// A count of 0 or less means there is no stored position, so resume is not
				// offered.
				if(count <= 0) return false;

				if(!SettingsActivity.isLocalPlayer(
					DmpModeDidlObjectListActivity.this
				)){
					DmpHelper.unsetDmr();
					item.resetSummary();
				}
				return isPlayableItem(item);
			}

			@Override
			public void onSelected(ListItem listItem) {
				
				BrowseItem item = (BrowseItem)listItem;
				if(item == null) return;
				if(!item.isVideoItem()) return;
				

				int count = DmpHelper2.getPlayCount(
					getContentResolver(),
					item.createDidlObjectInfo()
				);
				if(count <= 0) return;

				startPlayback(
					item,
					new AlwaysEnabledCheck()
				);
			}

			@Override
			public float getPriority() { 	return 45; }
		};
		getContextMenu().add(playFromPrevious);	

		//DMR選択
		ContentGuidanceItem selectDmr = new ContentGuidanceItem(){
			@Override
			public int getLabelResId() {
				return com.belrobex.dixim.android.dmp.AppResources.string.menu_select_dmr;
			}

			@Override
			public int getViewType(boolean isMultiColumn) {
				return  isMultiColumn ? 
					com.belrobex.dixim.android.dmp.AppResources.drawable.ic_select_dmr_multi :
					com.belrobex.dixim.android.dmp.AppResources.drawable.ic_select_dmr;
			}
			@Override
			public float getPriority() { 	return 90; }
			@Override
			public boolean isApplicable(ListItem listItem) {
				BrowseItem item = (BrowseItem)listItem;
				if(item == null) return false;
				if(isParentalBlocked(item)) return false; //Parental
				return !remoteDeviceConnected;
			}

			@Override
			public void onSelected(ListItem listItem) {
				BrowseItem item = (BrowseItem)listItem;
				if(isParentalBlocked(item)) return; //Parental
				// Set before any branch, so accept rejects items until the next resume.
				selectionPending = true;
				String selectDmr = SettingsActivity.getTargetSelectOrDefault(
					DmpModeDidlObjectListActivity.this
				);
				String dmr = SettingsActivity.getLastDmr(DmpModeDidlObjectListActivity.this);
				FeatureCheck check = new NeverEnabledCheck();
				if( //選択する設定は最終選択DMR
					(!selectDmr.equals("selecteach")) &&
					( dmr != null )
				){
					if(isInDidlOfDmr(dmr,item)) { //選択できるなら
						if(DmpHelper.setDmr(dmr)) { //設定可能か
							Intent intent = createPlayIntent(item, check);
							if(intent != null) { //成功
								startActivity(intent);
								return;
							}
						}
					}else {
						Toast.makeText(
							DmpModeDidlObjectListActivity.this,
							com.belrobex.dixim.android.dmp.AppResources.string.dmr_unsupported_item,
							Toast.LENGTH_SHORT
						).show();
					}
				}
				launchDmrList(item, check);
			}
		};
		getContextMenu().add(selectDmr);

		//前回の続きからDMR選択
		ContentGuidanceItem selectResumeDmr = new ContentGuidanceItem(){
			@Override
			public int getLabelResId() {
				return com.belrobex.dixim.android.dmp.AppResources.string.menu_select_dmr_from_previous;
			}

			@Override
			public int getViewType(boolean isMultiColumn) {
				return  isMultiColumn ? 
					com.belrobex.dixim.android.dmp.AppResources.drawable.ic_select_dmr_from_previous_multi :
					com.belrobex.dixim.android.dmp.AppResources.drawable.ic_select_dmr_from_previous;
			}
			
			@Override
			public boolean isApplicable(ListItem listItem) {
				BrowseItem item = (BrowseItem)listItem;
				if(item == null) return false;
				if(!item.isVideoItem()) return false;
				

				int count = DmpHelper2.getPlayCount(
					getContentResolver(),
					item.createDidlObjectInfo()
				);
				if(count <= 0) return false;
				if(isParentalBlocked(item)) return false; //Parental
				return !remoteDeviceConnected;
			}

			@Override
			public void onSelected(ListItem listItem) {			
				BrowseItem item = (BrowseItem)listItem;
				if(item == null) return;
				if(!item.isVideoItem()) return;
				

				int count = DmpHelper2.getPlayCount(
					getContentResolver(),
					item.createDidlObjectInfo()
				);
				if(count <= 0) return;
				if(isParentalBlocked(item)) return; //Parental
				selectionPending = true;
				String selectDmr = SettingsActivity.getTargetSelectOrDefault(
					DmpModeDidlObjectListActivity.this
				);
				String dmr = SettingsActivity.getLastDmr(DmpModeDidlObjectListActivity.this);
				FeatureCheck check = new AlwaysEnabledCheck();
				if( //選択する設定は最終選択DMR
					(!selectDmr.equals("selecteach")) &&
					( dmr != null )
				){
					if(isInDidlOfDmr(dmr,item)) { //選択できるなら
						if(DmpHelper.setDmr(dmr)) { //設定可能か
							Intent intent = createPlayIntent(item, check);
							if(intent != null) { //成功
								startActivity(intent);
								return;
							}
						}
					}
				}
				launchDmrList(item, check);
					
			}

			@Override
			public float getPriority() { 	return 135; }
		};
		getContextMenu().add(selectResumeDmr);

		// The upload entry is added only when the server package is installed.
		if(SettingsActivity.isDmsPackageInstalled(this)) {
			ContentGuidanceItem upload = new ContentGuidanceItem(){
			
				@Override
				public int getLabelResId() {
					return com.belrobex.dixim.android.dmp.AppResources.string.menu_upload;
				}

				@Override
				public int getViewType(boolean isMultiColumn) {
					return  isMultiColumn ? 
						com.belrobex.dixim.android.dmp.AppResources.drawable.ic_upload_multi :
						com.belrobex.dixim.android.dmp.AppResources.drawable.ic_upload;
				}
				

				@Override
				public float getPriority() { 	return 180; }

				// Needs a bound upload service, an uploadable item and a local server. A video,
				// audio or image item is dropped when the selected device lacks the matching DLNA
				// upload capability. When shouldConnectDevice is false for the stored UPLOAD_DMS,
				// a server picker opens and onActivityResult finishes the upload. Otherwise the
				// first type-2 resource is queued for that server at once.
				@Override
				public void onSelected(final ListItem listItem) {
					
					IUploadService service = getUploadService();
					if(service != null) {
						BrowseItem item = (BrowseItem)listItem;
						if(
							 isUploadable(item) &&
							 isLocalDms()
						){
							if( 
								isVideoUpnpClass(item) &&
								!DmpHelper.hasDlnaCap(
									getSelectedDevice().getUdn(), 
									"av-upload"
								)
							) return; 
							if(
								isAudioUpnpClass(item) &&
								!DmpHelper.hasDlnaCap(
									getSelectedDevice().getUdn(),
									"audio-upload"
								)
							) return;
							if(
								isImageUpnpClass(item) &&
								!DmpHelper.hasDlnaCap(
									getSelectedDevice().getUdn(),
									"image-upload"
								)
							) return;


							String dms = DmpProviderHelper.getUdnByName(
								getContentResolver(),
								"UPLOAD_DMS"
							);
							if(!shouldConnectDevice(dms)){//ローカルDMSの選択
								startActivityForResult(
										new Intent(Intent.ACTION_VIEW)
											.setClass(
												DmpModeDidlObjectListActivity.this, 
												com.belrobex.dixim.android.dmp.UploadDmsListActivity.class
											)
										.putExtra(
											DIDL_ITEM_KEY, 
											item
										)
										.putExtra(
											"LOCALDMS",
											getLocalDmsUdn()
										)
									,	
									REQUEST_UPLOAD
								);
							}else {
								ResSelectorFactory factory = new ResSelectorFactory();
								BaseResSelector selector = factory.createSelector(
									2,
									item.getResInfos()
								);
								ResInfo info = selector.getResource(0);
								try{
									service.addItem(
										new DidlItemInfo(
											dms,
											item.createDidlObjectInfo(),
											info.getResourceUrl(),
											info.getResourceMimetype(),
											info.getAdditionalInfo(),
											info.getSize()
										)
									);
								}catch(RemoteException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				@Override
				public boolean isApplicable(ListItem listItem) {
					if(!isLocalDms()) return false;
					return isUploadable((BrowseItem)listItem);
				}

				// These are prefix tests on the upnp class; a null class matches none of them, so
				// such an item passes all three capability checks.
				public boolean isVideoUpnpClass(BrowseItem item ){
					if(item.getUpnpClass() == null) return false;
					return item.getUpnpClass().startsWith("object.item.videoItem");
				}

				public boolean isAudioUpnpClass(BrowseItem item ){
					if(item.getUpnpClass() == null) return false;
					return item.getUpnpClass().startsWith("object.item.audioItem");
				}

				public boolean isImageUpnpClass(BrowseItem item ){
					if(item.getUpnpClass() == null) return false;
					return item.getUpnpClass().startsWith("object.item.imageItem");
				}
			};
			getContextMenu().add(upload);
		}

		// A fresh BrowseMenuItem is created on each resume along with the rest of the menu.
		BrowseMenuItem browseItem = new BrowseMenuItem(this);
		getContextMenu().add(browseItem);

		ContentGuidanceItem download = new ContentGuidanceItem(){
			
			@Override
			public int getLabelResId() {
				return com.belrobex.dixim.android.dmp.AppResources.string.menu_download;
			}

			@Override
			public int getViewType(boolean isMultiColumn) {
				return  isMultiColumn ? 
					com.belrobex.dixim.android.dmp.AppResources.drawable.ic_download_multi :
					com.belrobex.dixim.android.dmp.AppResources.drawable.ic_download;
			}
			
			@Override
			public float getPriority() { 	return 270; }

			// On API 33 and above the notification permissions are requested, and that set may be
			// empty; below 33, storage-write permissions are requested. The download starts only
			// after they are granted.
			@Override
			public void onSelected(final ListItem listItem) {
				String[] permission;
				if (Build.VERSION.SDK_INT >= 33) {
					permission = com.belrobex.dixim.android.definitions.PermissionRequests.notificationPermissionsOrEmpty();
				} else {
					permission = com.belrobex.dixim.android.definitions.PermissionRequests.writeStoragePermissions;
				}
				checkMultiPermissionsAndRequest(
					permission,
					new PermissionManager.RequestPermissionCallback(){
						@Override
						public void granted() { 
							downloadItem(listItem);
						}
						@Override
						public void denied() {}
					}
				);
			}

			// Protected items come first. When the secure service is bound and the item's
			// resources call for selection, an unactivated service triggers activation, and the
			// picker opens on a successful result. An activated service opens the picker at once.
			// Only when that branch does not apply does the plain download service queue the first
			// type-1 resource.
			private void downloadItem(ListItem listItem) {
				IDownloadService service = getDownloadService();
				ISecureDownloadService sdownloadService 
					= 
					downloadHelper.getSecureDownloadService(
						DmpModeDidlObjectListActivity.this
					);

				if(sdownloadService != null){
					BrowseItem item = (BrowseItem)listItem;
					if(
						 downloadHelper.isSelectableResource(
						 	DmpModeDidlObjectListActivity.this,
						 	item,
						 	remoteDeviceConnected
						)
					){//保護対象

						pendingItem = item;
						try{
							// A RemoteException from isActivated falls through to the picker, as
							// if the service were already activated.
							if(!sdownloadService.isActivated()) {//アクティべーションへ
								startActivation(
									sdownloadService.getPrivateDataHomePath(), 
									null, 
									new WithDiximServiceActivity.ActivityResultCallback(){
										@Override
										public void onResult(Context context, int result) {
											if(result == Activity.RESULT_OK) {
												Log.i("dmpmode","ActivationSUcess");
												reopenUploadResSelector(pendingItem);
											}
										}
									}
								);
								return;
							}
						}catch(RemoteException e) {
							e.printStackTrace();
						}
						Log.i("dmpmode","no Activation");
						reopenUploadResSelector(item);
						return;
					}
				}

				if(service != null){
					BrowseItem item = (BrowseItem)listItem;
					if(downloadHelper.isDownloadable(DmpModeDidlObjectListActivity.this,item)){
						BaseResSelector selector = new ResSelectorFactory().createSelector(
							1,
							item.getResInfos()
						);
						ResInfo info = selector.getResource(0);
						try{
							service.addItem( 
								downloadHelper.toDidlObjectInfo(item,info)	
							);						
						}catch(RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			// Never offered for the local server. It is offered when either a plain download or
			// protected resource selection applies.
			@Override
			public boolean isApplicable(ListItem listItem) {
				if(isLocalDms()) return false;
				if(downloadHelper.isDownloadable(DmpModeDidlObjectListActivity.this,(BrowseItem)listItem)){
					return true;
				}
				if(
					downloadHelper.isSelectableResource(
						DmpModeDidlObjectListActivity.this,
						(BrowseItem)listItem,
						remoteDeviceConnected
					)
				){
					return true;
				}
				return false;
			}
		};
		getContextMenu().add(download);


		
		ContentGuidanceItem detail = new ContentGuidanceItem(){
			@Override
			public int getViewType(boolean isMultiColumn) {
				return  isMultiColumn ? 
					com.belrobex.dixim.android.dmp.AppResources.drawable.ic_detail_multi :
					com.belrobex.dixim.android.dmp.AppResources.drawable.ic_detail;
			}

			@Override
			public int getLabelResId() {
				return com.belrobex.dixim.android.dmp.AppResources.string.menu_detail;
			}
			@Override
			public float getPriority() { 	return 315; }

			@Override
			public void onSelected(final ListItem listItem) {
				openDetailInfo(listItem);
			}
			
			// Details are offered only for non-container items whose MIME type equals
			// application/x-dtcp1 or contains application/x-dixim-encrypted.
			@Override
			public boolean isApplicable(ListItem listItem) {
				BrowseItem item = (BrowseItem)listItem;
				if(item == null) return false;
				if(item.isContainer()) return false;
				String mime = item.getMimeType();
				if(mime == null) return false;
				return 	mime.equals("application/x-dtcp1") ||
					mime.contains("application/x-dixim-encrypted") ||
					false;
			}
		};
		getContextMenu().add(detail);

		
	}

	/**
	 * Continues the given intent through the data-usage check with request code 0.
	 */
	@Override
	protected void onWifiStatusChecked( 
		Intent intent
	){
		startActivityWithDataUsageCheck(
			intent,
			0
		);
	}

	/**
	 * Order matters: the DTCP-on-Wi-Fi-display warning is checked before the encrypted resource
	 * selector, and the intent is built only when neither takes over. A true result from
	 * checkWifiDirectConnection also stops the launch here.
	 */
	protected void startPlayback(
		final BrowseItem item,
		final FeatureCheck check
	){
		if(handleDtcpPlayback(item, check)) return;
		if(handleEncryptedPlayback(item, check)) return;
		final Intent intent = createDmrIntent(
			getSelectedDevice().getUdn(),
			item,
			getListCount(),
			0,
			check,
			null
		);
		if(intent == null) return;
		if(checkWifiDirectConnection(intent,getSelectedDevice().getUdn()))	return;
		startActivityWithDataUsageCheck(intent, 0);
	}

	/**
	 * An intent flagged isRemoteDeviceConnected shows a data-usage dialog unless the play warning
	 * is hidden, and its positive button launches the intent. Other intents launch at once. Both
	 * go through startActivityForIntent, so request code 0 lets a RESULT_SWITCH reach
	 * onActivityResult.
	 */
	protected void startActivityWithDataUsageCheck(Intent intent, final int requestCode) {
		if(
			intent.getBooleanExtra(
				"isRemoteDeviceConnected", 
				false
			) &&
			!DataUsageDialog.isPlayWarningHidden(this)
		) {
			DataUsageDialog dialog = new DataUsageDialog();
			dialog.settingName = "DoNotShowDataUsageMsgDialogPlay";
			dialog.mPositive = getString(AppResources.string.data_usage_positive);
			dialog.mPositiveEvent = new Runnable() {
				@Override
				public void run() {
					startActivityForIntent(intent,requestCode);
				}
			};
			dialog.show(getSupportFragmentManager());		
		}else {
			startActivityForIntent(intent,requestCode);
		}
	}
	
	/**
	 * While a selection is pending nothing passes, and non-BrowseItems never pass; otherwise
	 * containers always pass. With the local player, a complete item with a resource URL passes
	 * only if it is audio, video or image. With a renderer, an item passes when no last renderer
	 * is saved, or when that renderer supports its DIDL object. For example, in renderer mode with
	 * no saved renderer, every BrowseItem passes.
	 */
	@Override
	public boolean accept(ListItem item) {

		if(selectionPending) return false;

		if(item == null) return false;
		if(!(item instanceof BrowseItem)) return false;
		BrowseItem dmpItem = (BrowseItem)item;
	
		if(dmpItem.isContainer()) return true;

		if(SettingsActivity.isLocalPlayer(this)){
			if(dmpItem.isIncomplete()) return false;
			dmpItem.resetSummary();
			if(!hasResourceUrl(dmpItem)) return false;
			return dmpItem.isAudioItem() || dmpItem.isVideoItem() || dmpItem.isImageItem();
		}else {
			String dmr = SettingsActivity.getLastDmr(this);
			if(dmr == null) return true;
			return 
				DmpHelper.isSupported(dmr, dmpItem.getDidlXml(), dmpItem.getObjectIndexInXml());
		}
		
	}

}
