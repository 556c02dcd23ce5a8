/*
 * Shows one container of a UPnP media server as a paged, sparse list and lets the user open, sort,
 * bookmark and delete its entries. reloadList clears the list and browses one item from index 0.
 * onBrowseResponse builds the returned items on a single background thread, then posts
 * storeBrowseResult, which pads items2 with null placeholders up to totalMatches, fills the
 * returned slots and prefetches the slots that follow. Scrolling fetches visible null slots and
 * frees slots far from the view, so loadedCount must stay equal to the number of non-null slots.
 * pendingRequestIds and retryCounts are shared between the browse callbacks and the handler, and
 * cancelPendingRequests resets both. onWithServiceConnected reads the intent extras that the
 * container and title lookups depend on; subclasses supply accept and openItem.
 */
package com.belrobex.dixim.android.dmp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.belrobex.dixim.android.remoteaccess.IRemoteAccessGatewayService;
import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.dmp.customize.VersionCheck;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.upnp.controlpoint.helper.FaultListener;
import com.belrobex.dixim.android.upnp.controlpoint.helper.MediaChangeEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.MediaChangeListener;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ServiceFaultEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.UpdateEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.UpdateListener;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.BrowseResponseEvent;
import com.belrobex.dixim.android.util.BrowseResponseListener;
import com.belrobex.dixim.android.util.ErrorType;
import com.belrobex.dixim.android.util.ListItem;
import com.belrobex.dixim.android.util.ResInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Base class for server-browsing screens; also listens for the device's sort capabilities
 * (onUpdate), content change events (onMediaChanged) and DestroyObject results (onFault).
 */
public abstract class DidlObjectListActivity extends ListActivity implements
        BrowseResponseListener, UpdateListener, MediaChangeListener, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, ListItemFilter, AdapterView.OnItemLongClickListener, FaultListener {

    protected static final String TITLE_PROPERTY = "dc:title";
    protected static final String DATE_PROPERTY = "dc:date";
    /**
     * A prefix joined to a property name forms one stored sort criterion, for example "+dc:title"
     * for ascending title order.
     */
    protected static final String ASCENDING_PREFIX = "+";
    protected static final String DESCENDING_PREFIX = "-";

    private static final int SORT_MODE_DEFAULT = 1;
    /**
     * Items per browse request: 8 by default, 2 when the device is reached through the remote
     * access gateway (set in onWithServiceConnected).
     */
    private static final int PAGE_SIZE_DEFAULT = 8;
    private static final int PAGE_SIZE_CONNECTED = 2;
    /**
     * Prefetching after a response stops once this many slots hold items.
     */
    private static final int MAX_LOADED_ITEMS = 400;
    /**
     * When scrolling stops, loaded slots more than this many positions from the middle of the
     * visible rows are cleared.
     */
    private static final int SCROLL_WINDOW_SIZE = 200;
    /**
     * retryOrGiveUp gives up only when the stored count is above this value, so one request is
     * retried after up to six failures and the seventh shows the error dialog.
     */
    private static final int MAX_RETRY_COUNT = 5;
    /**
     * Upper bound used by checkSelectionLimit.
     */
    private static final int MAX_SELECTION_COUNT = 100;

    public static final String EXTRA_DEVICE_UDN = DidlObjectListActivity.class.getName()
            + ":EXTRA_DEVICE_LIST_UDN";
    public static final String EXTRA_FROM_DMS_LIST = DidlObjectListActivity.class.getName()
            + ":EXTRA_THRU_DMS_LIST";
    public static final String EXTRA_ENABLE_TITLE_SORT = DidlObjectListActivity.class.getName()
            + ":EXTRA_ENABLE_TITLE_SORT";
    public static final String EXTRA_ENABLE_DATE_SORT = DidlObjectListActivity.class.getName()
            + ":EXTRA_ENABLE_DATE_SORT";
    public static final String EXTRA_BOOKMARK_CONTAINER_ID = DidlObjectListActivity.class.getName()
            + ":EXTRA_BOOKMARK_CONTAINER_ID";
    /**
     * Carries the system update ID into child list screens so they compare change events against
     * the same value.
     */
    private static final String EXTRA_SYSTEM_UPDATE_ID = DidlObjectListActivity.class.getName()
            + ":EXTRA_SYSTEM_UPDATE_ID";
    /**
     * These aliases reuse the key strings above, so for example EXTRA_UDN and
     * EXTRA_BOOKMARK_OBJECT_ID read the same extra as EXTRA_DEVICE_UDN.
     */
    public static final String EXTRA_UDN = EXTRA_DEVICE_UDN, EXTRA_BOOKMARK_OBJECT_ID = EXTRA_DEVICE_UDN,
            EXTRA_MODEL_CODE = EXTRA_BOOKMARK_CONTAINER_ID, EXTRA_FROM_BOOTUP = EXTRA_FROM_DMS_LIST;

    /**
     * Single-threaded, created in onCreate and shut down in onDestroy; item building for browse
     * responses runs on it one response at a time.
     */
    private ExecutorService browseExecutor;

    private int pageSize;

    /**
     * Last known system update ID, compared with incoming change events; null until the root
     * container is browsed or the value arrives through the intent.
     */
    private String systemUpdateId;
    /**
     * Update ID from the most recent browse response, compared with the per-container IDs in
     * change events.
     */
    private String containerUpdateId;
    /**
     * Container being listed; null means the root container "0", which also decides event
     * subscription and sort capability requests.
     */
    protected BrowseItem parentItem;
    /**
     * Local file behind an object being destroyed; removed from the media store once the
     * DestroyObject call succeeds.
     */
    protected Uri pendingFileUri;
    protected BrowseItem selectedItem;
    /**
     * Sparse item list returned by loadItems; null marks a slot not yet fetched or cleared after
     * scrolling.
     */
    private final ArrayList<ListItem> items2 = new ArrayList<ListItem>();
    /**
     * IDs of submitted browse requests, used to cancel them and to decide when failed ones are
     * resubmitted; cancelPendingRequests also locks it to copy and clear in one step.
     */
    private final List<Integer> pendingRequestIds = Collections.synchronizedList(new ArrayList<Integer>());
    private DmsGoneReceiver dmsStateReceiver = new DmsGoneReceiver();
    private DeviceInfo selectedDevice = null;
    /**
     * Number of non-null slots in items2, kept in step by storeBrowseResult and clearItemRange.
     */
    private int loadedCount = 0;
    private boolean fromDmsList = false;
    /**
     * Failed browse requests mapped to their failure counts; every key is resubmitted by
     * retryPendingRequests until it succeeds or the requests are cancelled.
     */
    private final Map<BrowseRequestInfo, Integer> retryCounts = new ConcurrentHashMap<BrowseRequestInfo, Integer>();
    private String jumpContainerId = null;
    private String jumpContainerTitle = null;
    /**
     * ID of the pending sort capabilities request, 0 when none is pending.
     */
    private int pendingDeviceRequestId = 0;
    private boolean titleSortEnabled = false;
    private boolean dateSortEnabled = false;
    private boolean showMenuHint = true;
    /**
     * ID of the pending DestroyObject request; onFault ignores events with any other code.
     */
    protected int pendingResRequestId = 0;
    /**
     * When true, the next onResumeWithServiceConnected reloads the list and resets the flag.
     */
    private boolean pendingRefresh = false;
    /**
     * Customization version at construction; a different value on resume triggers a reload.
     */
    private int customizeMode = VersionCheck.getProvider().getVersion(this);
    /**
     * Bookmarked container ID from the intent; takes precedence over the jump target and the
     * parent item.
     */
    private String overrideContainerId = null;
    private String overrideTitle = null;

    /**
     * Filter that decides whether an activated item is opened at all.
     */
    @Override
    public abstract boolean accept(final ListItem object);

    /**
     * Opens an item whose title is clicked.
     */
    protected abstract void openItem(final BrowseItem item);

    /**
     * Shows a toast (unless pausing) and reloads the list.
     */
    private void showErrorAndReload() {
        // Posted to the handler so the toast and the reload run there even when called from the
        // fault or media change callbacks.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!DidlObjectListActivity.this.isPausing()) {
                    Toast.makeText(DidlObjectListActivity.this,
                            AppResources.string.list_updated,
                            Toast.LENGTH_SHORT).show();
                }
                reloadList();
            }
        });
    }

    /**
     * Scans only the visible rows and acts on the first null slot: if that index is outside the
     * helper's browse range, older requests are cancelled and one page is requested from it.
     * Example: first visible row 20, 10 rows shown, slot 23 empty, pageSize 8 gives a request for
     * indices 23 to 30.
     */
    private void loadVisibleItems() {
        if (isFinishing()) {
            return;
        }
        int b = getCurrentListView().getFirstVisiblePosition();
        // Clamps the scan so a view showing more rows than there are slots cannot index past the
        // list.
        int e = Math.min(b + getCurrentListView().getChildCount(), getItems().size());
        for (int i = b; i < e; i++) {
            if (getItems().get(i) != null) {
                continue;
            }

            // Submits a new browse request
            // if the item is out of the browse range.
            if (!DmpHelper.isInBrowseRange(i)) {
                // Cancels earlier requests so only the page for the rows now on screen is fetched.
                cancelPendingRequests();
                submitBrowse(createBrowseRequest(i, pageSize));
            }
            // Stops after the first empty slot whether or not a request was sent.
            break;
        }
    }

    /**
     * Preloads items nearby the newly loaded items.
     */
    private void prefetchNearby(BrowseResponseEvent event) {
        // Starts at the slot right after the returned page and stops at the first index inside the
        // helper's browse range; one request of pageSize is sent per null slot, starting at that
        // slot. Example: start 0 with 1 item returned gives ns = 1, and the loop ends after
        // sending for slot 7 (i - ns == 6).
        if (isFinishing()) {
            return;
        }
        int ns = event.getRequestedInfo().getStartIndex() + event.getNumberReturned();
        for (int i = ns; i < event.getTotalMatches(); i++) {
            if (DmpHelper.isInBrowseRange(i)) {
                break;
            }
            // Safe to index up to totalMatches because storeBrowseResult padded items2 before
            // calling this.
            if (items2.get(i) == null) {
                submitBrowse(createBrowseRequest(i, pageSize));
                // Limits the number of prefetch requests per response.
                if (i - ns == 6) {
                    break;
                }
            }
        }
    }

    /**
     * Resubmits the failed requests on the handler; their counts stay in retryCounts so repeated
     * failures keep counting toward the limit.
     */
    private void retryPendingRequests() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                for (BrowseRequestInfo key : retryCounts.keySet()) {
                    submitBrowse(key);
                }
            }
        });
    }

    /**
     * Both OK and dismissing the dialog leave the screen without cancelling requests, returning to
     * the server list first when this screen was opened from it.
     */
    private void showConnectionErrorDialog() {
        new AlertDialog.Builder(this).setTitle(AppResources.string.error_title)
                .setMessage(AppResources.string.browse_error_message)
                .setNegativeButton(AppResources.string.button_ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitActivity(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        exitActivity(false);
                    }
                })
                .create()
                .show();
    }

    /**
     * Runs on the handler after item building. Example: totalMatches 50, start 8, 8 items: items2
     * grows to 50 nulls, slots 8 to 15 are filled, and loadedCount rises only for slots that were
     * null, because set returns the previous value.
     */
    private void storeBrowseResult(BrowseResponseEvent event, List<ListItem> items) {
        // Pads the list with empty items up to totalMatches.
        while (items2.size() < event.getTotalMatches()) {
            items2.add(null);
        }
        for (int i = 0; i < items.size(); i++) {
            if (items2.set(event.getRequestedInfo().getStartIndex() + i, items.get(i)) == null) {
                loadedCount++;
            }
        }
        // The root container's update ID serves as the system update ID.
        if (event.getRequestedInfo().getObjectId().equals("0"))
            systemUpdateId = Integer.toString(event.getUpdateId());
        containerUpdateId = Integer.toString(event.getUpdateId());

        // Submits new requests to the UPnP device.
        // Limit the number of items to be preloaded.
        if (loadedCount < MAX_LOADED_ITEMS) {
            prefetchNearby(event);
        }
    }

    /**
     * Uses no renderer when the local player is selected; otherwise restores the renderer saved as
     * "LAST_DMR" only if the helper still knows its friendly name.
     */
    private void restoreLastDmr() {
        if (SettingsActivity.isLocalPlayer(this)) {
            DmpHelper.unsetDmr();
        } else {
            String udn = DmpProviderHelper.getUdnByName(getContentResolver(), "LAST_DMR");
            if (udn != null && DmpHelper.hasFriendlyName(udn)) {
                DmpHelper.setDmr(udn);
            } else {
                DmpHelper.unsetDmr();
            }
        }
    }

    /**
     * Resolves the container as the bookmarked override, else the parent item, else root "0" with
     * the device name as title; the toast appears only when the provider reports the save.
     */
    private void bookmarkCurrentContainer() {
        String parentId;
        String title;
        if (overrideContainerId != null) {
            parentId = overrideContainerId;
            title = overrideTitle;
        } else {
            if (parentItem == null) {
                title = selectedDevice.getFriendlyName();
                parentId = "0";
            } else {
                parentId = parentItem.getObjectId();
                title = parentItem.getOriginalTitle();
            }
        }

        if (DmpProviderHelper.saveContainer(getContentResolver(),
                title,
                parentId,
                selectedDevice.getUdn())) {
            Toast.makeText(DidlObjectListActivity.this, AppResources.string.bookmark_saved,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty string stores the server's default order; the key is the device UDN plus the same
     * container ID resolution as bookmarking.
     */
    private void saveSortOrder(String newOrder) {
        String id = null;
        if (overrideContainerId != null) {
            id = overrideContainerId;
        } else {
            if (parentItem == null) {
                id = "0";
            } else {
                id = parentItem.getObjectId();
            }
        }
        DmpProviderHelper.saveSortCriteria(getContentResolver(),
                getSelectedDevice().getUdn(), id, newOrder);
    }

    /**
     * The fragment receives the device UDN as objectId, the resolved container as parentId and the
     * current screen title.
     */
    private void showBookmarkDialog() {
        ShortcutDialogFragment fragment = new ShortcutDialogFragment();
        fragment.objectId = selectedDevice.getUdn();
        if (overrideContainerId != null) {
            fragment.parentId = overrideContainerId;
        } else {
            if (parentItem == null) {
                fragment.parentId = "0";
            } else {
                fragment.parentId = parentItem.getObjectId();
            }
        }
        fragment.title = getScreenTitle();
        fragment.show(getSupportFragmentManager());
    }

    /**
     * A request ID of 0 means the helper did not send the request; only real IDs are tracked, so
     * the caller gets false and nothing waits for a response.
     */
    private boolean submitBrowse(BrowseRequestInfo info) {
        int requestId = DmpHelper.browse(info, this, DmpHelper2.getPlayListHeaders(info.getUdn()));
        if (requestId == 0) {
            return false;
        }
        pendingRequestIds.add(requestId);
        return true;
    }

    /**
     * Copies and clears the IDs under the list's lock, then cancels outside it; retry counts and
     * any pending sort capabilities request are dropped too, so nothing is resubmitted afterwards.
     */
    private void cancelPendingRequests() {
        Integer[] ids = new Integer[0];
        synchronized (pendingRequestIds) {
            ids = pendingRequestIds.toArray(ids);
            pendingRequestIds.clear();
        }
        retryCounts.clear();

        for (int i : ids) {
            DmpHelper.cancelRequest(i);
        }
        if (pendingDeviceRequestId != 0) {
            DmpHelper.cancelRequest(pendingDeviceRequestId);
            pendingDeviceRequestId = 0;
        }
    }

    /**
     * Reads the event as: current URI is the device UDN, next URI the new system update ID,
     * previous URI a comma-separated list of container ID and update ID pairs. The new system ID
     * is stored before the container check. Example: stored "10", event "11" with "0,5,12,3",
     * current container "12", stored container ID "2": the pair 12,3 differs, so "3" is stored and
     * true is returned.
     */
    private synchronized boolean shouldReloadOnUpdate(MediaChangeEvent event) {
        if (systemUpdateId == null) {
            return false;
        }
        if (!getSelectedDevice().getUdn().equals(event.getCurrentUri())) {
            return false;
        }
        if (systemUpdateId.equals(event.getNextUri())) {
            return false;
        }
        systemUpdateId = event.getNextUri();

        // Without a container list, any change of the system update ID counts as a change to this
        // container.
        if (event.getPreviousUri() == null) {
            return true;
        }

        if (containerUpdateId == null) {
            return false;
        }

        StringTokenizer t = new StringTokenizer(event.getPreviousUri(), ",");
        while (t.hasMoreTokens()) {
            String id = t.nextToken();
            if (getCurrentContainerId().equals(id)) {
                // containerID,containerUpdateId pairs
                String updateId = t.nextToken();
                if (!containerUpdateId.equals(updateId)) {
                    containerUpdateId = updateId;
                    return true;
                }
                continue;
            }
            t.nextToken(); // skip updateId
        }
        return false;
    }

    /**
     * Clears both the adapter's items and the sparse list and zeroes the count so they stay
     * consistent.
     */
    private void resetList() {
        clearItems();
        items2.clear();
        loadedCount = 0;
    }

    /**
     * Runs on browseExecutor; vendor capability is looked up once per response, and a blocked item
     * is replaced at the same index so list positions do not shift.
     */
    private List<ListItem> buildItems(BrowseResponseEvent event) {
        List<ListItem> items = new ArrayList<ListItem>();
        boolean vendorCapable = DmpHelper.hasVendorCapability(event.getRequestedInfo().getUdn());
        for (int i = 0; i < event.getNumberReturned(); i++) {
            BrowseItem item = createItem(event, i, vendorCapable);
            if (isParentalBlocked(item)) {
                item = new RestrictedDmpItem(parentItem, event.getXml(), i, event.getRequestedInfo());
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Each failure raises the request's count; the resubmission waits until no other request is
     * pending, either here or at the end of onBrowseResponse. Past the limit everything is
     * cancelled and the error dialog is posted.
     */
    private void retryOrGiveUp(BrowseRequestInfo info) {
        // Retries the request, if it is failed.
        Integer count = retryCounts.get(info);
        if (count == null) {
            count = 0;
        }
        if (MAX_RETRY_COUNT < count) {
            cancelPendingRequests();
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showConnectionErrorDialog();
                }
            });
        } else {
            count++;
            retryCounts.put(info, count);

            // postpone retry: wait for other pending browse after retry
            if (pendingRequestIds.isEmpty()) {
                retryPendingRequests();
            }
        }
    }

    /**
     * Maps the stored sort criterion to its menu entry; null, empty or unrecognized criteria
     * select the default entry.
     */
    private int currentSortMenuId() {
        final int menuId;
        final String s = getSortOrder();
        if (s == null || s.equals("")) {
            menuId = AppResources.id.sort_default;
        } else if (s.equals(ASCENDING_PREFIX + TITLE_PROPERTY)) {
            menuId = AppResources.id.sort_title_asc;
        } else if (s.equals(DESCENDING_PREFIX + TITLE_PROPERTY)) {
            menuId = AppResources.id.sort_title_desc;
        } else if (s.equals(ASCENDING_PREFIX + DATE_PROPERTY)) {
            menuId = AppResources.id.sort_date_asc;
        } else if (s.equals(DESCENDING_PREFIX + DATE_PROPERTY)) {
            menuId = AppResources.id.sort_date_desc;
        } else {
            menuId = AppResources.id.sort_default;
        }
        return menuId;
    }

    /**
     * The returned ID is kept so onUpdate can match the response and cancelPendingRequests can
     * cancel it.
     */
    private boolean requestSortCapabilities() {
        pendingDeviceRequestId = DmpHelper.getSortCapabilities(getSelectedDevice().getUdn(),
                this);
        return pendingDeviceRequestId != 0;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing server list to the front and removes the
     * screens above it instead of stacking a new one.
     */
    private void returnToDmsList() {
        Toast.makeText(this, AppResources.string.server_disconnected,
                Toast.LENGTH_SHORT).show();
        cancelPendingRequests();
        startActivity(new Intent(this, DmsListActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * Returns false for menu IDs that are not sort entries so other handlers can process them;
     * otherwise the criterion is stored, the options menu rebuilt and the list reloaded from the
     * start.
     */
    private boolean applySortItem(MenuItem menuItem) {
        menuItem.setChecked(true);
        final String sortOrder;
        final int id = menuItem.getItemId();
        if (id == AppResources.id.sort_title_asc) {
            sortOrder = ASCENDING_PREFIX + TITLE_PROPERTY;
        } else if (id == AppResources.id.sort_title_desc) {
            sortOrder = DESCENDING_PREFIX + TITLE_PROPERTY;
        } else if (id == AppResources.id.sort_date_asc) {
            sortOrder = ASCENDING_PREFIX + DATE_PROPERTY;
        } else if (id == AppResources.id.sort_date_desc) {
            sortOrder = DESCENDING_PREFIX + DATE_PROPERTY;
        } else if (id == AppResources.id.sort_default) {
            sortOrder = "";
        } else {
            return false;
        }
        saveSortOrder(sortOrder);
        // Reloads because the sort order is changed.
        invalidateOptionsMenu();
        reloadList();
        return true;
    }

    /**
     * Builds items on the single background thread and waits for the result.
     */
    private List<ListItem> buildItemsInBackground(final BrowseResponseEvent event)
            throws InterruptedException, ExecutionException {
        // Blocks the calling thread until building finishes; an exception from buildItems arrives
        // wrapped in ExecutionException, and shutdownNow during a wait surfaces as
        // InterruptedException, both caught by onBrowseResponse.
        Future<List<ListItem>> future = browseExecutor.submit(new Callable<List<ListItem>>() {
            @Override
            public List<ListItem> call() throws Exception {
                return buildItems(event);
            }
        });
        return future.get();
    }

    /**
     * Names threads after the list class and runs them at priority 4 (MIN_PRIORITY 1 plus 3),
     * below the normal priority of 5.
     */
    private static final class NamedThreadFactory implements ThreadFactory {
        final String threadName;

        public NamedThreadFactory(String name) {
            threadName = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, threadName);
            thread.setPriority(Thread.MIN_PRIORITY + 3);
            return thread;
        }
    }

    /**
     * Title entries are disabled when title sorting is off; otherwise date entries are disabled
     * when date sorting is off. The entry matching the stored order is then checked.
     */
    private void updateSortMenu(Menu menu) {
        if (!titleSortEnabled) {
            menu.findItem(AppResources.id.sort_title_asc).setEnabled(false);
            menu.findItem(AppResources.id.sort_title_desc).setEnabled(false);
        } else if (!dateSortEnabled) {
            menu.findItem(AppResources.id.sort_date_asc).setEnabled(false);
            menu.findItem(AppResources.id.sort_date_desc).setEnabled(false);
        }
        MenuItem item = menu.findItem(currentSortMenuId());
        if (item != null) {
            item.setChecked(true);
        }
    }

    /**
     * Clears slots in the half-open range [s, e), decrementing loadedCount only for slots that
     * held an item.
     */
    private void clearItemRange(int s, int e) {
        for (int i = s; i < e; i++) {
            if (items2.get(i) == null) {
                continue;
            }
            items2.set(i, null);
            loadedCount--;
        }
    }

    private void clearRangeAndReload(int s, int e) {
        clearItemRange(s, e);
        refreshData();
    }

    /**
     * After the base refresh, requests any empty slots that are now visible.
     */
    @Override
    protected void refreshData() {
        super.refreshData();
        loadVisibleItems();
    }

    /**
     * Deletes the media store entry of the given file.
     */
    protected void deleteMediaFile(final String fullPath) {

        // Looks up the media store row whose DATA column equals the path on the external volume
        // and deletes the first match by its _id; a missing cursor, row or column ends without
        // deleting.
        final ContentResolver resolver = getContentResolver();

        final String column = "_id";

        final String[] projection = new String[] {
                column
        };

        final String where = MediaStore.MediaColumns.DATA + " = ?";
        final String[] selection = new String[] {
                fullPath
        };
        final Uri filesUri = MediaStore.Files.getContentUri("external");

        final Cursor cursor = resolver.query(filesUri, projection, where, selection, null);
        if (cursor == null)
            return;

        try {
            if (!cursor.moveToFirst())
                return;

            final int index = cursor.getColumnIndex(column);
            if (index < 0)
                return;
            final long id = cursor.getLong(index);

            final Uri.Builder builder = filesUri.buildUpon();
            ContentUris.appendId(builder, id);

            resolver.delete(builder.build(), null, null);
        } finally {
            cursor.close();
        }
    }

    /**
     * Handles the sort capabilities response. The pending ID is cleared on a matching code before
     * any other check; errors, cancellation, a null value or isSortSupported returning false leave
     * the flags unchanged. A capability turns its flag on only when it appears as an exact
     * comma-separated token, and no token turns a flag off here.
     */
    @Override
    public void onUpdate(UpdateEvent event) {
        if (pendingDeviceRequestId == event.getCode()) {
            pendingDeviceRequestId = 0;
        }
        if (event.getErrorType() != ErrorType.NONE &&
                event.getErrorType() != ErrorType.CANCELED) {
            return;
        }
        if (event.getErrorType() == ErrorType.CANCELED) {
            return;
        }

        final String value = event.getValue();
        if (value == null) {
            return;
        }
        if (!isSortSupported()) {
            return;
        }

        for (String s : value.split(",")) {
            if (s.equals(TITLE_PROPERTY)) {
                titleSortEnabled = value.contains(TITLE_PROPERTY);
            }
            if (s.equals(DATE_PROPERTY)) {
                dateSortEnabled = value.contains(DATE_PROPERTY);
            }
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                showSortMenu();
            }
        });
    }

    /**
     * Containers open a new list of the same class, or the tuner list when recording is supported
     * there, passing the parent chain, sort flags and system update ID; other accepted items go to
     * openItem. Null and filtered-out rows are ignored.
     */
    @Override
    protected void onItemActivated(AdapterView<?> parent, View view,
            int position, long id) {
        BrowseItem item = (BrowseItem) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        if (!accept(item)) {
            return;
        }
        if (item.isContainer()) {
            Class<?> clazz = getClass();
            item.setParent(parentItem);
            String grandParentId = item.getParent() == null ? null : item.getParent().getObjectId();
            if (DigaTunerListActivity.isRecordSupported(selectedDevice.getUdn(), item.getObjectId(),
                    grandParentId)) {
                clazz = DigaTunerListActivity.class;
            }
            startActivity(new Intent(this, clazz)
                    .putExtra(EXTRA_DEVICE_UDN, getSelectedDevice().getUdn())
                    .putExtra("parent", item)
                    .putExtra(EXTRA_ENABLE_TITLE_SORT, titleSortEnabled)
                    .putExtra(EXTRA_ENABLE_DATE_SORT, dateSortEnabled)
                    .putExtra(EXTRA_SYSTEM_UPDATE_ID, systemUpdateId));
        } else {
            openItem(item);
        }
    }

    /**
     * Returns the live sparse list itself, null placeholders included.
     */
    @Override
    protected List<? extends ListItem> loadItems() {
        return items2;
    }

    /**
     * Connects to the device with the given UDN and reloads the list.
     *
     * @return true if the device information was found
     */
    protected final boolean connectDevice(String udn) {
        // Any exception from the service is printed and treated as device not found, so the method
        // returns false.
        DeviceInfo di = null;
        try {
            di = udn == null ? null : getDmpService().getUpnpDeviceInfo(udn);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (di != null) {
            selectedDevice = di;
            TextView deviceNameText =
                    (TextView) findViewById(AppResources.id.device_name);
            deviceNameText.setVisibility(View.VISIBLE);
            deviceNameText.setText(selectedDevice.getFriendlyName());
            // Content change events are subscribed only at the root screen, matching the
            // unsubscribe condition in onDestroy.
            if (parentItem == null) {
                DmpHelper.subscribeCdsEvents(selectedDevice.getUdn());
            }
            updateTitle();
            reloadList();
            // Child screens get the sort flags through intent extras, so capabilities are
            // requested only at the root.
            if (parentItem == null) {
                requestSortCapabilities();
            }
            return true;
        }
        return false;
    }

    /**
     * Sets an Preferred background resource.
     * 
     * @return The drawable's resource identifier.
     */
    @Override
    protected int getBackgroundRes()
    {
        return AppResources.drawable.list_background;
    }

    /**
     * Rebuilds the popup each time; the sort button is shown only when at least one sort key is
     * enabled.
     */
    protected void showSortMenu() {
        if (titleSortEnabled || dateSortEnabled) {
            final Button sortButton = (Button) findViewById(
                    AppResources.id.sort_button);
            final PopupMenu p = new PopupMenu(this, sortButton);
            p.inflate(AppResources.menu.sort_menu);
            updateSortMenu(p.getMenu());
            p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    return applySortItem(item);
                }
            });

            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p.show();
                }
            });
        }
        findViewById(AppResources.id.sort_button).setVisibility(
                titleSortEnabled
                        || dateSortEnabled ? View.VISIBLE : View.GONE);
    }

    protected void setSystemUpdateId(String systemUpdateId) {
        this.systemUpdateId = systemUpdateId;
    }

    protected void showNoResourceToast() {
        Toast.makeText(this, AppResources.string.delete_failed,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * The message is a format string that receives the limit and then the count; for example 120
     * selected calls format(message, 100, 120), shows it and returns false.
     */
    protected boolean checkSelectionLimit(String message) {
        int selectionCount = getSelectionCount();
        if (selectionCount > MAX_SELECTION_COUNT) {
            Toast.makeText(this, String.format(message,
                    MAX_SELECTION_COUNT, selectionCount),
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * The request covers the current container, the properties BrowseItem needs and the stored
     * sort order.
     */
    protected BrowseRequestInfo createBrowseRequest(int start, int size) {
        return new BrowseRequestInfo(getSelectedDevice().getUdn(),
                getCurrentContainerId(), BrowseItem.REQUESTED_PROPERTIES, start, size, getSortOrder());
    }

    protected BrowseItem createItem(BrowseResponseEvent event, int index, boolean vendorCapable) {
        return new BrowseItem(parentItem, event.getXml(), index, event.getRequestedInfo(),
                vendorCapable);
    }

    /**
     * Issues DestroyObject for the item and remembers its request ID for onFault. When the server
     * is the local one, the first resource with a file URI is kept so the media store entry can be
     * removed after success. A request ID of 0 shows the failure toast and returns false.
     */
    protected boolean prepareResource(BrowseItem item, FaultListener listener) {
        int requestId = DmpHelper.destroyObject(getSelectedDevice().getUdn(),
                item.getObjectId(), listener);
        if (requestId == 0) {
            showNoResourceToast();
            return false;
        }
        pendingResRequestId = requestId;
        if (isLocalDms()) {
            for (ResInfo resInfo : item.getResInfos()) {
                if (resInfo == null) {
                    continue;
                }
                String url = resInfo.getResourceUrl();
                if (url == null) {
                    continue;
                }
                final Uri uri = Uri.parse(url);
                if ("file".equals(uri.getScheme())) {
                    pendingFileUri = uri;
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Precedence is the bookmarked override, then the jump target, then the parent item, then root
     * "0".
     */
    protected String getCurrentContainerId() {
        String cid = null;
        if (overrideContainerId != null) {
            cid = overrideContainerId;
        } else {
            if (jumpContainerId != null) {
                cid = jumpContainerId;
            } else {
                if (parentItem == null) {
                    cid = "0";
                } else {
                    cid = parentItem.getObjectId();
                }
            }
        }
        return cid;
    }

    protected String getDefaultSortOrder() {
        return "";
    }

    protected final DeviceInfo getSelectedDevice() {
        return selectedDevice;
    }
    
    /**
     * Back on key down leaves the screen and cancels requests, and the event is consumed so the
     * default back handling does not also run.
     */
    @Override
    public boolean  dispatchKeyEvent(KeyEvent event){
    	
    	if(event.getAction() == KeyEvent.ACTION_DOWN){
    		switch(event.getKeyCode()){
    		    case KeyEvent.KEYCODE_BACK:
    		    	exitActivity(true);
    		    	return true;
    		}
    	}
    	return super.dispatchKeyEvent(event);
    }

    /**
     * Precedence is the jump title, then the override title, then the parent's title, then the
     * device name, otherwise null.
     */
    @Override
	protected String getScreenTitle() {
		if (jumpContainerTitle != null) {
			return jumpContainerTitle;
		}
        if(overrideContainerId != null){
            return overrideTitle;
        }
		if (parentItem != null) {
			return parentItem.getOriginalTitle();
		}
		if (getSelectedDevice() != null) {
			return getSelectedDevice().getFriendlyName();
		}
		return null;
	}

    /**
     * Returns null when the server service is not bound or the remote call fails.
     */
    protected String getLocalDmsUdn() {
        String localUdn = null;
        try {
            if (getDmsService() != null) {
                localUdn = getDmsService().getUdn();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return localUdn;
    }

    /**
     * Override this.
     */
    protected int getSelectionCount() {
        // Subclasses with selection return the count checked by checkSelectionLimit.
        return 0;
    }

    /**
     * Stored per device UDN and container ID; without a device or a stored value,
     * getDefaultSortOrder is used.
     */
    protected String getSortOrder() {
        if (getSelectedDevice() == null) {
            return getDefaultSortOrder();
        } else {
            String id = null;
            if (overrideContainerId != null) {
                id = overrideContainerId;
            } else {
                if (parentItem == null) {
                    id = "0";
                } else {
                    id = parentItem.getObjectId();
                }
            }
            final String order = DmpProviderHelper.getSortCriteria(getContentResolver(),
                    getSelectedDevice().getUdn(), id);
            return order == null ? getDefaultSortOrder() : order;
        }
    }

    protected boolean isLocalDms() {
        if (getSelectedDevice() == null) {
            return false;
        }
        final String localUdn = getLocalDmsUdn();
        if (localUdn == null) {
            return false;
        }
        return localUdn.equals(getSelectedDevice().getUdn());
    }

    protected int getListCount() {
        return getCurrentListView().getCount();
    }

    protected boolean hasParentItem() {
        return parentItem != null;
    }

    /**
     * Returning to the server list is started before finishing when this screen came from it;
     * cancel decides whether pending requests are cancelled.
     */
    protected void exitActivity(boolean cancel) {
        if (fromDmsList) {
            startActivity(new Intent(this, DmsListActivity.class));
        }
        if (cancel) {
            cancelPendingRequests();
        }
        finish();
    }

    /**
     * Handles only the DestroyObject response matching pendingResRequestId; the pending state is
     * cleared first so later events are ignored. Errors show the failure toast, cancellation calls
     * the hook, and success removes the local media store entry before reloading.
     */
    @Override
    public void onFault(ServiceFaultEvent event) {
        if (pendingResRequestId != event.getCode()) {
            return;
        }
        final Uri uri = pendingFileUri;
        pendingResRequestId = 0;
        pendingFileUri = null;
        if (event.getErrorType() != ErrorType.NONE &&
                event.getErrorType() != ErrorType.CANCELED) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showNoResourceToast();
                }
            });
            return;
        }
        if (event.getErrorType() == ErrorType.CANCELED) {
            onResourceCancelled();
            return;
        }
        if (uri != null) {
            deleteMediaFile(uri.getPath());
        }
        showErrorAndReload();
    }

    /**
     * Null items and already restricted items count as blocked; an item without a rating is
     * allowed, otherwise VersionCheck decides from the rating's string form.
     */
    protected boolean isParentalBlocked(BrowseItem item) {
        if (item == null) {
            return true;
        }
        if (item instanceof RestrictedDmpItem) {
            return true;
        }
        if (item.getParenatalRate() == null) {
            return false;
        }
        return VersionCheck.isBelowVersion(this, item.getParenatalRate().toString());
    }

    /**
     * A RemoteException or a missing gateway service both give false.
     */
    protected boolean isRemoteConnected() {
        boolean isConnected = false;
        try {
            if (getSelectedDevice() == null) {
                return false;
            }
            final IRemoteAccessGatewayService ras = getRemoteAccessGatewayService();
            if (ras != null && ras.isConnected(getSelectedDevice().getUdn())) {
                isConnected = true;
            }
        } catch (RemoteException e) {
        }
        return isConnected;
    }

    protected boolean isSearchMode() {
        return false;
    }

    @Override
    protected boolean isGridDefault() {
        return true;
    }

    protected boolean isSortSupported() {
        return true;
    }

    /**
     * Handles a Browse response: retries on error, otherwise stores the
     * returned items.
     */
    @Override
    public void onBrowseResponse(BrowseResponseEvent event) {
        // The cast makes remove(Object) drop the ID value instead of removing by index.
        if (pendingRequestIds.contains(event.getRequestedId())) {
            pendingRequestIds.remove((Integer) event.getRequestedId());
        }
        // Failed responses go to retry handling before the retry count is cleared, so their counts
        // keep increasing.
        if (event.getErrorType() != ErrorType.NONE &&
                event.getErrorType() != ErrorType.CANCELED) {
            retryOrGiveUp(event.getRequestedInfo());
            return;
        }
        retryCounts.remove(event.getRequestedInfo());

        // A successful or cancelled response clears the request's retry count; a cancelled one
        // stores nothing.
        if (event.getErrorType() == ErrorType.CANCELED) {
            return;
        }
        // Items are built while this callback waits, and storing, refreshing and the hook run
        // together on the handler. Any failure cancels everything and shows the error dialog
        // unless the screen is finishing.
        try {
            final List<ListItem> items = buildItemsInBackground(event);
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    storeBrowseResult(event, items);
                    refreshData();
                    onItemsLoaded(items);
                }
            });
        } catch (Exception e) {
            cancelPendingRequests();
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        showConnectionErrorDialog();
                    }
                }
            });
        }
        // Once no request is outstanding, failed requests are resubmitted.
        if (pendingRequestIds.isEmpty()) {
            retryPendingRequests();
        }
    }

    protected void onItemsLoaded(List<ListItem> items) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The display size is reported to the helper only while the service is bound.
        if (getDmpService() == null) {
            return;
        }
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DmpHelper.setResolution(d.getWidth(), d.getHeight());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return applySortItem(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageSize = PAGE_SIZE_DEFAULT;
        browseExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(getClass().getSimpleName()));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Requests are cancelled before the executor is stopped, and the unsubscribe condition matches
     * the subscribe in connectDevice.
     */
    @Override
    public void onDestroy() {
        cancelPendingRequests();
        browseExecutor.shutdownNow();
        if (parentItem == null && getSelectedDevice() != null) {
            DmpHelper.unsubscribeCdsEvents(getSelectedDevice().getUdn());
        }
        resetList();
        retryCounts.clear();
        pendingRequestIds.clear();
        super.onDestroy();
    }

    // Refreshes the options menu on the first Menu key press.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && showMenuHint) {
            invalidateOptionsMenu();
            showMenuHint = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The upload entry starts the upload screen with the upload server, this device, the
        // parent and the local server UDN, and then still falls through to the superclass.
        if (item.getItemId() == AppResources.id.D2) {
            bookmarkCurrentContainer();
            return true;
        }
        if (item.getItemId() == AppResources.id.menu_shortcut) {
            showBookmarkDialog();
            return true;
        }
        if (menuHandler.onOptionsItemSelected(this, item)) {
            return true;
        }

        if (item.getItemId() == AppResources.id.menu_upload) {
            startActivity(new Intent(Intent.ACTION_VIEW).setClass(this,
                    SelectUploadListActivity.class)
                    .putExtra("upload_udn",
                            DmpProviderHelper.getUdnByName(getContentResolver(), "UPLOAD_DMS"))
                    .putExtra(DidlObjectListActivity.EXTRA_DEVICE_UDN, getSelectedDevice().getUdn())
                    .putExtra("parent", parentItem)
                    .putExtra(EXTRA_SYSTEM_UPDATE_ID, systemUpdateId)
                    .putExtra("LOCALDMS", getLocalDmsUdn()));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so removal broadcasts are handled only while
        // the screen is resumed.
        unregisterReceiver(dmsStateReceiver);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem bookmark = menu.findItem(AppResources.id.D2);
        if (bookmark != null) {
            bookmark.setVisible(true);
        }
        final MenuItem dialog = menu.findItem(AppResources.id.menu_shortcut);
        if (dialog != null) {
            // The shortcut dialog entry is shown only on API level 25 and lower.
            dialog.setVisible(Build.VERSION.SDK_INT <= 25);
        }
        final String hcid = getCurrentContainerId();
        // Upload is offered only on the local server and not in the container with ID
        // "UPLOADED-0".
        if (hcid != null && !hcid.equals("UPLOADED-0") && isLocalDms()) {
            MenuItem m = menu.findItem(AppResources.id.menu_upload);
            if (m != null) {
                m.setVisible(true).setEnabled(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BroadcastIntentUtil.registerReceiverNotExported(this, dmsStateReceiver,
                new IntentFilter(DmpService.ACTION_DEVICE_REMOVED));
    }

    @Override
    protected void onResumeWithServiceConnected() {
        super.onResumeWithServiceConnected();
        // Connects only once; later resumes reuse the selected device.
        final String udn = getIntent().getStringExtra(EXTRA_DEVICE_UDN);
        if (udn != null) {
            if (getSelectedDevice() == null) {
                connectDevice(udn);
            }
        }
        // A device the helper no longer knows by name means it is gone: a child screen finishes,
        // the root screen returns to the server list.
        if (getSelectedDevice() == null
                || DmpHelper.hasFriendlyName(getSelectedDevice().getUdn())) {
            int mode = VersionCheck.getProvider().getVersion(this);
            if(customizeMode != mode){
                customizeMode = mode;
                reloadList();
            }
            DmpHelper.setCdsEventListener(this);
            showSortMenu();
            restoreLastDmr();

            getCurrentListView().invalidateViews();
            if (pendingRefresh) {
                pendingRefresh = false;
                reloadList();
            }
        } else {
            if (parentItem != null) {
                finish();
            } else {
                returnToDmsList();
            }
        }
    }

    /**
     * The window is centered on the middle visible row. Example: first row 300 with 10 rows gives
     * center 305; when idle, slots 0 to 104 are cleared and, if more than 506 slots exist, slots
     * from 506 onward, keeping 105 to 505. During a fling nothing is loaded; idle and touch
     * scrolling then fetch visible empty slots.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        int firstVisibleItem = view.getFirstVisiblePosition();
        int total = view.getChildCount() + firstVisibleItem;
        int visible = total - firstVisibleItem;
        int firstVisibleItem2 = visible / 2 + firstVisibleItem;
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                int start = firstVisibleItem2 - SCROLL_WINDOW_SIZE;
                if (0 < start) {
                    clearRangeAndReload(0, start);
                }
                int end = firstVisibleItem2 + SCROLL_WINDOW_SIZE + 1;
                if (end < getItems().size()) {
                    clearRangeAndReload(end, getItems().size());
                }
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                break;
            default:
                return;
        }
        loadVisibleItems();
    }

    /**
     * Blocked items and containers cannot be played.
     */
    @Override
    protected boolean isPlayable(ListItem item) {
        BrowseItem dmpItem = (BrowseItem) item;
        if (isParentalBlocked(dmpItem)) {
            return false;
        }
        if (dmpItem.isContainer()) {
            return false;
        }
        return true;
    }

    /**
     * Reads the navigation state from the intent; the override title is read only when a
     * bookmarked container ID is present, and jump targets only when jump_to_container is set.
     */
    @Override
    protected void onWithServiceConnected() {
        // getting information from Intent
        parentItem = (BrowseItem) getIntent().getSerializableExtra("parent");
        fromDmsList = getIntent().getBooleanExtra(EXTRA_FROM_DMS_LIST, false);
        titleSortEnabled = getIntent().getBooleanExtra(
                EXTRA_ENABLE_TITLE_SORT,
                false);
        dateSortEnabled = getIntent().getBooleanExtra(
                EXTRA_ENABLE_DATE_SORT, false);
        systemUpdateId = getIntent().getStringExtra(EXTRA_SYSTEM_UPDATE_ID);
        overrideContainerId = getIntent().getStringExtra(EXTRA_BOOKMARK_CONTAINER_ID);
        if (overrideContainerId != null) {
            overrideTitle = getIntent().getStringExtra("title");
        }
        if (getIntent().getBooleanExtra("jump_to_container", false)) {
            jumpContainerId = getIntent().getStringExtra("jump_to_container_id");
            jumpContainerTitle = getIntent().getStringExtra("jump_to_container_title");
        }
        ((View) findViewById(AppResources.id.header_layout)).setVisibility(
                View.VISIBLE);

        View button = findViewById(AppResources.id.option_button);
        if (button != null) {
            button.setVisibility(View.GONE);
        }
        button = findViewById(AppResources.id.back_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity(true);
            }
        });

        updateTitle();
        getPlayerController().start();
        // Smaller pages are used when the device is reached through the remote access gateway.
        if (isRemoteConnected()) {
            pageSize = PAGE_SIZE_CONNECTED;
        } else {
            pageSize = PAGE_SIZE_DEFAULT;
        }
    }

    protected void onDataLoaded() {
    }

    protected void onResourceCancelled() {
    }

    @Override
    protected void onEmpty() {
        // Both OK and dismissal leave the screen and cancel pending requests.
        new AlertDialog.Builder(this).setTitle(AppResources.string.error_title)
                .setMessage(AppResources.string.empty_list_message)
                .setNegativeButton(AppResources.string.button_ok,
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        exitActivity(true);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        exitActivity(true);
                    }
                })
                .create().show();
    }

    /**
     * Calls only the superclass's onDestroy.
     */
    protected void destroyBase() {
        // Runs the superclass's onDestroy without this class's cancellation, executor shutdown,
        // unsubscribe and list reset.
        super.onDestroy();
    }

    @Override
    public void onMediaChanged(MediaChangeEvent event) {
        if (shouldReloadOnUpdate(event)) {
            showErrorAndReload();
        }
    }

    /**
     * The first request fetches one item so its totalMatches sizes the list; prefetching and
     * visible-row loading fill the remaining slots.
     */
    protected void reloadList() {
        cancelPendingRequests();
        resetList();
        submitBrowse(createBrowseRequest(0, 1));
    }

    /**
     * Reacts to the service's device removal broadcast for the selected device the same way a
     * resume does when the device is gone.
     */
    private class DmsGoneReceiver extends BroadcastReceiver {
        private void handleDeviceRemoved(Intent intent) {
            final DeviceInfo device = getSelectedDevice();
            if (device == null) {
                return;
            }
            final String udn = intent.getStringExtra("udn");
            if (device.getUdn().equals(udn)) {
                if (parentItem != null) {
                    finish();
                } else {
                    returnToDmsList();
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DmpService.ACTION_DEVICE_REMOVED)) {
                handleDeviceRemoved(intent);
            }
        }
    }
}
