/*
 * Converts ARIB external characters in text to replacement strings using a mapping table read from
 * XML. The constructor walks the pull parser from its current event to END_DOCUMENT. Each item
 * element supplies a code, and a text element inside it supplies the "jp" replacement. convert
 * then substitutes each mapped char and copies every other char unchanged.
 */
package com.belrobex.dixim.android.dms;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ARIB外字を外字対応表を元に文字列に変換するクラス
 */
public class AribExternalCharConverter {
	/**
	 * Maps a single UTF-16 char to its replacement. A code listed in more than one item keeps the
	 * last replacement read.
	 */
	private Map<Character, String> convertMap;

	public AribExternalCharConverter(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		convertMap = new HashMap<Character, String>();
		// A null parser leaves an empty map, so convert returns its input unchanged.
		if (parser == null)
			return;

		Character currentCode = null;
		while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getName().equalsIgnoreCase("item")) {
					String codeStr = parser.getAttributeValue(null, "code");
					// Integer.decode accepts decimal, "0x"/"#" hex and leading-0 octal. A missing
					// attribute or non-numeric text throws an unchecked exception instead of
					// IOException.
					int codeValue = Integer.decode(codeStr);
					if (currentCode != null) {
						throw new IOException("xml format error: nested items");
					} else if (codeValue < 0x0000 || codeValue == 0
							|| codeValue > 0xffff) {
						throw new IOException(
								"xml format error: invalid code value: "
										+ codeValue);
					} else {
						currentCode = new Character((char) codeValue);
					}
				} else if (parser.getName().equalsIgnoreCase("text")) {
					if (currentCode == null)
						throw new IOException(
								"xml format error: text without an item");
					String jp = parser.getAttributeValue(null, "jp");
					if (jp == null) {
						throw new IOException(
								"xml format error: no replacement string");
					} else {
						// Repeated text elements within one item overwrite each other, and the
						// last one wins.
						convertMap.put(currentCode, jp);
					}
				}
				// Unknowタグは読み飛ばす
			} else if (parser.getEventType() == XmlPullParser.END_TAG) {
				if (parser.getName().equalsIgnoreCase("item")) {
					// Closing the item clears the current code so the next item is not treated as
					// nested.
					currentCode = null;
				}
			}

			parser.next();
		}
	}

	public String convert(String input) {
		StringBuffer sb = new StringBuffer();
		// Works on single chars, so a surrogate pair is looked up as two separate keys. A null
		// input throws NullPointerException.
		for (int i = 0, len = input.length(); i < len; i++) {
			Character key = new Character(input.charAt(i));

			String replace = convertMap.get(key);
			if (replace == null) {
				// replaceがnullだったらAribExternalChar以外。
				// そのまま表示対象にする。
				sb.append(key);

			} else {
				// AribExternalCharなら置き換えた値にして表示対象にする
				sb.append(replace);
			}
		}
		return new String(sb);
	}
}
