package com.belrobex.dixim.android.util;

/**
 * Helpers for the fields of a DIDL-Lite res protocolInfo
 * ("protocol:network:contentFormat:additionalInfo").
 */
public class DidlParseUtil {

	public static final String LOOPBACK_IP = "127.0.0.1";

	private static final String DTCP1HOST = "DTCP1HOST=";

	/** DLNA.ORG_FLAGS bits (the first 8 hex digits of the 32). */
	public static final int DLNA_FLAG_TM_S = 1 << 24;
	public static final int DLNA_FLAG_TM_I = 1 << 23;
	public static final int DLNA_FLAG_TM_B = 1 << 22;
	public static final int DLNA_FLAG_HTTP_STALLING = 1 << 21;

	/**
	 * Value of "KEY=value" in the ';'-separated additional info (fourth field), e.g. DLNA.ORG_PN.
	 * Null when the info is null or has no such key.
	 */
	public static String getValue(String additionalInfo, String key) {
		if (additionalInfo == null || key == null) {
			return null;
		}
		for (String param : additionalInfo.split(";")) {
			int eq = param.indexOf('=');
			if (eq > 0 && param.substring(0, eq).trim().equals(key)) {
				return param.substring(eq + 1).trim();
			}
		}
		return null;
	}

	/**
	 * MIME type of a content format: the part before the first ';' ("application/x-dtcp1" for
	 * "application/x-dtcp1;DTCP1HOST=...;CONTENTFORMAT=video/mpeg"). Null stays null.
	 */
	public static String getMimeType(String contentFormat) {
		if (contentFormat == null) {
			return null;
		}
		int semicolon = contentFormat.indexOf(';');
		return (semicolon < 0 ? contentFormat : contentFormat.substring(0, semicolon)).trim();
	}

	/**
	 * Width times height of a "WxH" resolution; 0 when it cannot be read.
	 */
	public static int getMultipliedResolution(String resolution) {
		if (resolution == null) {
			return 0;
		}
		int x = resolution.toLowerCase().indexOf('x');
		if (x < 0) {
			return 0;
		}
		try {
			return Integer.parseInt(resolution.substring(0, x).trim())
					* Integer.parseInt(resolution.substring(x + 1).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * DLNA.ORG_CI=1: the resource is converted (transcoded) from the original content.
	 */
	public static boolean isConverted(String additionalInfo) {
		return "1".equals(getValue(additionalInfo, "DLNA.ORG_CI"));
	}

	/**
	 * A DTCP protected resource (a profile named DTCP_... under any *_PN key) that may be
	 * transferred in background mode (DLNA.ORG_FLAGS tm-b), that is, downloaded.
	 */
	public static boolean isSecureDownloadItem(String additionalInfo) {
		if (additionalInfo == null) {
			return false;
		}
		boolean isDtcp = false;
		for (String param : additionalInfo.split(";")) {
			int eq = param.indexOf('=');
			if (eq > 0 && param.substring(0, eq).trim().endsWith("_PN")
					&& param.substring(eq + 1).trim().startsWith("DTCP_")) {
				isDtcp = true;
			}
		}
		return isDtcp && hasDlnaFlag(additionalInfo, DLNA_FLAG_TM_B);
	}

	/**
	 * Whether the primary DLNA.ORG_FLAGS word has the given bit; false without flags.
	 */
	public static boolean hasDlnaFlag(String additionalInfo, int flag) {
		String flags = getValue(additionalInfo, "DLNA.ORG_FLAGS");
		if (flags == null || flags.length() < 8) {
			return false;
		}
		try {
			return (Long.parseLong(flags.substring(0, 8), 16) & flag) != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Replaces the host of an URL with the loop-back address, keeping scheme, port and path.
	 */
	public static String changeURLToLoopBackIP(String url) {
		if (url == null) {
			return null;
		}
		int schemeEnd = url.indexOf("://");
		if (schemeEnd < 0) {
			return url;
		}
		int hostStart = schemeEnd + 3;
		int hostEnd;
		if (url.startsWith("[", hostStart)) {
			hostEnd = url.indexOf(']', hostStart) + 1;
			if (hostEnd <= 0) {
				return url;
			}
		} else {
			hostEnd = hostStart;
			while (hostEnd < url.length() && ":/?#".indexOf(url.charAt(hostEnd)) < 0) {
				hostEnd++;
			}
		}
		return url.substring(0, hostStart) + LOOPBACK_IP + url.substring(hostEnd);
	}

	/**
	 * Replaces the DTCP1HOST value of a content format with the loop-back address.
	 */
	public static String changeContentFormatToLoopBackIP(String contentFormat) {
		if (contentFormat == null) {
			return null;
		}
		int start = contentFormat.indexOf(DTCP1HOST);
		if (start < 0) {
			return contentFormat;
		}
		start += DTCP1HOST.length();
		int end = contentFormat.indexOf(';', start);
		if (end < 0) {
			end = contentFormat.length();
		}
		return contentFormat.substring(0, start) + LOOPBACK_IP + contentFormat.substring(end);
	}
}
