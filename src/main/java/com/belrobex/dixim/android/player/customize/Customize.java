package com.belrobex.dixim.android.player.customize;

/**
 * SecurePlayer about custmizing
 */
public class Customize {
	/**
	 * The time(in milliseconds) to hide control console until it hide after touched
	 */
	public static final int  PLAYER_OSD_HIDE_TIME_MS = 5 * 1000;

	/**
	 * true: output log file
	 */
	public static final boolean SECUREPLAYER_OUTPUT_LOG_FILE = false;

	/**
	 * true: use ExternalDisplayPresentation feature
	 */
	public static final boolean SECUREPLAYER_USE_EXTERNAL_DISPLAY_PRESENTATION = true;

}
