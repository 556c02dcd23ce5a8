/*
 * Moves the entries whose resource URL equals the URL given at construction to the front and
 * leaves every other pair tied, so a stable sort keeps their existing order.
 */
package com.belrobex.dixim.android.util.customize;

import com.belrobex.dixim.android.util.ResInfo;

import java.util.Comparator;

/**
 * 選択画質コンパレータ
 *
 */
public class CustomResInfoSelectedComparator implements Comparator<ResInfo> {

	private static final int COMPARE_HOLD = -1;		// 左辺 < 右辺
	private static final int COMPARE_REVERSE = 1;	// 左辺 > 右辺
	private static final int COMPARE_HOLD_EQUAL = 0;	// 左辺 = 右辺

	private String url;

	public CustomResInfoSelectedComparator(String url) {
		this.url = url;
	}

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

		// Only a one-sided match decides; if both or neither match, or url is null, the result is
		// 0.
		if (isEqualResourceUrl(lhs, url) && !isEqualResourceUrl(rhs, url)) {
			return COMPARE_HOLD;
		}
		if (isEqualResourceUrl(rhs, url) && !isEqualResourceUrl(lhs, url)) {
			return COMPARE_REVERSE;
		}
		return COMPARE_HOLD_EQUAL;
	}

	/**
	 * リソースURLが一致。
	 * @param resInfo
	 * @param url
	 * @return true:等しい
	 */
	private boolean isEqualResourceUrl(ResInfo resInfo, String url) {
		// A null resource URL never matches.
		String resourceUrl = resInfo.getResourceUrl();
		return (null != resourceUrl && resourceUrl.equals(url));
	}

}
