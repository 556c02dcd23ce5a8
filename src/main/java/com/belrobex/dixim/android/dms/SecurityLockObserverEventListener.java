package com.belrobex.dixim.android.dms;

import java.util.EventListener;

/**
 * Security Lock landing event listener.
 * 
 */
public interface SecurityLockObserverEventListener extends EventListener {
	/**
	 * Called when Security Lock state is changed.
	 * @param evt event.
	 */
	public void onStateChange(SecurityLockStateChangeEvent evt);
}
