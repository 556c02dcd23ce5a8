/*
 * Decides whether a device is tuner-locked by reading its device description, pulling the text of
 * the sptv:X_SPTVCAP element and looking for a comma-separated entry that starts with TUNER-
 * followed by a number. getParentalLockHeader turns that into an X-ParentalLock header value,
 * appending Tuner/1.0 when the number is at least 1.0. Each header request fetches and parses the
 * description again; nothing is cached.
 */
package com.belrobex.dixim.android.dmp.customize;

import android.util.Log;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

import java.io.StringReader;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*
 * チューナーロック関連処理
 */
public class TunerLockUtil {
	
	/** チューナーロック値に対して未設定を表す値. */
	public static final float NO_VALUE = -1;

	/** チューナーロック値の接頭辞. */
	private static final String TUNER_PREFIX = "TUNER-";

	/** ロックを行う基準値. */
	private static final float THRESHOLD = 1.0f;


	/*
	 * ヘッダ文字列を取得
	 */
	public static String getParentalLockHeader(String udn) {
		// Without a lock the header name is still returned, with nothing after the colon.
		String parentalLockHeaderBase = "X-ParentalLock:";
        if( isParentalLocked(udn) ) {
            parentalLockHeaderBase += " Tuner/1.0";
        }
        return parentalLockHeaderBase;
	}
	
	/*
	 * デバイス情報からX_SPTVCAPの値を抽出する
	 */
	private static String extractSptvCap(final String body) {
		XmlPullParserFactory factory;
		XmlPullParser xpp;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		}

		try {
			xpp.setInput(new StringReader(body));
		} catch (XmlPullParserException e1) {
			Log.e("SPRLUtil", "XmlPullParserException.");
			return null;
		}

		try {
			String val = null;

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					// Matching uses the prefix as written in the document, not the namespace URI,
					// so the element under any other prefix is not found.
					if (xpp.getPrefix() != null
						&& xpp.getPrefix().equals("sptv")) {
						String tag = xpp.getName();
						if (tag != null && tag.equals("X_SPTVCAP")) {
							eventType = xpp.next();
							if (eventType == XmlPullParser.TEXT) {
								val = xpp.getText();
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// Returns at the closing tag of the first X_SPTVCAP, keeping only the text
					// event that directly follows its start tag.
					String tag = xpp.getPrefix() + ":" + xpp.getName();
					if (tag.equals("sptv:X_SPTVCAP")) {
						return val;
					}
				}
				eventType = xpp.next();
			}
			return val;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("SPRLUtil", "XmlPullParser Exception.");
			return null;
		}
    }

    /**
     * デバイスのチューナー情報を取得
     */
	public static float getTunerValue(final String udn) {
		String body = DmpHelper.getDeviceDescription(udn);
		float result = NO_VALUE;
        String sptvCapInfo = extractSptvCap(body);

        if (sptvCapInfo == null || sptvCapInfo.equals("")) {
            return result;
        }
		// Split drops trailing empty strings, so the added comma changes nothing. For TUNER-2.0,HD
		// the first entry gives 2.0 and the loop stops.
		String[] strAry = (sptvCapInfo + ",").split(",");
		for (String cap : strAry) {
			result = parseTunerValue(cap);
			if (result != NO_VALUE) {
				return result;
			}
		}
		return NO_VALUE;
	}

	/*
	 * 値を取得
	 */
	private static float parseTunerValue(final String capInfo) {
        if (capInfo == null || capInfo.equals("")) {
            return NO_VALUE;
        }
        // Upper-casing lets tuner-1 match, but leading whitespace is not trimmed, so an entry like
        // " TUNER-1" after a comma and space yields no value.
        String info = capInfo.toUpperCase(Locale.ENGLISH);
        if (info == null) {
            return NO_VALUE;
        }
        if (info.startsWith(TUNER_PREFIX)) {
            String tv_str = info.replaceFirst(TUNER_PREFIX, "");
            try {
                return Float.parseFloat(tv_str);
            } catch (NumberFormatException e) {
            	return NO_VALUE;
            }
        }
        return NO_VALUE;
	}

	/*
	 * デバイス情報元に判定
	 */
	private static boolean isParentalLocked(final String udn) {
		float val = getTunerValue(udn);
		// Missing or unparsable values are -1 and never reach the threshold; for example TUNER-0.5
		// is unlocked and TUNER-1 is locked.
		if (val >= THRESHOLD) {
			return true;
		}
		return false;
	}
}
