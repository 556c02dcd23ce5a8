/*
 * Context-menu entry that, when its guidance dialog attaches to a list item, may first resolve
 * that item by issuing a Browse for its refID to the selected device. BrowseResponseHandler stores
 * the resulting BrowseItem in selectedItem and posts BrowseResultRunnable, which adds this entry
 * to the saved dialog callback. Choosing the entry passes selectedItem to the activity's confirm
 * dialog. Dismissing the dialog cancels any outstanding Browse through fetcher.
 */
package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.util.ListItem;

class BrowseMenuItem extends ContentGuidanceItem {

    final DmpModeDidlObjectListActivity activity;
    /**
     * Created only when a Browse is actually submitted; while it stays null, dismissal has nothing
     * to cancel.
     */
    BrowseRequestManager fetcher = null;
    BrowseItem selectedItem;
    ContentGuidanceManager.GuidanceDialog callback;

    BrowseMenuItem(DmpModeDidlObjectListActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getLabelResId() {
        return AppResources.string.menu_browse;
    }

    @Override
    public int getViewType(boolean isMultiColumn) {
        return (isMultiColumn) ? AppResources.drawable.ic_browse_multi : AppResources.drawable.ic_browse;
    }

    @Override
    public float getPriority() {
        return 225;
    }

    @Override
    public boolean isApplicable(ListItem listItem) {
        // The check uses selectedItem, not listItem, so the answer reflects whatever
        // onDialogAttached or a completed Browse last stored.
        return activity.isDownloadable(selectedItem);
    }

    @Override
    public void onDialogDismissed() {
        super.onDialogDismissed();
        if(fetcher != null) {
            fetcher.cancelAll();
        }
    }

    @Override
    public void onDialogAttached(ContentGuidanceManager.GuidanceDialog callback, ListItem listItem) {
        super.onDialogAttached(callback, listItem);
        this.callback = callback;
        selectedItem = (BrowseItem) listItem;
        // The refID is used as the object ID for Browse; no request is made when it is null.
        String objectId = selectedItem.getRefId();
        // A Browse is sent only when the item is not already downloadable; this entry is passed as
        // both handler arguments.
        if (objectId != null && activity.isDownloadable(selectedItem) == false) {
            fetcher = new BrowseRequestManager(new BrowseResponseHandler(this, this));
            String udn = activity.getSelectedDevice().getUdn();
            fetcher.submitBrowse(udn, objectId, BrowseItem.REQUESTED_PROPERTIES, DmpHelper2.getPlayListHeaders(udn));
        }
    }

    @Override
    public void onSelected(ListItem listItem) {
        if (activity.isDownloadable(selectedItem)) {
            // showConfirmDialog reads the activity's selectedItem field, so it must be set before
            // the call.
            activity.selectedItem = selectedItem;
            activity.showConfirmDialog();
        }
    }

}
