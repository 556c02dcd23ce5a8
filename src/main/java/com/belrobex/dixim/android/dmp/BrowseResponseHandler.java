/*
 * Handles the Browse result for a BrowseMenuItem. On success it builds a BrowseItem from the
 * response's first entry, stores it as the menu item's selectedItem, and posts the dialog update
 * to the activity's handler. Error responses are dropped with no UI change.
 */
package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.BrowseResponseEvent;
import com.belrobex.dixim.android.util.ErrorType;

class BrowseResponseHandler implements BrowseRequestManager.BrowseCallback {

    final BrowseMenuItem menuItem;
    /**
     * BrowseMenuItem passes itself for both arguments, so this is the entry that is added back to
     * the dialog.
     */
    final ContentGuidanceItem item;

    BrowseResponseHandler(BrowseMenuItem menuItem, ContentGuidanceItem item) {
        this.menuItem = menuItem;
        this.item = item;
    }

    @Override
    public void onBrowseResponse(BrowseResponseEvent event) {
        if (event.getErrorType() == ErrorType.NONE) {
            BrowseItem item = menuItem.activity.createItem(event, 0, DmpHelper.hasVendorCapability(event.getRequestedInfo().getUdn()));
            menuItem.selectedItem = item;
            menuItem.activity.getHandler().post(new BrowseResultRunnable(this));
        }
    }
}
