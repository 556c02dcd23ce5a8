package com.belrobex.dixim.android.util;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads fields of a UPnP device description. Each field is the text of the first element with
 * that local name, whatever its prefix (the root device comes before embedded ones), or null when
 * the description is null, unreadable or lacks the element. A trailing NUL is ignored.
 */
public class DeviceDescriptionUtil {
    /** Vendor element: 1 for a device reached through the remote-access gateway. */
    private static final String REMOTE_DEVICE = "X_RemoteDevice";
    /** Vendor element: 1 for a server that takes DTCP+ (remote) registration. */
    private static final String DTCP_PLUS = "X_DTCPPlus";

    public static String getfriendlyName(String description) {
        return getElementText(description, "friendlyName");
    }

    public static String getManufacturer(String description) {
        return getElementText(description, "manufacturer");
    }

    public static String getManufacturerURL(String description) {
        return getElementText(description, "manufacturerURL");
    }

    public static String getModelDescription(String description) {
        return getElementText(description, "modelDescription");
    }

    public static String getModelName(String description) {
        return getElementText(description, "modelName");
    }

    /**
     * @return the remote-device value, or null when absent or not a number
     */
    public static Integer getIsRemoteDeviceValue(String description) {
        String value = getElementText(description, REMOTE_DEVICE);
        try {
            return (value == null) ? null : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isSupportedDtcpPlus(String description) {
        return "1".equals(getElementText(description, DTCP_PLUS));
    }

    private static String getElementText(String description, String localName) {
        if (description == null) {
            return null;
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(description.trim()));
            for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
                if (type == XmlPullParser.START_TAG && localName.equals(xpp.getName())) {
                    return xpp.nextText().trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
