/*
 * Single-method callback that receives ServiceFaultEvent objects.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface FaultListener extends EventListener {
	void onFault(ServiceFaultEvent event);
}
