/*
 * Single-method callback that receives NameValueEvent objects.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface NameValueListener extends EventListener {
	void onNameValue(NameValueEvent event);
}
