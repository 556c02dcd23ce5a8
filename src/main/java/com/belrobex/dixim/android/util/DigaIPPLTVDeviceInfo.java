/*
 * Holds the IPPLTV capability data a device reports in XML. A static factory pull-parses
 * vli-prefixed elements into a list flag, a version, recording modes and a capability string. The
 * getters work out from these whether IPPLTV is supported and which type applies.
 * isSupportedIPPLTV and getTypeIPPLTV both go through getModeIPPLTV, which needs the list flag and
 * a version of at least 1.0. Instances are Parcelable, writing and reading the four fields in one
 * fixed order.
 */
package com.belrobex.dixim.android.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DigaIPPLTVDeviceInfo implements Parcelable {
	/**
	 * Set once a vli:X_IPPLTV_LIST start tag has been seen.
	 */
	private boolean isIPPLTVList = false;
	private String version;
	private String recMode;
	private String cap;

	/**
	 * IPPLTVにも使わない？
	 */
	public static final int MODE_NOMAL_SRS = 0;

	/**
	 * IPPLTVに対応？
	 */
	public static final int MODE_IPPLTV = 1;

	public DigaIPPLTVDeviceInfo(boolean isList, final String version,
			final String recMode, final String cap) {
		this.isIPPLTVList = isList;
		this.version = version;
		this.recMode = recMode;
		this.cap = cap;
	}

	/**
	 * Returns null when the parser can't be built, input can't be set, parsing throws, or no
	 * version text is found; recMode and cap may stay null.
	 */
	private static DigaIPPLTVDeviceInfo createIPPLTVDeviceInfo(String xml) {
		XmlPullParserFactory factory = null;
		XmlPullParser parser = null;

		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
			return null;
		}

		try {
			parser.setInput(new StringReader(xml));
		} catch (XmlPullParserException e) {
			Log.e("DigaIPPLTVDeviceInfo", "XmlPullParserException.");
			return null;
		}

		String version = null;
		String recMode = null;
		String cap = null;

		boolean isList = false;
		try {
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					// Only elements whose prefix is literally vli count, whatever URI it is bound
					// to; with namespace awareness on, unprefixed elements report a null prefix
					// and are skipped.
					if ((parser.getPrefix() != null)
							&& parser.getPrefix().equals("vli")) {
						final String tagName = parser.getName();
						if (tagName != null) {
							if (tagName.equals("X_IPPLTV_LIST")) {
								isList = true;
							} else if (tagName.equals("X_IPPLTV_VERSION")) {
								// The element's text is expected as the very next event; for an
								// empty element that event is its END_TAG, the field stays null,
								// and the loop's own next call then moves past it.
								if (parser.next() == XmlPullParser.TEXT) {
									version = parser.getText();

								}
							} else if (tagName.equals("X_IPPLTV_RECMODE")) {
								if (parser.next() == XmlPullParser.TEXT) {
									recMode = parser.getText();
								}
							} else if (tagName.equals("X_IPPLTV_CAP")) {
								if (parser.next() == XmlPullParser.TEXT) {
									cap = parser.getText();
								}
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// A missing prefix concatenates as the word null, so only a prefixed
					// vli:X_IPPLTV_LIST end tag stops the scan early; otherwise parsing runs to
					// END_DOCUMENT.
					if ((parser.getPrefix() + ":" + parser.getName())
							.equals("vli:X_IPPLTV_LIST")) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DigaIPPLTVDeviceInfo", "XmlPullParser Exception.");
			return null;
		}
		Log.d("DigaIPPLTVDeviceInfo", "version=" + version + ", recMode="
				+ recMode + ", cap=" + cap);
		// A document with the list tag but no X_IPPLTV_VERSION text still yields no object.
		if (version == null) return null;
		return new DigaIPPLTVDeviceInfo(isList, version, recMode, cap);
	}

	/**
	 * Null or empty input returns null before any parser is created.
	 */
	public static DigaIPPLTVDeviceInfo getIPPLTVDeviceInfo(String xml) {
		if ((xml == null) || xml.equals("")) {
			return null;
		}
		return DigaIPPLTVDeviceInfo.createIPPLTVDeviceInfo(xml);
	}

	/**
	 * Strips the first IPPLTV- and parses the rest as a float. IPPLTV-2.00 gives 2.0 and passes,
	 * IPPLTV-0.90 gives 0.9 and fails, and text that is not a number also gives false.
	 */
	private boolean isIPPLTVModeVersion(final String versionStr) {
		if (versionStr == null) {
			return false;
		}
		String newVersionString = versionStr.replaceFirst("IPPLTV-", ""); // versionがIPPLTV-2.00の様に返ってくるのでtrim
		try {
			float versionFloat = Float.parseFloat(newVersionString);
			if (versionFloat >= 1.0) {
				return true;
			}
		} catch (NumberFormatException ignored) {
		}
		return false;
	}

	public int getModeIPPLTV() {
		if (isIPPLTVList && isIPPLTVModeVersion(version)) {
			return MODE_IPPLTV;
		} else {
			return MODE_NOMAL_SRS;
		}
	}

	/**
	 * 対応recMode一覧の取得
	 *
	 * @return 対応recMode一覧
	 */
	public String[] getRecModeArray() {
		// A value such as A,B splits into two entries; any spaces around the commas stay inside
		// the entries.
		if (recMode == null) {
			return null;
		}
		return recMode.split(",");
	}

	/**
	 * ビデオ種別の取得
	 *
	 * @return ビデオ種別
	 */
	public int getTypeIPPLTV() {
		// Returns -1 for an unsupported device, 1 when cap is exactly REC_PAUSE, and 0 for any
		// other or missing cap.
		if (!isSupportedIPPLTV()) {
			return -1;
		}

		if (cap != null) {
			if (cap.equals("REC_PAUSE")) {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * IPPLTVサポート可否の判断
	 *
	 * @return 対応機器: true, 非対応機器: false
	 */
	public boolean isSupportedIPPLTV() {
		return (getModeIPPLTV() == DigaIPPLTVDeviceInfo.MODE_IPPLTV);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// The flag travels as a one-element boolean array. The Parcel constructor reads it back
		// the same way, and both sides must keep this field order.
		dest.writeBooleanArray(new boolean[]{
				isIPPLTVList
		});
		dest.writeString(version);
		dest.writeString(recMode);
		dest.writeString(cap);
	}

	protected DigaIPPLTVDeviceInfo(Parcel in) {
		// readBooleanArray needs an array of the written length, which is one.
		boolean[] tmp = new boolean[1];
		tmp[0] = false;
		in.readBooleanArray(tmp);
		isIPPLTVList = tmp[0];
		version = in.readString();
		recMode = in.readString();
		cap = in.readString();
	}

	public static final Parcelable.Creator<DigaIPPLTVDeviceInfo> CREATOR
			= new Parcelable.Creator<DigaIPPLTVDeviceInfo>() {
		@Override
		public DigaIPPLTVDeviceInfo createFromParcel(Parcel in) {
			return new DigaIPPLTVDeviceInfo(in);
		}

		@Override
		public DigaIPPLTVDeviceInfo[] newArray(int size) {
			return new DigaIPPLTVDeviceInfo[size];
		}
	};
}
