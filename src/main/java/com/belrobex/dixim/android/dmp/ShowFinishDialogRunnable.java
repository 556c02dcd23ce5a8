/*
 * Shows the poller's activity's finish dialog when the handler runs it.
 */
package com.belrobex.dixim.android.dmp;

class ShowFinishDialogRunnable implements Runnable {
	final ServiceStatePoller poller;

	ShowFinishDialogRunnable(ServiceStatePoller poller) {
		this.poller = poller;
	}
	@Override
	public void run() {
		poller.activity.showFinishDialog();
	}
}
