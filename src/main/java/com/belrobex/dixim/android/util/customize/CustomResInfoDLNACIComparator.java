/*
 * Puts entries whose DLNA.ORG_CI value in the additional info parses to 0 ahead of all others.
 * When both or neither have it, the inherited high-quality ordering of bitrate then resolution
 * decides.
 */
package com.belrobex.dixim.android.util.customize;

import com.belrobex.dixim.android.util.DidlParseUtil;
import com.belrobex.dixim.android.util.ResInfo;

/**
 * カスタムDLNA.ORG_CIコンパレータ
 *
 */
public class CustomResInfoDLNACIComparator extends CustomResInfoListHighComparator {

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

		// DLNA.ORG_CI属性の認識
		boolean lblCiZero = isDLNACIZero(lhs.getAdditionalInfo());
		boolean rblCiZero = isDLNACIZero(rhs.getAdditionalInfo());
		
		// Only a mismatch decides here: rblCiZero true means rhs has CI 0, so lhs sorts after it.
		if (lblCiZero == rblCiZero) {
			return super.compare(lhs, rhs);
		}
		return rblCiZero ? COMPARE_REVERSE : COMPARE_HOLD;
	}

	/**
	 * DLNA.ORG_CIが0か
	 * 
	 * @param additionalInfo
	 * @return true:DLNA.ORG_CIが0のとき
	 */
	private boolean isDLNACIZero(String additionalInfo) {
		if (null == additionalInfo) {
			return false;
		}
		String dlnaCI = DidlParseUtil.getValue(additionalInfo, "DLNA.ORG_CI");
		// A missing or non-numeric value becomes -1, so it never counts as 0; "1" and "abc" both
		// give false.
		Integer ci = parseInt(dlnaCI);
		return (0 == ci.intValue());
	}

	/**
	 * 文字列の整数値変換
	 * 
	 * @param value
	 * @return 変換後の整数値、もしくは失敗時には-1
	 */
	private Integer parseInt(String value) {
		Integer ret = Integer.valueOf(-1);
		if (null == value) {
			return ret;
		}

		try {
			ret = Integer.parseInt(value);
		} catch (NumberFormatException ex) {
		}
		return ret;
	}

}
