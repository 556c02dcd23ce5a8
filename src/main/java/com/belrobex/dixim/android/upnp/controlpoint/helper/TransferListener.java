/*
 * Callback that reports transfer progress as one of five TransferState values.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

public interface TransferListener {
	public static enum TransferState {
		UNKNOWN,
		UPLOADING,
		COMPLETED,
		CANCELED,
		ERRORED,
	}
	public void onTransferStateChanged(TransferState state);
}
