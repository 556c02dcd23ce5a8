/*
 * Names the broadcast action for Drag CP state changes and the extra key that carries the new
 * state.
 */
package com.belrobex.dixim.android.remoteaccess;

/**
 * Drag CP Daemon state definition
 */
public class DragCPDaemonDefinitions {

	public static final String ACTION_STATE_CHANGE    = DragCPDaemonDefinitions.class.getName() + ".STATE_CHANGE_ACTION";
	public static final String EXTRA_DRAG_CP_STATE    = "drag_cp_state";
}
