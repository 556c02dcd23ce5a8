package com.belrobex.dixim.android.remoteaccess;

/**
 * Drag CP Connection State
 */
public class DragCPConnectionState {

	/** Unknown */
	public static final int UNKNOWN					= 0;
	/** Connection Ready */
	public static final int READY					= 1;
	/** Connected */
	public static final int CONNECTED				= 2;
	/** Detected Disconnection */
	public static final int DETECTED_DISCONNECTION	= 3;
	/** Gave Up Reconection Attempt **/
	public static final int GAVEUP_RECONNECTION		= 4;
};
