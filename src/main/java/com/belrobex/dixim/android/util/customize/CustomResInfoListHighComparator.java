/*
 * Orders ResInfo entries for a high-quality pick: a negative result puts lhs first, so sorting
 * places the preferred entry at the front. After the null and equals checks, compareBitrate
 * decides, and only a bitrate tie reaches compareResolution. The DLNA.ORG_CI comparator subclasses
 * this and calls compare as its tiebreak.
 */
package com.belrobex.dixim.android.util.customize;

import com.belrobex.dixim.android.util.DidlParseUtil;
import com.belrobex.dixim.android.util.ResInfo;

import java.util.Comparator;

/**
 * カスタム相対評価画質・高 コンパレータ
 *
 */
public class CustomResInfoListHighComparator implements Comparator<ResInfo> {

	private static final int COMPARE_HOLD = -1;		// 左辺 < 右辺
	private static final int COMPARE_REVERSE = 1;	// 左辺 > 右辺
	private static final int COMPARE_HOLD_EQUAL = 0;	// 左辺 = 右辺

	@Override
	public int compare(ResInfo lhs, ResInfo rhs) {
		if (null == lhs && null == rhs) {
			return COMPARE_HOLD_EQUAL;
		}
		if (null == lhs) {
			return COMPARE_REVERSE;
		}
		if (null == rhs) {
			return COMPARE_HOLD;
		}
		if (lhs.equals(rhs)) {
			return COMPARE_HOLD_EQUAL;
		}

		int resultBitrate = compareBitrate(lhs.getBitrateMbps(), rhs.getBitrateMbps());
		if (COMPARE_HOLD_EQUAL != resultBitrate) {
			return resultBitrate;
		}

		return compareResolution(lhs.getResolution(), rhs.getResolution());
	}

	/**
	 * ビットレートを比較
	 * 
	 * @param lhsBitrate
	 * @param rhsBitrate
	 * @return 左辺 > 右辺であれば負の値、左辺 = 右辺であれば0、左辺 < 右辺であれば正の値
	 */
	private int compareBitrate(float lhsBitrate, float rhsBitrate) {
		// Negative bitrates count as unknown and sort last; otherwise the higher rate sorts first,
		// so 4.0 against 2.5 returns -1.
		if (lhsBitrate < 0 && rhsBitrate < 0) {
			return COMPARE_HOLD_EQUAL;
		}
		if (lhsBitrate < 0) {
			return COMPARE_REVERSE;
		}
		if (rhsBitrate < 0) {
			return COMPARE_HOLD;
		} 

		if (lhsBitrate > rhsBitrate) {
			return COMPARE_HOLD;
		}
		if (lhsBitrate < rhsBitrate) {
			return COMPARE_REVERSE;
		}
		return COMPARE_HOLD_EQUAL;
	}

	/**
	 * 解像度を比較
	 * 
	 * @param lhsResolution
	 * @param rhsResolution
	 * @return 左辺 > 右辺であれば負の値、左辺 = 右辺であれば0、左辺 < 右辺であれば正の値
	 */
	private int compareResolution(String lhsResolution, String rhsResolution) {
		if (null == lhsResolution && null == rhsResolution) {
			return COMPARE_HOLD_EQUAL;
		}
		// A null resolution sorts after any present one.
		if (null == lhsResolution) {
			return COMPARE_REVERSE;
		}
		if (null == rhsResolution) {
			return COMPARE_HOLD;
		}
		int lhs = DidlParseUtil.getMultipliedResolution(lhsResolution);
		int rhs = DidlParseUtil.getMultipliedResolution(rhsResolution);
		// The larger getMultipliedResolution value sorts first, so this returns 1 when lhs is
		// smaller; equal values leave the two entries tied.
		if (lhs < rhs) {
			return COMPARE_REVERSE;
		}
		if (lhs > rhs) {
			return COMPARE_HOLD;
		}
		return COMPARE_HOLD_EQUAL;

	}
}
