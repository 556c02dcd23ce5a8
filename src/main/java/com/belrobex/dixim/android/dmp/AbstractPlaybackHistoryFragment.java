/*
 * Lists playback-history entries supplied by a subclass, fetches each entry's metadata from its
 * media server and offers per-entry actions through a menu of prioritised entries. Loading builds
 * one BrowseResponseHandler per entry. Each handler sends a metadata browse, attaches the returned
 * DIDL data to its entry under the mItems lock and posts a list refresh through the main handler;
 * failed browses join a retry queue that is drained one request at a time once nothing is pending.
 * Taps and menu actions go through accept, then a Wi-Fi display warning for DTCP items, then a
 * resource selector for protected types, and finally a playback intent started locally or on a
 * renderer. An upload service bound in onActivityCreated and unbound in onDestroy receives upload
 * jobs, either directly or after a server is chosen in a separate activity whose result returns
 * through onActivityResult.
 */
package com.belrobex.dixim.android.dmp;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrobex.dixim.android.definitions.ResultCode;
import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.dmp.customize.DmpIntentActions;
import com.belrobex.dixim.android.dmp.customize.ResInfoItemAdapter;
import com.belrobex.dixim.android.dmp.customize.VersionCheck;
import com.belrobex.dixim.android.dmp.resselector.FileResSelector;
import com.belrobex.dixim.android.dmp.resselector.HttpGetResSelector;
import com.belrobex.dixim.android.dmp.resselector.ResSelectorFactory;
import com.belrobex.dixim.android.dms.IDmsService;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessGatewayService;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.BrowseResponseEvent;
import com.belrobex.dixim.android.util.BrowseResponseListener;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlObjectInfoIntent;
import com.belrobex.dixim.android.util.ErrorType;
import com.belrobex.dixim.android.util.ListItem;
import com.belrobex.dixim.android.util.MessageDialogFragment;
import com.belrobex.dixim.android.util.PlayListInfo;
import com.belrobex.dixim.android.util.ResInfo;
import com.belrobex.dixim.android.util.SafetyRunnable;
import com.belrobex.dixim.android.util.customize.CustomResInfoListHighComparator;
import com.belrobex.dixim.android.util.customize.MultiResSelectorDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base list fragment for playback history items: browses the metadata of each item
 * and offers play, resume, DMR, upload, download and detail actions.
 */
public abstract class AbstractPlaybackHistoryFragment extends BrowseFragment {
    /**
     * Extra key under which an entry is sent to the upload-server list and comes back in its
     * result; onActivityResult reads the entry back with this key.
     */
    private static final String EXTRA_PLAYBACK_HISTORY_ITEM = "playbackhistorydidlitem";
    /**
     * Request code that marks upload-server results in onActivityResult; playback activities are
     * started with request code 0 instead.
     */
    private static final int UPLOAD_DMS_REQUEST_CODE = 1104;
    /**
     * Handlers whose browse is in flight. Both queues are synchronized lists because
     * onBrowseResponse changes them and hands its UI work to the main handler. Retries start only
     * once this list is empty.
     */
    private final List<BrowseResponseHandler> mPendingRequests = Collections.synchronizedList(new ArrayList<BrowseResponseHandler>());
    /**
     * Failed handlers waiting for another attempt, taken first-in first-out by retryNextBrowse.
     */
    private final List<BrowseResponseHandler> mRetryRequests = Collections.synchronizedList(new ArrayList<BrowseResponseHandler>());
    /**
     * Same list instance handed to setItems; browse handlers write into its entries while holding
     * its lock, and onDestroy clears it under the same lock.
     */
    private List<DmpListItem> mItems;
    private DmpStateReceiver mDmpReceiver = new DmpStateReceiver();
    /**
     * Guards loadItems against reloading; cleared by reloadItems, onPause and onActivityCreated,
     * and set only after browse requests have been issued.
     */
    private boolean mDataLoaded;
    private IUploadService mUploadService = null;
    /**
     * Set from bindService's return value and again on connection; onDestroy unbinds only while it
     * is true.
     */
    private boolean mUploadServiceBound = false;
    /**
     * The upload binder arrives asynchronously; until onServiceConnected runs, mUploadService is
     * null and the upload action returns without effect.
     */
    private ServiceConnection mUploadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mUploadService = IUploadService.Stub.asInterface(service);
            mUploadServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mUploadServiceBound is left true here, so onDestroy still unbinds after a
            // disconnect.
            mUploadService = null;
        }
    };

    /**
     * Follows one list entry through its metadata browse. index is the entry's position in mItems
     * at load time and becomes the index stored in its DidlObjectInfo; retryCount counts failed
     * responses.
     */
    private class BrowseResponseHandler implements BrowseResponseListener {
        private DmpListItem item;
        private int index;
        private int retryCount = 0;

        public BrowseResponseHandler(DmpListItem item, int index) {
            this.item = item;
            this.index = index;
        }

        @Override
        public void onBrowseResponse(BrowseResponseEvent event) {
            // Removes itself first so the emptiness checks below see only the other in-flight
            // requests.
            mPendingRequests.remove(this);
            if (event.getErrorType() != ErrorType.NONE) {
                // failed requests are retried up to five times
                retryCount++;
                // retryCount counts failures, so a handler is requeued after failures one to four
                // and dropped after the fifth, which means it is sent at most five times. Retries
                // wait until every pending request has answered.
                if (retryCount < 5) mRetryRequests.add(this);
                if (mPendingRequests.isEmpty()) retryNextBrowse();
            } else {
                // The browse asks for a single object, so both the summary and the DidlObjectInfo
                // read the object at index 0 of the returned XML.
                Map<String, String> summary = DmpHelper.getContentSummary(event.getXml(), 0);
                String udn = event.getRequestedInfo().getUdn();
                boolean isEncrypted = DmpHelper.hasVendorCapability(udn);
                boolean isUpnpAv = DmpHelper.hasModelPrefixC01AS(udn);
                DidlObjectInfo didlObjectInfo = new DidlObjectInfo(udn, event.getXml(), 0, index, summary, isEncrypted, isUpnpAv);
                // The entry is updated under the list lock that onDestroy also uses when clearing;
                // the refresh then runs through the main handler.
                synchronized (mItems) {
                    item.setDidlObjectInfo(didlObjectInfo);
                    item.setBrowseEvent(event);
                }
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshItems();
                    }
                });
                // A success also drains the retry queue, so queued failures are resent as soon as
                // the last pending request answers.
                if (mPendingRequests.isEmpty()) retryNextBrowse();
            }
        }
    }

    /**
     * Browse an item.
     * Only send out the request if the server is known to be registered.
     *
     * @param handler the handler
     * @return true if browse request is sent out
     */
    private boolean browseItem(BrowseResponseHandler handler) {
        boolean sent = false;
        // A server without a friendly name is treated as unregistered; the handler is then neither
        // pending nor requeued, so its entry keeps no metadata until the next reload.
        if (DmpHelper.hasFriendlyName(handler.item.getServerUdn())) {
            // Added before sending so that the response can remove it; the "*" filter asks the
            // server for all properties.
            mPendingRequests.add(handler);
            BrowseRequestInfo requestInfo = new BrowseRequestInfo(handler.item.getServerUdn(), handler.item.getObjectId(), "*");
            DmpHelper.browseMetadata(requestInfo, handler, DmpHelper2.getPlayListHeaders(handler.item.getServerUdn()));
            sent = true;
        }
        return sent;
    }

    /**
     * Any device added or removed rebuilds the list and browses every entry again against the
     * current set of servers.
     */
    private class DmpStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DmpService.ACTION_DEVICE_ADDED) || intent.getAction().equals(DmpService.ACTION_DEVICE_REMOVED)) {
                reloadItems();
            }
        }
    }

    /**
     * Builds the renderer playback intent. The start position comes from DmpHelper2.getPlayCount
     * only for video items when drmCheck is enabled; otherwise it stays 0. The playlist is built
     * from the item's current position in getItems(), and the current DMR is set again before the
     * intent is returned.
     */
    private Intent createDmrPlayIntent(DmpListItem item, FeatureCheck drmCheck) {
        DidlObjectInfo didlObjectInfo = DmpHelper.enrichDidlObjectInfo(item.getDidlObjectInfo());
        int lastPlaybackPosition = 0;
        if (didlObjectInfo.isVideoItem() && drmCheck != null && drmCheck.isEnabled(getActivity())) {
            ContentResolver contentResolver = getResolver();
            lastPlaybackPosition = DmpHelper2.getPlayCount(contentResolver, didlObjectInfo);
        }

        PlaybackIntentBuilder playbackIntentBuilder = new PlaybackIntentBuilder(getActivity(), false);
        PlayListInfo playListInfo = getPlaylistInfo(getItems().indexOf(item));
        Intent intent = playbackIntentBuilder.createIntent(playListInfo, didlObjectInfo, lastPlaybackPosition, getLocalDmsUdn());
        DmpHelper.setDmr(DmpHelper.getDmr());
        return intent;
    }

    /**
     * Casts without checking, so the fragment must be hosted by PlaybackHistoryTabHostActivity;
     * any other host throws ClassCastException wherever this is used.
     */
    private PlaybackHistoryTabHostActivity getTabHostActivity() {
        return (PlaybackHistoryTabHostActivity) getActivity();
    }

    /**
     * Builds the local playback intent. The DMR is unset first so playback is not routed to a
     * renderer. selectedResInfo is null except when the resource selector dialog supplies the
     * user's choice, which sortResources then uses.
     */
    private Intent createPlaybackIntent(DmpListItem item, FeatureCheck drmCheck, ResInfo selectedResInfo) {
        DmpHelper.unsetDmr();
        item.sortResources(getActivity(), selectedResInfo);
        DidlObjectInfo didlObjectInfo = item.getDidlObjectInfo();
        int lastPlaybackPosition = 0;
        if (didlObjectInfo.isVideoItem()) {
            // Only for protected item types: after sorting, if the DidlObjectInfo's own MIME type
            // contains the encrypted download type, its loopback address is changed before the
            // intent is built.
            if (item.getMimeType().contains("application/x-dtcp1") || item.getMimeType().contains("application/x-dixim-encrypted-dl-data")) {
                if (didlObjectInfo.getMimeType().contains("application/x-dixim-encrypted-dl-data")) didlObjectInfo.changeLoopBackIP();
            }
            // drmCheck decides whether the stored position is used. The play entry passes
            // NeverEnabledCheck, the resume entry passes AlwaysEnabledCheck, and a list tap passes
            // SettingsFeatureCheck.
            if (drmCheck != null && drmCheck.isEnabled(getActivity())) {
                ContentResolver contentResolver = getResolver();
                lastPlaybackPosition = DmpHelper2.getPlayCount(contentResolver, didlObjectInfo);
            }
            // Before video playback, ACTION_PAUSE is broadcast within the app as a non-exported
            // broadcast.
            Intent pause = new Intent(DmpIntentActions.ACTION_PAUSE);
            BroadcastIntentUtil.sendBroadcastNotExported(getActivity(), pause);
        }
        PlaybackIntentFactory playbackIntentFactory = new PlaybackIntentFactory(getActivity(), didlObjectInfo.getUdn(), false);
        PlayListInfo playListInfo = getPlaylistInfo(getItems().indexOf(item));
        Intent intent = playbackIntentFactory.createIntent(playListInfo, didlObjectInfo, lastPlaybackPosition, getLocalDmsUdn());
        // startPlayback reads this extra to decide whether the data-usage dialog must be shown
        // first.
        intent.putExtra("isRemoteDeviceConnected", isRemoteConnected(item));
        return intent;
    }

    @Override
    protected boolean isViewModeSaved() {
        return false;
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    @Override
    protected int getBackgroundResId() {
        return R.drawable.K3;
    }

    @Override
    protected FrameLayout getFrameContainer() {
        // Both containers are looked up in the activity, not the fragment, so the host layout must
        // provide the tab host and R.id.l.
        return (FrameLayout) getActivity().findViewById(android.R.id.tabhost);
    }

    @Override
    protected View getContainerView() {
        return getActivity().findViewById(R.id.l);
    }

    /**
     * Called on every load; each reload replaces mItems with whatever the subclass returns.
     */
    protected abstract List<DmpListItem> loadPlaybackItems();

    /**
     * Receives the entry's index in getItems(). Callers pass indexOf(item), which is -1 when the
     * item is no longer in the list.
     */
    protected abstract PlayListInfo getPlaylistInfo(int index);

    /**
     * Returns null when the activity has no DMS service yet or the remote call fails;
     * isLocalDevice then treats every entry as non-local.
     */
    private String getLocalDmsUdn() {
        IDmsService dmsService = ((WithDiximServiceActivity) getActivity()).getDmsService();
        String result = null;
        if (dmsService != null) {
            try {
                result = dmsService.getUdn();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Download condition: metadata present, item not served by the local DMS, and a resource list
     * that HttpGetResSelector accepts.
     */
    private boolean canPlayItem(DmpListItem item) {
        if (item.getDidlObjectInfo() == null) return false;
        else if (isLocalDevice(item)) return false;
        else if (!HttpGetResSelector.isValidSelection(item.getResInfoList())) return false;
        else return true;
    }

    /**
     * Asks the gateway service whether the item's server is reached remotely; a null item, a
     * missing service or a RemoteException all yield false.
     */
    private boolean isRemoteConnected(DmpListItem item) {
        PlaybackHistoryTabHostActivity activity = getTabHostActivity();
        try {
            IRemoteAccessGatewayService remoteAccessGatewayService = activity.getRemoteAccessGatewayService();
            if (item != null && remoteAccessGatewayService != null) return remoteAccessGatewayService.isConnected(item.getServerUdn());
        } catch (RemoteException e) {
        }
        return false;
    }

    /**
     * Clears the guard so that loadItems rebuilds the list and browses every entry again.
     */
    void reloadItems() {
        mDataLoaded = false;
        loadItems();
    }

    public void loadItems() {
        // When the DMP service is missing, the guard stays false and no browses are sent, so the
        // next call loads again.
        if (mDataLoaded) return;
        mItems = loadPlaybackItems();
        setItems(mItems);
        if (getTabHostActivity().getDmpService() == null) return;
        // One handler per entry, carrying its list position; browseItem silently skips entries
        // whose server is not registered.
        for (int i = 0; i < mItems.size(); i++) {
            BrowseResponseHandler handler = new BrowseResponseHandler(mItems.get(i), i);
            browseItem(handler);
        }
        mDataLoaded = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binds through the application context, which onDestroy also uses to unbind.
        mUploadServiceBound = getAppContext().bindService(new Intent(IUploadService.class.getName()).setClass(getAppContext(), UploadService.class), mUploadServiceConnection, Context.BIND_AUTO_CREATE);
        findView(R.id.f).setVisibility(View.GONE);
        mDataLoaded = false;
        // Entries are shown here without browsing; their metadata arrives once loadItems runs with
        // a DMP service available.
        mItems = loadPlaybackItems();
        setItems(mItems);
        if (getItems().isEmpty()) showEmptyState();
        BroadcastIntentUtil.registerReceiverNotExported(getActivity(), mDmpReceiver, new IntentFilter(DmpService.ACTION_DEVICE_ADDED));
        BroadcastIntentUtil.registerReceiverNotExported(getActivity(), mDmpReceiver, new IntentFilter(DmpService.ACTION_DEVICE_REMOVED));
        ContentGuidanceItem item;
        // The menu is rebuilt from scratch. Entries declare priorities from 0 to 315 in steps of
        // 45.
        getItemMenuHelper().clear();
        item = new ContentGuidanceItem() {
            @Override
            public int getViewType(boolean isSelected) {
                return isSelected ? R.drawable.L0 : R.drawable.i1;
            }

            @Override
            public float getPriority() {
                return 0f;
            }

            @Override
            public boolean isApplicable(ListItem listItem) {
                DmpListItem item = (DmpListItem) listItem;
                if (item.getDidlObjectInfo() == null) return false;
                else return item.hasResourceUrl();
            }

            @Override
            public void onSelected(ListItem listItem) {
                final DmpListItem item = (DmpListItem) listItem;
                // Plain play: accept decides playability. When the local player is not selected,
                // the DMR is unset and the metadata enriched first. NeverEnabledCheck goes to the
                // DTCP warning, the resource selector and the intent alike.
                if (!accept(item)) return;
                if (!SettingsActivity.isLocalPlayer(getActivity())) {
                    DmpHelper.unsetDmr();
                    DmpHelper.enrichDidlObjectInfo(item.getDidlObjectInfo());
                }
                if (handleDtcpPlayback(item, new NeverEnabledCheck())) return;
                else if (handleProtectedResource(item, new NeverEnabledCheck())) return;
                else startPlayback(createPlaybackIntent(item, new NeverEnabledCheck(), null));
            }

            @Override
            public int getLabelResId() {
                return R.string.h3;
            }
        };
        getItemMenuHelper().add(item);
        item = new ContentGuidanceItem() {
            @Override
            public int getViewType(boolean isSelected) {
                return isSelected ? R.drawable.O0 : R.drawable.s1;
            }

            @Override
            public float getPriority() {
                return 45;
            }

            @Override
            public boolean isApplicable(ListItem listItem) {
                // Resume applies only to video items that have a resource URL and a stored value
                // above 0 from DmpHelper2.getPlayCount; for example, a stored 0 hides the entry.
                DmpListItem item = (DmpListItem) listItem;
                if (item == null) return false;
                else if (item.getDidlObjectInfo() == null) return false;
                else if (item.getDidlObjectInfo().isVideoItem()) {
                    ContentResolver contentResolver = getResolver();
                    int lastPlaybackPosition = DmpHelper2.getPlayCount(contentResolver, item.getDidlObjectInfo());
                    if (lastPlaybackPosition <= 0) return false;
                    else return item.hasResourceUrl();
                } else return false;
            }

            @Override
            public void onSelected(ListItem listItem) {
                DmpListItem item = (DmpListItem) listItem;
                // The applicability tests run again, so a stored value that has dropped to 0 ends
                // the action. Both branches pass AlwaysEnabledCheck; the non-local branch also
                // unsets the DMR and enriches the metadata first.
                if (item == null) return;
                else if (!accept(item)) return;
                else if (!item.getDidlObjectInfo().isVideoItem()) return;
                else {
                    ContentResolver contentResolver = getResolver();
                    int lastPlaybackPosition = DmpHelper2.getPlayCount(contentResolver, item.getDidlObjectInfo());
                    if (lastPlaybackPosition <= 0) return;
                    else if (SettingsActivity.isLocalPlayer(getActivity())) {
                        if (handleDtcpPlayback(item, new AlwaysEnabledCheck())) return;
                        else if (handleProtectedResource(item, new AlwaysEnabledCheck())) return;
                        else startPlayback(createPlaybackIntent(item, new AlwaysEnabledCheck(), null));
                    } else {
                        DmpHelper.unsetDmr();
                        DmpHelper.enrichDidlObjectInfo(item.getDidlObjectInfo());
                        if (handleDtcpPlayback(item, new AlwaysEnabledCheck())) return;
                        else if (handleProtectedResource(item, new AlwaysEnabledCheck())) return;
                        else startPlayback(createPlaybackIntent(item, new AlwaysEnabledCheck(),  null));
                    }
                }
            }

            @Override
            public int getLabelResId() {
                return R.string.k3;
            }
        };
        getItemMenuHelper().add(item);
        item = new ContentGuidanceItem() {
            @Override
            public int getViewType(boolean isSelected) {
                return isSelected ? R.drawable.M0 : R.drawable.m1;
            }

            @Override
            public float getPriority() {
                return 90;
            }

            @Override
            public boolean isApplicable(ListItem listItem) {
                DmpListItem item = (DmpListItem) listItem;
                // Renderer play is hidden for entries reached through the remote gateway.
                if (isRemoteConnected(item)) return false;
                else if (item.getDidlObjectInfo() == null) return false;
                else return true;
            }

            @Override
            public void onSelected(ListItem listItem) {
                DmpListItem item = (DmpListItem) listItem;
                if (item.getDidlObjectInfo() == null) return;
                // The last renderer is reused directly unless the target setting is "selecteach",
                // no last renderer exists, or DmpHelper.setDmr rejects it. In those cases, and
                // when the intent comes back null, the renderer list opens instead.
                String selectedDmr = SettingsActivity.getTargetSelectOrDefault(getActivity());
                String previousDmr = SettingsActivity.getLastDmr(getActivity());
                FeatureCheck drmCheck = new NeverEnabledCheck();
                if (!selectedDmr.equals("selecteach") && previousDmr != null && DmpHelper.setDmr(previousDmr)) {
                    Intent intent = createDmrPlayIntent(item, drmCheck);
                    if (intent != null) {
                        startActivity(intent);
                        return;
                    }
                }
                openDmrList(item, drmCheck);
            }

            @Override
            public int getLabelResId() {
                return R.string.i3;
            }
        };
        getItemMenuHelper().add(item);
        item = new ContentGuidanceItem() {
            @Override
            public int getViewType(boolean isSelected) {
                return isSelected ? R.drawable.N0 : R.drawable.p1;
            }

            @Override
            public float getPriority() {
                return 135;
            }

            @Override
            public boolean isApplicable(ListItem listItem) {
                // Renderer resume applies to video only, with a stored position above 0, and not
                // over the remote gateway.
                DmpListItem item = (DmpListItem) listItem;
                if (item == null) return false;
                else if (item.getDidlObjectInfo() == null) return false;
                else if (item.getDidlObjectInfo().isVideoItem()) {
                    ContentResolver contentResolver = getResolver();
                    int lastPlaybackPosition = DmpHelper2.getPlayCount(contentResolver, item.getDidlObjectInfo());
                    if (lastPlaybackPosition <= 0) return false;
                    else return !isRemoteConnected(item);
                } else return false;
            }

            @Override
            public void onSelected(ListItem listItem) {
                DmpListItem item = (DmpListItem) listItem;
                if (item == null) return;
                else if (item.getDidlObjectInfo() == null) return;
                else if (item.getDidlObjectInfo().isVideoItem()) {
                    ContentResolver contentResolver = getResolver();
                    int lastPlaybackPosition = DmpHelper2.getPlayCount(contentResolver, item.getDidlObjectInfo());
                    if (lastPlaybackPosition <= 0) return;
                    else {
                        // Same renderer choice as the play-on-renderer entry, except that
                        // AlwaysEnabledCheck is passed on to the intent or to the list.
                        String selectedDmr = SettingsActivity.getTargetSelectOrDefault(getActivity());
                        String previousDmr = SettingsActivity.getLastDmr(getActivity());
                        FeatureCheck drmCheck = new AlwaysEnabledCheck();
                        if (!selectedDmr.equals("selecteach") && previousDmr != null && DmpHelper.setDmr(previousDmr)) {
                            Intent intent = createDmrPlayIntent(item, drmCheck);
                            if (intent != null) {
                                startActivity(intent);
                                return;
                            }
                        }
                        openDmrList(item, drmCheck);
                    }
                }
            }

            @Override
            public int getLabelResId() {
                return R.string.j3;
            }
        };
        getItemMenuHelper().add(item);
        item = new ContentGuidanceItem() {
            // Uploadable means a file resource exists and the item is not reached over the remote
            // gateway.
            private boolean isLocalUploadableContent(ListItem listItem) {
                DmpListItem item = (DmpListItem) listItem;
                if (item == null) return false;
                else if (!FileResSelector.hasFileResource(item.getResInfoList())) return false;
                else if (isRemoteConnected(item)) return false;
                else return true;
            }

            @Override
            public int getViewType(boolean isSelected) {
                return isSelected ? R.drawable.P0 : R.drawable.v1;
            }

            @Override
            public float getPriority() {
                return 180;
            }

            @Override
            public boolean isApplicable(ListItem listItem) {
                DmpListItem item = (DmpListItem) listItem;
                // Upload applies only to items served by the local DMS.
                return isLocalDevice(item) && isLocalUploadableContent(listItem);
            }

            @Override
            public void onSelected(ListItem listItem) {
                DmpListItem item = (DmpListItem) listItem;
                // Nothing happens until the upload service has connected.
                if (mUploadService == null) return;
                else if (!isApplicable(item)) return;
                else if (isLocalDevice(item)) {
                    // The local server must advertise the DLNA upload capability that matches the
                    // item's class; items of any other class skip the capability check.
                    if (isVideoItem(item)) {
                        if (!DmpHelper.hasDlnaCap(item.getServerUdn(), "av-upload")) return;
                    } else if (isAudioItem(item)) {
                        if (!DmpHelper.hasDlnaCap(item.getServerUdn(), "audio-upload")) return;
                    } else if (isImageItem(item)) {
                        if (!DmpHelper.hasDlnaCap(item.getServerUdn(), "image-upload")) return;
                    }
                    // UDN of the upload target, read from the provider under the name UPLOAD_DMS.
                    String uploadDms = DmpProviderHelper.getUdnByName(getResolver(), "UPLOAD_DMS");
                    // When shouldConnectDevice returns false, the user picks a server in
                    // UploadDmsListActivity, which receives the item and the local DMS UDN and
                    // reports its choice to onActivityResult under UPLOAD_DMS_REQUEST_CODE.
                    // Otherwise the job is queued at once.
                    if (!getTabHostActivity().shouldConnectDevice(uploadDms)) {
                        startActivityForResult(new Intent(Intent.ACTION_VIEW).setClass(getAppContext(), UploadDmsListActivity.class).putExtra(EXTRA_PLAYBACK_HISTORY_ITEM, item).putExtra("LOCALDMS", getLocalDmsUdn()), UPLOAD_DMS_REQUEST_CODE);
                    } else {
                        // Selector type 2 orders the resources; entry 0 supplies the URL, MIME
                        // type, additional info and size for the upload job. onActivityResult
                        // repeats the same selection.
                        ResInfo resInfo = new ResSelectorFactory().createSelector(2, item.getResInfoList()).getResource(0);
                        try {
                            mUploadService.addItem(new DidlItemInfo(uploadDms, item.getDidlObjectInfo(), resInfo.getResourceUrl(), resInfo.getResourceMimetype(), resInfo.getAdditionalInfo(), resInfo.getSize()));
                        } catch (RemoteException re) {
                            re.printStackTrace();
                        }
                    }
                }
            }

            // UPnP class prefix test; an item with a null class counts as none of the three kinds.
            public boolean isVideoItem(DmpListItem item) {
                if (item.getUpnpClass() == null) return false;
                else return item.getUpnpClass().startsWith("object.item.videoItem");
            }

            public boolean isAudioItem(DmpListItem item) {
                if (item.getUpnpClass() == null) return false;
                else return item.getUpnpClass().startsWith("object.item.audioItem");
            }

            public boolean isImageItem(DmpListItem item) {
                if (item.getUpnpClass() == null) return false;
                else return item.getUpnpClass().startsWith("object.item.imageItem");
            }

            @Override
            public int getLabelResId() {
                return R.string.l3;
            }
        };
        getItemMenuHelper().add(item);
        item = new ContentGuidanceItem() {
            @Override
            public int getViewType(boolean isSelected) {
                return isSelected ? R.drawable.I0 : R.drawable.Z0;
            }

            @Override
            public float getPriority() {
                return 225;
            }

            @Override
            public boolean isApplicable(ListItem listItem) {
                return false;
            }

            @Override
            public void onSelected(ListItem listItem) {
            }

            @Override
            public int getLabelResId() {
                return R.string.e3;
            }
        };
        getItemMenuHelper().add(item);
        item = new ContentGuidanceItem() {
            @Override
            public int getViewType(boolean isSelected) {
                return isSelected ? R.drawable.J0 : R.drawable.c1;
            }

            @Override
            public float getPriority() {
                return 270;
            }

            @Override
            public int getLabelResId() {
                return R.string.f3;
            }

            @Override
            public boolean isApplicable(ListItem listItem) {
                // Download shares canPlayItem's test, so only items not served by the local DMS
                // and with a valid HTTP GET resource qualify.
                return canPlayItem((DmpListItem) listItem);
            }

            @Override
            public void onSelected(ListItem listItem) {
                DmpListItem item = (DmpListItem) listItem;
                if (!canPlayItem(item)) return;
                PlaybackHistoryTabHostActivity activity = getTabHostActivity();
                // The host activity holds the download queue.
                activity.enqueueDownload(item);
            }
        };
        getItemMenuHelper().add(item);
        item = new ContentGuidanceItem() {
            @Override
            public int getViewType(boolean isSelected) {
                return isSelected ? R.drawable.K0 : R.drawable.f1;
            }

            @Override
            public float getPriority() {
                return 315;
            }

            @Override
            public boolean isApplicable(ListItem listItem) {
                // Detail applies to non-container items whose MIME type equals one of the two
                // protected types exactly.
                DmpListItem item = (DmpListItem) listItem;
                if (item == null) return false;
                else if (item.getDidlObjectInfo() == null) return false;
                else if (item.getDidlObjectInfo().isContainer()) return false;
                else {
                    String mimeType = item.getMimeType();
                    if (mimeType == null) return false;
                    else return mimeType.equals("application/x-dtcp1") || mimeType.equals("application/x-dixim-encrypted-dl-data");
                }
            }

            @Override
            public void onSelected(ListItem listItem) {
                showDetail(listItem);
            }

            @Override
            public int getLabelResId() {
                return R.string.g3;
            }
        };
        getItemMenuHelper().add(item);
    }

    /**
     * False when either UDN is unknown, so with no DMS service every item counts as non-local.
     */
    protected boolean isLocalDevice(DmpListItem item) {
        if (item.getServerUdn() == null) return false;
        String localDmsUdn = getLocalDmsUdn();
        if (localDmsUdn == null) return false;
        else return localDmsUdn.equals(item.getServerUdn());
    }

    /**
     * Sends queued retries one at a time. Handlers whose server is no longer registered are
     * discarded, and the loop stops at the first one sent; that one's response calls back here to
     * continue the queue.
     */
    private void retryNextBrowse() {
        while (!mRetryRequests.isEmpty()) {
            BrowseResponseHandler handler = mRetryRequests.remove(0);
            if (browseItem(handler)) return;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes the next loadItems call reload and browse again.
        mDataLoaded = false;
    }

    @Override
    public void onDestroy() {
        // The pending and retry queues and the entries are emptied; the entries are cleared under
        // the same lock the browse handlers use.
        unregisterReceiver2(mDmpReceiver);
        mRetryRequests.clear();
        mPendingRequests.clear();
        synchronized (mItems) {
            mItems.clear();
        }
        // Unbinds only if the bind request succeeded. The connection field is then nulled.
        if (mUploadServiceBound) {
            getAppContext().unbindService(mUploadServiceConnection);
            mUploadServiceBound = false;
        }
        mUploadServiceConnection = null;
        super.onDestroy();
    }


    /**
     * Opens DetailInfoActivity with the item's metadata inside a DidlObjectInfoIntent. The
     * metadata must not be null, which the detail entry's isApplicable ensures.
     */
    void showDetail(ListItem listItem) {
        DmpListItem item = (DmpListItem) listItem;
        DidlObjectInfo didlObjectInfo = item.getDidlObjectInfo();
        Intent intent = new DidlObjectInfoIntent(Intent.ACTION_VIEW, didlObjectInfo.getUdn(), 1, "", didlObjectInfo);
        intent.setClassName(getActivity().getPackageName(), DetailInfoActivity.class.getName());
        startActivity(intent);
    }

    @Override
    protected void onContentReady() {
    }

    @Override
    protected void onItemClicked(AdapterView<?> parent, View v, int position, long id) {
        // Taps on items that accept rejects are ignored. Local playback passes
        // SettingsFeatureCheck through the DTCP warning, the resource selector and the intent.
        DmpListItem item = (DmpListItem) getItems().get(position);
        if (!accept(item)) return;
        else if (SettingsActivity.isLocalPlayer(getActivity())) {
            if (handleDtcpPlayback(item, new SettingsFeatureCheck())) return;
            else if (handleProtectedResource(item, new SettingsFeatureCheck())) return;
            else startPlayback(createPlaybackIntent(item, new SettingsFeatureCheck(), null));
        } else {
            // The renderer path uses the DMR currently set in DmpHelper, unlike the menu entries,
            // which use the last DMR from settings. "selecteach" or no current DMR opens the
            // renderer list.
            String previousDmr = DmpHelper.getDmr();
            String selectedDmr = SettingsActivity.getTargetSelectOrDefault(getActivity());
            FeatureCheck drmCheck = new SettingsFeatureCheck();
            if (selectedDmr.equals("selecteach") || previousDmr == null) openDmrList(item, drmCheck);
            else {
                DmpHelper.setDmr(previousDmr);
                Intent intent = createDmrPlayIntent(item, drmCheck);
                if (intent == null) return;
                startActivity(intent);
            }
        }
    }

    @Override
    protected boolean isItemSelectable(ListItem listItem) {
        DmpListItem item = (DmpListItem) listItem;
        // A row stays unselectable until its browse has attached metadata.
        return item.getDidlObjectInfo() != null;
    }

    @Override
    public boolean accept(ListItem listItem) {
        DmpListItem item = (DmpListItem) listItem;
        // Local playback needs a resource URL. For a renderer, any item is accepted while none is
        // chosen; otherwise DmpHelper.isSupported checks the item's DIDL XML at its stored index
        // against the current DMR.
        if (item.getDidlObjectInfo() == null) return false;
        else if (SettingsActivity.isLocalPlayer(getActivity())) return item.hasResourceUrl();
        else {
            String currentDmr = DmpHelper.getDmr();
            if (currentDmr == null) return true;
            else return DmpHelper.isSupported(currentDmr, item.getDidlObjectInfo().getDidlXml(), item.getDidlObjectInfo().getIndexInXml());
        }
    }

    protected void startPlayback(final Intent intent) {
        // Remote-gateway playback shows DataUsageDialog first unless its warning is hidden; the
        // dialog's positive button then launches playback.
        if (intent.getBooleanExtra("isRemoteDeviceConnected", false) && !DataUsageDialog.isPlayWarningHidden(getActivity())) {
            DataUsageDialog dataUsageDialog = new DataUsageDialog();
            dataUsageDialog.settingName = "DoNotShowDataUsageMsgDialogPlay";
            dataUsageDialog.mPositive = getString(R.string.w5);
            dataUsageDialog.mPositiveEvent = new Runnable() {
                @Override
                public void run() {
                    startPlaybackActivity(intent);
                }
            };
            dataUsageDialog.show(getActivity().getSupportFragmentManager());
        } else startPlaybackActivity(intent);
    }

    private void startPlaybackActivity(Intent intent) {
        try {
            // Request code 0 lets onActivityResult receive RESULT_SWITCH from the player. A
            // missing player activity shows a toast instead.
            intent.putExtra("isIgnoreDLNAMode", SettingsActivity.isIgnoreDlnaMode(getActivity()));
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException anfe) {
            DmpHelper2.createToastListener().show(getActivity());
        }
    }

    private void openDmrList(DmpListItem item, FeatureCheck drmCheck) {
        DidlObjectInfo didlObjectInfo = item.getDidlObjectInfo();
        // The renderer list receives the item's server, the item count and the metadata, plus the
        // playlist under the "palylistInfo" key as written.
        Intent intent = new DidlObjectInfoIntent(null, item.getServerUdn(), getItems().size(), "", didlObjectInfo);
        PlayListInfo playListInfo = getPlaylistInfo(getItems().indexOf(item));
        intent.putExtra("palylistInfo", playListInfo);
        intent.putExtra("recordingPlaybackHistory", false);
        // seekToMSec is set only for video: the stored position when drmCheck is enabled,
        // otherwise 0.
        if (didlObjectInfo != null && didlObjectInfo.isVideoItem()) {
            ContentResolver contentResolver = getResolver();
            intent.putExtra("seekToMSec", drmCheck != null && drmCheck.isEnabled(getActivity()) ? DmpHelper2.getPlayCount(contentResolver, didlObjectInfo) : 0);
        }
        intent.setClass(getActivity(), DmrListActivity.class);
        startActivity(intent);
    }

    /**
     * Null items and RestrictedDmpItem instances are allowed outright. Others need a parental rate
     * for which VersionCheck.isBelowVersion returns true, so a null rate is not allowed.
     */
    protected boolean isRatingAllowed(BrowseItem dmpItem) {
        if (dmpItem == null) return true;
        else if (dmpItem instanceof RestrictedDmpItem) return true;
        else return dmpItem.getParenatalRate() != null && VersionCheck.isBelowVersion(getActivity(), dmpItem.getParenatalRate().toString());
    }

    @Override
    protected void showEmptyState() {
        TextView textView = (TextView) findView(R.id.T2);
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.U3);
    }

    @Override
    protected void onRefreshStart() {
        // Hands the same mItems list back to the base class on refresh.
        setItems(mItems);
    }

    /**
     * Handles protected resource that has multiple selections.
     *
     * @param item the Dmp item
     * @return Whether the item has been handled.
     */
    private boolean handleProtectedResource(final DmpListItem item, final FeatureCheck drmCheck) {
        // Exact MIME match, unlike createPlaybackIntent's contains test. When the last connection
        // was remote, false lets the caller start playback directly; otherwise the selector dialog
        // takes over and true stops the caller.
        if (!item.getMimeType().equals("application/x-dtcp1") && !item.getMimeType().equals("application/x-dixim-encrypted-dl-data")) return false;
        else if (SettingsActivity.isLastConnectionRemote(getActivity())) return false;
        else {
            showResourceSelector(item, drmCheck);
            return true;
        }
    }

    private boolean handleDtcpPlayback(final DmpListItem item, final FeatureCheck drmCheck) {
        boolean handled = false;
        // Confirmation is needed only for application/x-dtcp1 items while a Wi-Fi display is
        // connected.
        if (item.getMimeType() != null && item.getMimeType().equals("application/x-dtcp1")) {
            if (DisplayChecker.isWifiDisplayConnected(getActivity())) {
                confirmPlaybackWithWarning(item, drmCheck);
                handled = true;
            }
        }
        return handled;
    }

    private void confirmPlaybackWithWarning(final DmpListItem item, final FeatureCheck drmCheck) {
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.mTitle = getString(R.string.K1);
        messageDialogFragment.mMessage = getString(R.string.H3);
        messageDialogFragment.mPositiveEvent = new SafetyRunnable(getActivity()) {
            @Override
            public void main() {
                // After confirmation the chain continues with the resource selector and then plain
                // playback, skipping the Wi-Fi display test so the warning is not shown twice.
                if (handleProtectedResource(item, drmCheck)) return;
                Intent intent = createPlaybackIntent(item, drmCheck, null);
                startPlayback(intent);
            }
        };
        messageDialogFragment.show(getActivity().getSupportFragmentManager());
    }

    private void showResourceSelector(final DmpListItem item, final FeatureCheck drmCheck) {
        DidlObjectInfo didlObjectInfo = item.getDidlObjectInfo();
        // The list is sorted in place with CustomResInfoListHighComparator before the adapter and
        // the dialog receive it, so rows appear in that order.
        didlObjectInfo.sortRes(new CustomResInfoListHighComparator());
        MultiResSelectorDialogFragment.SelectedResInfoListener listener = new MultiResSelectorDialogFragment.SelectedResInfoListener() {
            @Override
            public void onSelectedResInfo(ResInfo resInfo) {
                // The chosen resource is passed to createPlaybackIntent, where sortResources uses
                // it; cancelling starts nothing.
                Intent intent = createPlaybackIntent(item, drmCheck, resInfo);
                startPlayback(intent);
            }

            @Override
            public void onCanceledResInfo() {
            }
        };
        ResInfoItemAdapter adapter = ResInfoItemAdapter.create(getActivity(), R.layout.e0, didlObjectInfo.getResInfoList());
        MultiResSelectorDialogFragment dialog = MultiResSelectorDialogFragment.newInstance(didlObjectInfo.getResInfoList(), listener, adapter);
        dialog.mTitle = getString(R.string.p7);
        dialog.mPositive = getString(R.string.e0);
        dialog.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_SWITCH is handled for any request code: the returned extras are forwarded to
        // DmrListActivity with autoPlay set.
        if (resultCode == ResultCode.RESULT_SWITCH.getCode()) {
            if (data.getExtras() != null) {
                Intent intent = new Intent(getActivity(), DmrListActivity.class);
                intent.putExtras(data.getExtras());
                intent.putExtra("autoPlay", true);
                startActivity(intent);
            }
        } else if (requestCode == UPLOAD_DMS_REQUEST_CODE) {
            // Upload server choice: a missing intent, extras, server UDN or item ends quietly;
            // otherwise the same resource selection as the upload entry queues the job.
            if (data == null) return;
            else {
                try {
                    Bundle extras = data.getExtras();
                    if (extras == null) return;
                    String uploadDms = extras.getString("uploadDms");
                    if (uploadDms == null) return;
                    DmpListItem item = (DmpListItem) extras.getSerializable(EXTRA_PLAYBACK_HISTORY_ITEM);
                    if (item == null) return;
                    ResInfo resInfo = new ResSelectorFactory().createSelector(2, item.getResInfoList()).getResource(0);
                    mUploadService.addItem(new DidlItemInfo(uploadDms, item.getDidlObjectInfo(), resInfo.getResourceUrl(), resInfo.getResourceMimetype(), resInfo.getAdditionalInfo(), resInfo.getSize()));
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }
}
