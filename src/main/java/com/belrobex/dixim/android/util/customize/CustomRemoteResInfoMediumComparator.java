/*
 * Orders ResInfo entries for a medium-quality pick: a negative result puts lhs first, so sorting
 * places the preferred entry at the front. Nulls sort last, and entries that equals reports as the
 * same tie. Progressive entries go ahead of interlaced ones. Next, compareBitrate ranks entries by
 * their position against a 1.2 Mbps ceiling, and only a bitrate tie reaches compareResolution,
 * which puts the smaller value first.
 */
package com.belrobex.dixim.android.util.customize;

import com.belrobex.dixim.android.util.DidlParseUtil;
import com.belrobex.dixim.android.util.ResInfo;

import java.util.Comparator;

/**
 * カスタム相対評価画質・中 コンパレータ
 */
public class CustomRemoteResInfoMediumComparator implements Comparator<ResInfo> {

	private static final int COMPARE_HOLD = -1;	// 左辺 < 右辺
	private static final int COMPARE_REVERSE = 1;	// 左辺 > 右辺
	private static final int COMPARE_HOLD_EQUAL = 0;	// 左辺 = 右辺
	/**
	 * Splits the bitrate ranking: any value at or below this ceiling is preferred over any value
	 * above it.
	 */
	private static final float REMOTE_MEDIUM_LESS_THAN_BITRATE = 1.2f;	// 中想定最大ビットレート(Mbps)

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

		// インターレース属性と非インターレース属性の場合
		if(lhs.isDiximScanMethodInterlace() != rhs.isDiximScanMethodInterlace()) {
			if (lhs.isDiximScanMethodInterlace()) {
				return COMPARE_REVERSE;
			} else if (rhs.isDiximScanMethodInterlace()) {
				return COMPARE_HOLD;
			}
		}

		// ビットレートを比較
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
	 * @return 左辺が上位であれば負の値、同等であれば0、右辺が上位であれば正の値
	 */
	private int compareBitrate(float lhsBitrate, float rhsBitrate) {
		// A negative bitrate counts as unknown and sorts after any known one; two unknowns tie.
		if (lhsBitrate < 0 && rhsBitrate < 0) {
			return COMPARE_HOLD_EQUAL;
		}
		if (lhsBitrate < 0) {
			return COMPARE_REVERSE;
		}
		if (rhsBitrate < 0) {
			return COMPARE_HOLD;
		}

		// For example, 1.0 against 0.8 returns -1, so 1.0 sorts first.
		if (lhsBitrate <= REMOTE_MEDIUM_LESS_THAN_BITRATE && rhsBitrate <= REMOTE_MEDIUM_LESS_THAN_BITRATE) {
			if (lhsBitrate > rhsBitrate) {	// 想定最大ビットレート以下では、大きい方が上位
				return COMPARE_HOLD;
			}
			if (lhsBitrate < rhsBitrate) {	// 想定最大ビットレート以下では、大きい方が上位
				return COMPARE_REVERSE;
			}
			return COMPARE_HOLD_EQUAL;
		}
		if (lhsBitrate <= REMOTE_MEDIUM_LESS_THAN_BITRATE && rhsBitrate > REMOTE_MEDIUM_LESS_THAN_BITRATE) {	// 一方が想定最大ビットレートを超えていれば、想定最大ビットレート以下の方が上位
			return COMPARE_HOLD;
		}
		if (lhsBitrate > REMOTE_MEDIUM_LESS_THAN_BITRATE && rhsBitrate <= REMOTE_MEDIUM_LESS_THAN_BITRATE) {	// 一方が想定最大ビットレートを超えていれば、想定最大ビットレート以下の方が上位
			return COMPARE_REVERSE;
		}

		// Both rates are above the ceiling here, so the lower one wins: 3.0 against 2.0 returns 1,
		// placing 2.0 first, while 1.2 against 2.0 was already settled above with 1.2 first.
		if (lhsBitrate > rhsBitrate) {
			return COMPARE_REVERSE;
		}
		if (lhsBitrate < rhsBitrate) {
			return COMPARE_HOLD;
		}
		return COMPARE_HOLD_EQUAL;
	}

	/**
	 * 解像度を比較
	 *
	 * @param lhsResolution
	 * @param rhsResolution
	 * @return 左辺 < 右辺であれば負の値、左辺 = 右辺であれば0、左辺 > 右辺であれば正の値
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
		// Compares the ints that DidlParseUtil.getMultipliedResolution returns, with the smaller
		// sorting first, which is the reverse of the high-quality comparator.
		int lhs = DidlParseUtil.getMultipliedResolution(lhsResolution);
		int rhs = DidlParseUtil.getMultipliedResolution(rhsResolution);
		if (lhs < rhs) {
			return COMPARE_HOLD;
		}
		if (lhs > rhs) {
			return COMPARE_REVERSE;
		}
		return COMPARE_HOLD_EQUAL;

	}

}
