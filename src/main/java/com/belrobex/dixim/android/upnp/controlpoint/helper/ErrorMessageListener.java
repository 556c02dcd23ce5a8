/*
 * Single-method callback that receives ErrorMessageEvent objects.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface ErrorMessageListener extends EventListener {
	void onErrorMessage(ErrorMessageEvent event);
}
