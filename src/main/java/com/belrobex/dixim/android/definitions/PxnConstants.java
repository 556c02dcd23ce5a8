/*
 * Holds property-list strings for res and item properties, key strings that mirror those property
 * names, service class names under a fixed package, three small int markers and the app package
 * name with aliases. Property lists are plain concatenated strings, and each KEY_ constant is a
 * distinct string derived from one property name. Class names and package name come from different
 * sources, so the two packages can differ.
 */
package com.belrobex.dixim.android.definitions;

public class PxnConstants {
    //  comma-separated list, leading comma intentional
    public static final String RES_PROPERTY_LIST =
            "," + "res@pxn:NaviList" +
            "," + "res@pxn:StreamPort" +
            "," + "res@pxn:ChapterList" +
            "," + "res@pxn:ResumePoint" +
            "," + "res@pxn:EasyTransfer" +
            "," + "res@pxn:CopyCount" +
            "," + "res@pxn:VgaContentVideoBitrate" +
            "," + "res@pxn:VgaContentProtocolInfo" +
            "," + "res@pxn:VgaContentDuration" +
            "," + "res@pxn:VgaContentCleartextSize" +
            "," + "res@pxn:VgaContentUri" +
            "," + "res@pxn:HDResCount" +
            "," + "res@pxn:HDContentVideoBitrate" +
            "," + "res@pxn:HDContentProtocolInfo" +
            "," + "res@pxn:HDContentUri" +
            "," + "res@pxn:MP4ContentVideoBitrate" +
            "," + "upnp:scheduledStartTime" +
            "," + "upnp:scheduledEndTime";

    /**
     * Also starts with a comma, so x + ITEM_PROPERTY_LIST yields
     * x,pxn:ippltvEnable,vli:playitemNum; on an empty x the result keeps the leading comma.
     */
    public static final String ITEM_PROPERTY_LIST =
            "," + "pxn:ippltvEnable" + "," + "vli:playitemNum";

    public static final String KEY_IPPLTV_TYPE = "keyIPPLTVType";

    public static final String KEY_RECORDED_CDS_OBJECT_ID = "recorded_cds_object_id";
    public static final String KEY_RECORD_QUALITY = "record_quality";

    private static final String PACKAGE = "com.belrobex.dixim.android.digaservice";
    /**
     * These class names use the fixed digaservice package, while PACKAGE_NAME and its aliases take
     * FeatureFlags.packageName, so the package declared for a class here need not contain it.
     */
    public static final String TUNER_SERVICE_CLASS = PACKAGE + ".TunerService";
    public static final String TRANSFER_SERVICE_CLASS = PACKAGE + ".TransferService";

    /**
     * NO_VALUE is -1, distinct from VALUE_ZERO and VALUE_ONE, so a comparison cannot confuse it
     * with either.
     */
    public static final int NO_VALUE = -1;

    public static final int VALUE_ZERO = 0;

    public static final int VALUE_ONE = 1;

    /**
     * Each of the 16 keys mirrors one res@pxn: property in RES_PROPERTY_LIST with res@pxn:
     * replaced by pxn, e.g. res@pxn:CopyCount becomes pxnCopyCount; the two upnp: properties have
     * no key, and KEY_IPPLTV_ENABLE mirrors the item property pxn:ippltvEnable with its first
     * letter raised.
     */
    public static final String KEY_NAVI_LIST = "pxnNaviList";
    public static final String KEY_STREAM_PORT = "pxnStreamPort";
    public static final String KEY_CHAPTER_LIST = "pxnChapterList";
    public static final String KEY_RESUME_POINT = "pxnResumePoint";
    public static final String KEY_EASY_TRANSFER = "pxnEasyTransfer";
    public static final String KEY_COPY_COUNT = "pxnCopyCount";
    public static final String KEY_VGA_CONTENT_VIDEO_BITRATE = "pxnVgaContentVideoBitrate";
    public static final String KEY_VGA_CONTENT_PROTOCOL_INFO = "pxnVgaContentProtocolInfo";
    public static final String KEY_VGA_CONTENT_DURATION = "pxnVgaContentDuration";
    public static final String KEY_VGA_CONTENT_CLEARTEXT_SIZE = "pxnVgaContentCleartextSize";
    public static final String KEY_VGA_CONTENT_URI = "pxnVgaContentUri";
    public static final String KEY_HD_RES_COUNT = "pxnHDResCount";
    public static final String KEY_HD_CONTENT_VIDEO_BITRATE = "pxnHDContentVideoBitrate";
    public static final String KEY_HD_CONTENT_PROTOCOL_INFO = "pxnHDContentProtocolInfo";
    public static final String KEY_HD_CONTENT_URI = "pxnHDContentUri";
    public static final String KEY_MP4_CONTENT_VIDEO_BITRATE = "pxnMP4ContentVideoBitrate";
    public static final String KEY_IPPLTV_ENABLE = "pxnIppltvEnable";

    /**
     * Copied from FeatureFlags.packageName when this class initializes, so it and its three
     * aliases below are the same string.
     */
    public static final String APP_PACKAGE_NAME = FeatureFlags.packageName;
    // Package of TunerService/TransferService: this app's package.
    public static final String PACKAGE_NAME = APP_PACKAGE_NAME, DIGA_SERVICE_PACKAGE = APP_PACKAGE_NAME,
            TRANSFER_SERVICE_PACKAGE = APP_PACKAGE_NAME;
}
