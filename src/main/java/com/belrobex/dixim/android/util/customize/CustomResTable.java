/*
 * Maps a fixed set of resolution strings to a bitrate limit and tells callers whether a bitrate
 * exceeds the limit for its resolution.
 */
package com.belrobex.dixim.android.util.customize;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom parameters table class.
 */
public class CustomResTable {
	final static public String RESOLUTION_640x360 = "640x360";
	final static public String RESOLUTION_640x480 = "640x480";
	final static public String RESOLUTION_720x480 = "720x480";
	final static public String RESOLUTION_960x540 = "960x540";
	final static public String RESOLUTION_1280x720 = "1280x720";
	final static public String RESOLUTION_1920x1080 = "1920x1080";

	/**
	 * 262144 is 256×1024 and 1048576 is 1024×1024; the two 640-wide sizes get the lower limit, and
	 * the other four get the higher one.
	 */
	final static public Integer limitBitrateLow = Integer.valueOf(262144);
	final static public Integer limitBitrateHigh = Integer.valueOf(1048576);

	static Map<String, Integer> bitrateMap;

	static {
		bitrateMap = new HashMap<String, Integer>();
		bitrateMap.put(RESOLUTION_640x360, limitBitrateLow);
		bitrateMap.put(RESOLUTION_640x480, limitBitrateLow);
		bitrateMap.put(RESOLUTION_720x480, limitBitrateHigh);
		bitrateMap.put(RESOLUTION_960x540, limitBitrateHigh);
		bitrateMap.put(RESOLUTION_1280x720, limitBitrateHigh);
		bitrateMap.put(RESOLUTION_1920x1080, limitBitrateHigh);
	}

	public static boolean isGreaterBitrateThanLimit(String resolution, Integer bitrate) {
		// A resolution not in the table, such as 1440x1080, is never over the limit. Otherwise the
		// test is strict: 720x480 with 1048576 gives false, and with 1048577 gives true.
		if (!bitrateMap.containsKey(resolution)) {
			return false;
		}
		return (bitrate.intValue() > bitrateMap.get(resolution).intValue()) ? true : false;
	}

}
