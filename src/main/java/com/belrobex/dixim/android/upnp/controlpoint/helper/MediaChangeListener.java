/*
 * Single-method callback that receives MediaChangeEvent objects.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface MediaChangeListener extends EventListener {
	public void onMediaChanged(MediaChangeEvent event);
}
