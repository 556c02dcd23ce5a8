/*
 * Sorts ResInfo candidates for a low local pick; a negative result puts object1 first. Null
 * entries go last and progressive entries before interlaced ones; bitrate decides next. Entries at
 * or below 2.0 Mbps come before those above it. Under the cap the higher bitrate goes first, and
 * over it the lower one. For example, 1.5 comes before 1.0, 1.5 before 3.0, and 3.0 before 5.0.
 * Ties fall to resolution, larger first, as measured by DidlParseUtil.getMultipliedResolution.
 */
package com.belrobex.dixim.android.util.customize;

import com.belrobex.dixim.android.util.DidlParseUtil;
import com.belrobex.dixim.android.util.ResInfo;

import java.util.Comparator;

/**
 * Local 解像度(低) comparator
 *
 */
public class CustomLocalResInfoLowComparator implements Comparator<ResInfo> {
	private static final int COMPARE_REVERSE = 1;
	private static final int COMPARE_HOLD = -1;
	private static final int COMPARE_HOLD_EQUAL = 0;
	/**
	 * Cap in Mbps; a bitrate equal to the cap counts as within range.
	 */
	private static final float LOCAL_LOW_LESS_THAN_BITRATE = 2.0f;

	private int compareResolution(String res1, String res2) {
		if (res1 == null && res2 == null) return COMPARE_HOLD_EQUAL;
		if (res1 == null && res2 != null) return COMPARE_REVERSE; //res2 is higher
		if (res1 != null && res2 == null) return COMPARE_HOLD; //res1 is higher
		int value1 = DidlParseUtil.getMultipliedResolution(res1);
		int value2 = DidlParseUtil.getMultipliedResolution(res2);
		// Larger multiplied resolution sorts first in this comparator.
		return (value1 > value2) ? COMPARE_HOLD : (value1 < value2) ? COMPARE_REVERSE : COMPARE_HOLD_EQUAL;
	}

	@Override
	public int compare(ResInfo object1, ResInfo object2) {

		if (object1 == null && object2 == null) return COMPARE_HOLD_EQUAL;
		if (object1 == null && object2 != null) return COMPARE_REVERSE; //res2 is higher
		if (object1 != null && object2 == null) return COMPARE_HOLD; //res1 is higher
		// Equal objects return 0 before any field is read.
		if (object1.equals(object2)) return COMPARE_HOLD_EQUAL;
		
		// When the interlace flags differ, the progressive entry always wins, whatever the
		// bitrate.
		if (object1.isDiximScanMethodInterlace() != object2.isDiximScanMethodInterlace()) {
			if (object1.isDiximScanMethodInterlace()) return COMPARE_REVERSE; //res2 is higher
			if (object2.isDiximScanMethodInterlace()) return COMPARE_HOLD; //res1 is higher
		}
		int ret = this.compareBitrate(object1.getBitrateMbps(),object2.getBitrateMbps());
		return ret != 0 ? ret : this.compareResolution(object1.getResolution(), object2.getResolution());

	}

	private int compareBitrate(float bitrate1, float bitrate2) {
		// A negative bitrate counts as missing: two missing values tie, and a single missing one
		// sorts after the valid one.
		if(bitrate1 < 0.0f && bitrate2 < 0.0f) return COMPARE_HOLD_EQUAL;
		if(bitrate1 < 0.0f) return COMPARE_REVERSE; //res2 is higher
		if(bitrate2 < 0.0f) return COMPARE_HOLD; //res1 is higher

		if (bitrate1 <= LOCAL_LOW_LESS_THAN_BITRATE &&
				bitrate2 <= LOCAL_LOW_LESS_THAN_BITRATE) {
			return (bitrate1 > bitrate2) ? COMPARE_HOLD : (bitrate1 < bitrate2) ? COMPARE_REVERSE : COMPARE_HOLD_EQUAL;
		}
		else if (bitrate1 <= LOCAL_LOW_LESS_THAN_BITRATE &&
				bitrate2 > LOCAL_LOW_LESS_THAN_BITRATE) {
			return COMPARE_HOLD; //res1 is higher
		}
		else if(bitrate1 > LOCAL_LOW_LESS_THAN_BITRATE &&
				bitrate2 <= LOCAL_LOW_LESS_THAN_BITRATE) {
			return COMPARE_REVERSE; //res2 is higher
		}
		else{
			// Both are above the cap, so the one nearer the cap sorts first; for example, 3.0
			// comes before 5.0.
			return (bitrate1 > bitrate2) ? COMPARE_REVERSE : (bitrate1 < bitrate2) ? COMPARE_HOLD : COMPARE_HOLD_EQUAL;
		}
	}
}
