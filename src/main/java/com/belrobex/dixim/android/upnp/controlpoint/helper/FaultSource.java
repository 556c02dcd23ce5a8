/*
 * Holds one FaultListener, fixed at construction and returned by getListener.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

public class FaultSource {
	private FaultListener listener;
	public FaultSource(FaultListener listener) {
		this.listener = listener;
	}
	public FaultListener getListener() {
		return listener;
	}
	
}
