/*
 * Runs on the activity's handler and adds the handler's item to the dialog callback saved in
 * BrowseMenuItem.onDialogAttached.
 */
package com.belrobex.dixim.android.dmp;

class BrowseResultRunnable implements Runnable {

    final BrowseResponseHandler handler;

    BrowseResultRunnable(BrowseResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.menuItem.callback.addItem(handler.item);
    }
}
