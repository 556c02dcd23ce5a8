/*
 * Parses a semicolon-separated parameter string into host, port, RA port and content-format values
 * and holds them unchanged. createFromContentFormat walks the string one segment at a time. It
 * recognises the DTCP1HOST=, DTCP1PORT=, DTCP1RAPORT= and CONTENTFORMAT= prefixes and ignores
 * every other segment. It returns an instance only when a DTCP1HOST segment was found.
 */
package com.belrobex.dixim.android.secureplayer.helper;

/**
 * Content Format のパラメータ解析クラス
 */
public class DtcpIpInfo {

	private final String akeHost;
	private final int akePort;
	private final int raAkePort;
	private final String contentFormat;
	
	/**
	 * コンストラクタ
	 * @param akeHost DTCP1HOSTの値
	 * @param akePort DTCP1PORTの値
	 * @param raAkePort DTCP1RAPORTの値
	 * @param contentFormat CONTENTFORMATの値
	 */
	private DtcpIpInfo(String akeHost, int akePort, int raAkePort, String contentFormat) {
		this.akeHost = akeHost;
		this.akePort = akePort;
		this.raAkePort = raAkePort;
		this.contentFormat = contentFormat;
	}
	
	/**
	 * CONTENT_FORMATから当クラスのインスタンスを生成する
	 * @param contentFormat content format文字列
	 * @return 生成したインスタンス (DTCP1HOST が無い場合は null)
	 */
	public static DtcpIpInfo createFromContentFormat(final String contentFormat) {
		if (null == contentFormat) {
			return null;
		}

		String akeHost = null;
		int akePort = 0;
		int raAkePort = 0;
		// Without a CONTENTFORMAT segment, the whole input string becomes the format.
		String format = contentFormat;

		String param = contentFormat;
		// Example: DTCP1HOST=h;DTCP1PORT=8000;CONTENTFORMAT="x" gives host h, port 8000, RA port 0
		// and format x. Empty input skips the loop and returns null.
		while (0 < param.length()) {
			String right;
			int index = param.indexOf(";");
			// The last segment has no semicolon; an empty right makes the loop end after it.
			if (index < 0) {
				right = "";
			} else {
				right = param.substring(index + 1, param.length());
				param = param.substring(0, index);
			}
			
			if (param.startsWith("DTCP1HOST=")) {
				akeHost = param.substring("DTCP1HOST=".length());
			} else if (param.startsWith("DTCP1PORT=")) {
				String value = param.substring("DTCP1PORT=".length());
				// A non-numeric value throws NumberFormatException out of this method. If a key is
				// repeated, the later value wins.
				akePort = Integer.parseInt(value);
			} else if (param.startsWith("DTCP1RAPORT=")) {
				String value = param.substring("DTCP1RAPORT=".length());
				raAkePort = Integer.parseInt(value);
			} else if (param.startsWith("CONTENTFORMAT=")) {
				format = param.substring("CONTENTFORMAT=".length());
				// One quote is stripped from each end, each end independently.
				if (format.startsWith("\"")) {
					format = format.substring(1);
				}
				if (format.endsWith("\"")) {
					format = format.substring(0, format.length()-1);
				}
			}
			
			param = right;
		}

		// AKE ホストの値を基準にインスタンス生成を決める
		if (null == akeHost) {
			// Port values alone are not enough; a missing host gives null even when other keys
			// were parsed.
			return null;
		}

		return new DtcpIpInfo(akeHost, akePort, raAkePort, format);
	}
	
	/**
	 * DTCP1HOST の値を取得する
	 * @return DTCP1HOST の値
	 */
	public String getAkeHost() {
		return this.akeHost;
	}

	/**
	 * DTCP1PORTの値を取得する
	 * @return DTCP1PORTの値
	 */
	public int getAkePort() {
		return this.akePort;
	}
	

	/**
	 * CONTENTFORMATから値を取得する
	 * @return CONTENTFORMATの値
	 */
	public String getContentFormat() {
		return this.contentFormat;
	}

	/**
	 * DTCP1RAPORTの値を取得する
	 * @return DTCP1RAPORTの値
	 */
	public int getRaAkePort() {
		return this.raAkePort;
	}
}
