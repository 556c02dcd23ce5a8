/*
 * Holds base URLs and relative page paths, with getters. The getters only return strings that were
 * built once at class initialization by joining a base, a path and a version segment.
 */
package com.belrobex.dixim.android.definitions;

public class DiximUrls {
	private final static String vendorBaseUrl = "https://www.vendor.example/";
	private final static String diximBaseUrl = "https://www.mediaservice.example/";
	/**
	 * Bases end in a slash and paths have no leading one, so joining them by plain concatenation
	 * yields exactly one slash between them.
	 */
	public final static String servicePath = "sp/service/";
	private final static String dmpUrl = vendorBaseUrl + "sp/dmp/";
	private final static String versionPath = "4_1/";
	/**
	 * Resolves to the vendor base followed by "sp/dmp/4_1/".
	 */
	private final static String dmp41Url = dmpUrl + versionPath;
	private final static String diximNetUrl = vendorBaseUrl + "netservice/";

	public final static String agreementPage = "sp/agreement/index.htm";
	public final static String indexPage = "index.htm";

	public static final String privacyPath = "terms/privacy/";

	public final static String networkIndexPage = "network/index.htm";
	public final static String autoDownloadHowtoPage = "howto/autodl.htm";
	public final static String howtoPage = "service/howto.htm";
	public final static String supportIndexPage = "support/index.htm";
	public final static String partnerSupportUrl = "https://www.partner.example/jp-ja/catv-support";

	public static String getVendorBaseUrl() {
		return vendorBaseUrl;
	}

	/**
	 * The homepage, base and vendor-base getters all return the same string.
	 */
	public static String getHomepageUrl() {
		return vendorBaseUrl;
	}

	public static String getBaseUrl() {
		return vendorBaseUrl;
	}

	public static String getDiximBaseUrl() {
		return diximBaseUrl;
	}

	/**
	 * Returns a relative path, not a full URL. For code "E12" the result is
	 * "support/index.htm?error=E12". The code is appended without URL encoding, and a null code
	 * becomes the text "null".
	 */
	public static String getSupportErrorUrl(String support_code) {
		return supportIndexPage + "?error=" + support_code;
	}

	public static String getDiximNetUrl() {
		return diximNetUrl;
	}

	public static String getDmp41Url() {
		return dmp41Url;
	}

	public static String getDmpUrl() {
		return dmpUrl;
	}
}
