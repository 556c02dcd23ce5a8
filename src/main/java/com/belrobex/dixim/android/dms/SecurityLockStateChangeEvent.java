package com.belrobex.dixim.android.dms;

import java.util.EventObject;

/**
 * Security Lock state change event.
 * 
 */
public class SecurityLockStateChangeEvent extends EventObject {
	/**
	 * serialVersion.
	 */
	static private final long serialVersionUID = 884731985138542542L;
	
	/**
	 * Security Lock state.
	 */
	private int state;
	
	/**
	 * Constructor.
	 * @param source source (from who?).
	 * @param state Security Lock state.
	 * @see SecurityLockObserver#STATE_LOCKED
	 * @see SecurityLockObserver#STATE_UNLOCKED
	 */
	public SecurityLockStateChangeEvent(Object source, int state) {
		// EventObject throws IllegalArgumentException for a null source. state is not checked and
		// is stored as given.
		super(source);
		this.state = state;
	}
	
	/**
	 * Returns Security Lock state.
	 */
	public int getState() {
		return state;
	}
}
