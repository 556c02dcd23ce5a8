package com.belrobex.dixim.android.secureplayer.helper;

import java.util.EventListener;

/**
 * Receives the events the native player reports through SecurePlayerJni.
 */
public interface SecurePlayerManagerEventListener extends EventListener {

	void onError(ErrorEvent event);

	void onStateChange(StateChangeEvent event);

	void onPlayerEvent(PlayerEvent event);

	void onFormatChange(FormatChangeEvent event);
}
