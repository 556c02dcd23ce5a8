/*
 * Callback interface for transfer progress that takes two byte counts, bytes and
 * currentBytesDownloaded.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

public interface ByteProgressListener {
	void onBytesTransferred(long bytes, long currentBytesDownloaded);
}
