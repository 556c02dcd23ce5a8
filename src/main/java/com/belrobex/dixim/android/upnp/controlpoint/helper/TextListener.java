/*
 * Single-method callback that receives TextEvent objects.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface TextListener extends EventListener {
	void onTextEvent(TextEvent event);
}
