/*
 * Single-method callback that receives UpdateEvent objects.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface UpdateListener extends EventListener {
	void onUpdate(UpdateEvent event);
}
