/*
 * Callback interface for connection errors, metadata, position, service errors and service
 * actions, one method per event type.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface ServiceEventListener extends EventListener {
	void onConnectionError(ConnectionErrorEvent event);
	void onMetadataEvent(MetadataEvent event);
	void onPositionEvent(PositionEvent event);
	void onServiceError(ServiceErrorEvent event);
	void onServiceAction(ServiceActionEvent event);
}
