/*
 * Callback interface for control errors, transport errors, level changes and mute changes, each
 * wrapped in its own event type.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface ControlEventListener extends EventListener {
	void onControlError(ControlErrorEvent event);
	void onTransportError(TransportErrorEvent event);
	void onLevelChanged(LevelEvent event);
	void onMuteChanged(MuteEvent event);
}
