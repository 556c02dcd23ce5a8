/*
 * Groups DLNA parameter names and profile name values as String constants in one nested class,
 * read as DlnaConstants.DlnaProfileNames.NAME.
 */
package com.belrobex.dixim.android.definitions;

public class DlnaConstants {
    /**
     * Not a static nested class, but its fields are compile-time String constants, which an inner
     * class may declare, so they are read without creating any instance.
     */
    public class DlnaProfileNames {
        /**
         * The four standard DLNA parameter names used inside protocolInfo strings: profile name,
         * operations, flags and conversion indicator.
         */
        public static final String DLNA_ORG_PN = "DLNA.ORG_PN";
        public static final String DLNA_ORG_OP = "DLNA.ORG_OP";
        public static final String DLNA_ORG_FLAGS = "DLNA.ORG_FLAGS";
        public static final String DLNA_ORG_CI = "DLNA.ORG_CI";

        public static final String MPEG_TTS_CP = "MPEG_TTS_CP";

        /**
         * Vendor-specific parameter names in the same NAME_PN form as DLNA.ORG_PN; the strings
         * below them are profile name values.
         */
        public static final String ARIB_OR_JP_PN = "ARIB.OR.JP_PN";

        public static final String DIXIM_NET_PN = "DIXIM.NET_PN";
        public static final String SONY_COM_PN = "SONY.COM_PN";

        public static final String DTCP_MPEG_TS_JP_T = "DTCP_MPEG_TS_JP_T";
        public static final String DTCP_MPEG_TS_SD_JP_MPEG1_L2_T = "DTCP_MPEG_TS_SD_JP_MPEG1_L2_T";
        public static final String DTCP_AVC_TS_JP_AAC = "DTCP_AVC_TS_JP_AAC";
        public static final String DTCP_AVC_TS_JP_AAC_T = "DTCP_AVC_TS_JP_AAC_T";
        public static final String DTCP_AVC_TS_HD_60_AC3_T = "DTCP_AVC_TS_HD_60_AC3_T";
        public static final String DTCP_AVC_TS_SD_30_JP_AAC_T = "DTCP_AVC_TS_SD_30_JP_AAC_T";
        public static final String DTCP_AVC_TS_BP_720p_30_AAC_T = "DTCP_AVC_TS_BP_720p_30_AAC_T";
        public static final String DTCP_AVC_TS_RA_AAC_T = "DTCP_AVC_TS_RA_AAC_T";
        public static final String DTCP_AVC_TS_MP_RA_AAC_T = "DTCP_AVC_TS_MP_RA_AAC_T";

        public static final String JPEG_TN = "JPEG_TN";
        public static final String MPEG_TS_JP_T = "MPEG_TS_JP_T";
    }
}
