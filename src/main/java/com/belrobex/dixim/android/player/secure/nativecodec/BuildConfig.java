package com.belrobex.dixim.android.player.secure.nativecodec;

/**
 * Build options of the native codec player.
 */
public final class BuildConfig {

	/** Prefixes of MPEG-2 decoder names that are not used. */
	public static final String[] OPTION_EXCLUDED_MPEG2_CODEC_LIST = new String[] {};

	private BuildConfig() {
	}
}
