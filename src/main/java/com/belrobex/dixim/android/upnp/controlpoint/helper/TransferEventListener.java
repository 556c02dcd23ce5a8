/*
 * Callback interface for URI changes, transfer details and file transfer requests. Only the last
 * of these returns a value, an int.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface TransferEventListener extends EventListener {
	void onUriChanged(UriEvent event);
	void onTransferDetails(TransferDetailsEvent event);
	int onFileTransferRequested(FileTransferEvent event);
}
