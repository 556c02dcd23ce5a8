package com.belrobex.dixim.android.remoteaccess;

/**
 * Drag API Method return value
 *
 */
public class DragCPErrorCode {

	/** Internal error **/
	public static final int RATUN_MANAGER_ERROR_CODE_INTERNAL					= 1200;
	/** No initialized **/
	public static final int RATUN_MANAGER_ERROR_CODE_NOT_INITIALIZED			= 1201;
	/**
	 * End status of RATUN server
	 * RATUN_SC_TEMPORARILY_UNAVAILABLE(480)
	 */
	public static final int RATUN_SC_TEMPORARILY_UNAVAILABLE					= 480;
	/**
	 * End status of RATUN server
	 * RATUN_SC_NOT_FOUND(404)
	 */
	public static final int RATUN_SC_NOT_FOUND									= 404;
	/**
	 * End status of RATUN server
	 * RATUN_SC_REQUEST_TIMEOUT(408)
	 */
	public static final int RATUN_SC_REQUEST_TIMEOUT							= 408;
	/**
	 * End status of RATUN server
	 * RATUN_SC_BUSY_HERE(486)
	 */
	public static final int RATUN_SC_BUSY_HERE									= 486;
	/**
	 * End status of RATUN server
	 * RATUN_SC_SERVICE_UNAVAILABLE(503)
	 */
	public static final int RATUN_SC_SERVICE_UNAVAILABLE						= 503;
	/**
	 * End status of RATUN server
	 * RATUN_SC_NOT_ACCEPTABLE_HERE(488)
	 */
	public static final int RATUN_SC_NOT_ACCEPTABLE_HERE						= 488;
	/**
	 * Cannot register to RATUN server.
	 * Exceeded Cert-D
	 */
	public static final int RATUN_MANAGER_ERROR_CODE_AUTH_ERROR_EXCEEDED_CERT_D	= 2019;
	/**
	 * Cannot register to RATUN server.
	 * Exceeded Public-Ticket
	 */
	public static final int RATUN_MANAGER_ERROR_CODE_AUTH_ERROR_EXCEEDED_TICKET_1	= 2020;
	/**
	 * Cannot register to RATUN server.
	 * Exceeded Drag-Ticket
	 */
	public static final int RATUN_MANAGER_ERROR_CODE_AUTH_ERROR_EXCEEDED_TICKET_2	= 2021;
	/**
	 * Cannot register to RATUN server.
	 * Need to re-get a ticket
	 */
	public static final int RATUN_MANAGER_ERROR_CODE_AUTH_ERROR_REGET_TICKET	= 2022;
	/**
	 * Cannot register to RATUN server.
	 * Need to re-get a ticket due to instruction of registration procedure
	 */
	public static final int RATUN_MANAGER_ERROR_CODE_AUTH_ERROR_INSTRUCT_REG_PROC	= 2024;
	/**
	 * Cannot register to RATUN server.
	 * Need to re-get a ticket due to instruction of updating procedure through registration
	 */
	public static final int RATUN_MANAGER_ERROR_CODE_AUTH_ERROR_INSTRUCT_UPD_PROC	= 2025;
	/**
	 * Cannot register to Ratun server.
	 * Other reason
	 */
	public static final int RATUN_MANAGER_ERROR_CODE_AUTH_ERROR 				= 2026;

	/** To get a ticket with Drag certificate, fail because NAT type is unknown */
	public static final int RATUN_MANAGER_ERROR_CODE_NETTYPE_UNKNOWN			= 1501;
	/** To get a ticket with Drag certificate, fail because NAT type is blocked */
	public static final int RATUN_MANAGER_ERROR_CODE_NETTYPE_BLOCKED			= 1502;
	/** To get a ticket with Drag certificate, fail because NAT type is symmetric */
	public static final int RATUN_MANAGER_ERROR_CODE_NETTYPE_SYMMETRIC			= 1503;

	/**
	 * This stray semicolon is an empty member declaration and has no effect. The value ranges do
	 * not overlap: 404–503 repeat server end statuses, 1200–1201 are manager errors, 1501–1503 are
	 * NAT type failures, and 2019–2026 are registration failures. A caller can therefore tell the
	 * source of a code from its value alone. 2023 has no constant in this class, so a new code
	 * should not reuse a value already listed.
	 */
	;
}
