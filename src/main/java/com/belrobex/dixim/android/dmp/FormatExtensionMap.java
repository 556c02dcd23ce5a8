/*
 * Looks up a file extension for a media format profile name in a fixed static table. The table is
 * filled once, in the instance initializer of an anonymous HashMap subclass, with audio,
 * still-image and video profiles grouped together; getExtension is a plain lookup into it.
 */
package com.belrobex.dixim.android.dmp;

import java.util.HashMap;
import java.util.Map;

public class FormatExtensionMap {

	/**
	 * The initializer block below fills this anonymous HashMap subclass; keys are profile names
	 * and values are extensions without a leading dot. Putting the same key again only replaces
	 * its value.
	 */
	private static Map<String, String> extensionByFormat = new HashMap<String, String>() {
		// The anonymous subclass is Serializable through HashMap, so it declares its own
		// serialVersionUID.
		private static final long serialVersionUID = -3980796474261151559L;

		{
			// オーディオ系
			put("LPCM", "lpcm");
			// AAC and HE-AAC variants in both ADTS and ISO forms all map to m4a.
			put("AAC_ADTS", "m4a");
			put("AAC_ADTS_320", "m4a");
			put("AAC_ISO", "m4a");
			put("AAC_ISO_320", "m4a");
			put("AAC_ISO_320", "m4a");
			put("HEAAC_L2_ADTS", "m4a");
			put("HEAAC_L2_ISO", "m4a");
			put("HEAAC_L3_ADTS", "m4a");
			put("HEAAC_L3_ISO", "m4a");
			put("MP3", "mp3");
			put("MP3X", "mp3");
			put("WMABASE", "wma");
			put("WMAFULL", "wma");
			put("WMAPRO", "wma");

			// 静止画系
			put("JPEG_SM", "jpeg");
			put("JPEG_MED", "jpeg");
			put("JPEG_LRG", "jpeg");
			put("JPEG_TN", "jpeg");
			put("PNG_TN", "png");
			put("PNG_LRG", "png");

			// ビデオ系
			// MP4
			put("AVC_MP4_BL_L3_SD_AAC", "mp4");
			put("AVC_MP4_BL_L3L_SD_AAC", "mp4");
			put("AVC_MP4_BL_L3L_SD_HEAAC", "mp4");
			put("AVC_MP4_BL_L2_CIF30_AAC", "mp4");
			put("AVC_MP4_BL_CIF30_AAC_MULT5", "mp4");
			put("AVC_MP4_BL_CIF30_HEAAC_L2", "mp4");
			put("AVC_MP4_BL_CIF30_MPEG1_L3", "mp4");
			put("AVC_MP4_BL_CIF30_HEAAC_L2", "mp4");
			put("AVC_MP4_BL_CIF30_AC3", "mp4");
			put("AVC_MP4_BL_CIF30_AAC_LTP", "mp4");
			put("AVC_MP4_BL_CIF30_BSAC", "mp4");
			put("AVC_MP4_BL_CIF30_BSAC_MULT5", "mp4");
			put("AVC_MP4_BL_CIF30_AAC_940", "mp4");
			put("AVC_MP4_BL_CIF30_HEAAC_MPS", "mp4");
			put("AVC_MP4_BL_L12_CIF15_HEAAC", "mp4");
			put("AVC_MP4_BL_CIF15_AAC", "mp4");
			put("AVC_MP4_BL_CIF15_AAC_520", "mp4");
			put("AVC_MP4_BL_CIF15_AAC_LTP", "mp4");
			put("AVC_MP4_BL_CIF15_AAC_LTP_520", "mp4");
			put("AVC_MP4_BL_CIF15_BSAC", "mp4");
			put("AVC_MP4_BL_CIF15_AMR", "mp4");
			put("AVC_MP4_BL_CIF15_HEAAC", "mp4");
			put("AVC_MP4_BL_L12_CIF15_HEAACv2", "mp4");
			put("AVC_MP4_BL_CIF15_AAC_350", "mp4");
			put("AVC_MP4_BL_CIF15_HEAAC_350", "mp4");
			put("AVC_MP4_BL_L12_CIF15_HEAACv2_350", "mp4");
			put("AVC_MP4_BL_L31_HD_AAC", "mp4");
			put("AVC_MP4_BL_L32_HD_AAC", "mp4");
			put("AVC_MP4_MP_SD_AAC_LC", "mp4");
			put("AVC_MP4_BL_L1B_QCIF15_HEAAC", "mp4");
			put("AVC_MP4_BL_L1B_QCIF15_HEAACv2", "mp4");
			put("AVC_MP4_MP_SD_AAC_MULT5", "mp4");
			put("AVC_MP4_MP_SD_HEAAC_L2", "mp4");
			put("AVC_MP4_MP_SD_MPEG1_L3", "mp4");
			put("AVC_MP4_MP_SD_AC3", "mp4");
			put("AVC_MP4_MP_SD_AAC_LTP", "mp4");
			put("AVC_MP4_MP_SD_AAC_LTP_MULT5", "mp4");
			put("AVC_MP4_MP_SD_AAC_LTP_MULT7", "mp4");
			put("AVC_MP4_MP_SD_AC3", "mp4");
			put("AVC_MP4_MP_SD_ATRAC3plus", "mp4");
			put("AVC_MP4_MP_SD_BSAC", "mp4");
			put("AVC_MP4_MP_SD_AAC_MPS", "mp4");
			put("AVC_MP4_MP_SD_HEAAC_MPS", "mp4");
			put("AVC_MP4_MP_SD_HEAAC_L4", "mp4");
			put("AVC_3GPP_BL_QCIF15_AAC", "mp4");
			put("AVC_3GPP_BL_QCIF15_AAC_LTP", "mp4");
			put("AVC_3GPP_BL_QCIF15_HEAAC", "mp4");
			put("AVC_3GPP_BL_QCIF15_HEAAC", "mp4");
			put("AVC_3GPP_BL_QCIF15_AMR", "mp4");
			put("AVC_3GPP_BL_CIF15_AMR_Wbplus", "mp4");
			put("AVC_3GPP_BL_CIF30_AMR_Wbplus", "mp4");

			// MPEG
			put("MPEG_PS_NTSC", "mpeg");
			put("MPEG1", "mpeg");
			put("MPEG_PS_NTSC_XAC3", "mpeg");
			put("MPEG_PS_PAL", "mpeg");
			put("MPEG_PS_PAL_XAC3", "mpeg");
			put("MPEG_TS_SD_NA_ISO", "mpeg");
			put("MPEG_TS_HD_NA_ISO", "mpeg");
			put("MPEG_TS_SD_EU_ISO", "mpeg");
			put("MPEG_TS_HD_NA_XAC3_ISO", "mpeg");
			put("MPEG_TS_SD_NA_XAC3_ISO", "mpeg");
			put("MPEG_TS_JP_T", "mpeg");
			put("MPEG_TS_SD_NA", "mpeg");
			put("MPEG_TS_SD_NA_T", "mpeg");
			put("MPEG_TS_HD_NA", "mpeg");
			put("MPEG_TS_HD_NA_T", "mpeg");
			put("MPEG_TS_SD_EU", "mpeg");
			put("MPEG_TS_SD_EU_T", "mpeg");
			put("MPEG_TS_HD_NA_XAC3", "mpeg");
			put("MPEG_TS_HD_NA_XAC3_T", "mpeg");
			put("MPEG_TS_SD_NA_XAC3", "mpeg");
			put("MPEG_TS_SD_NA_XAC3_T", "mpeg");
			put("MPEG_TS_HD_KO", "mpeg");
			put("MPEG_TS_HD_KO_ISO", "mpeg");
			put("MPEG_TS_HD_KO_T", "mpeg");
			put("MPEG_TS_SD_KO", "mpeg");
			put("MPEG_TS_SD_KO_ISO", "mpeg");
			put("MPEG_TS_SD_KO_T", "mpeg");
			put("AVC_TS_HD_24_AC3_T", "mpeg");
			put("AVC_TS_HD_60_AC3_T", "mpeg");
			put("AVC_TS_HD_60_AC3_X_T", "mpeg");
			put("AVC_TS_HD_24_LPCM_T", "mpeg");
			put("AVC_TS_HD_60_LPCM_T", "mpeg");
			put("AVC_TS_HP_SD_MPEG1_L2_T", "mpeg");
			put("AVC_TS_JP_AAC_T", "mpeg");

			// WMV
			put("WMVMED_BASE", "wmv");
			put("WMVMED_FULL", "wmv");
			put("WMVMED_PRO", "wmv");
			put("WMVHIGH_FULL", "wmv");
			put("WMVHIGH_PRO", "wmv");
		};
	};

	public static String getExtension(String format) {
		// Needs an exact, case-sensitive match on the name. An unknown name or null gives null, so
		// callers must handle a missing extension.
		return extensionByFormat.get(format);
	}

}
