/*
 * Single-method callback that receives NamedValueEvent objects.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface NamedValueListener extends EventListener {
	void onNamedValue(NamedValueEvent event);
}
