/*
 * Turns numeric registration codes into the text shown for a failed remote-access bind: a message,
 * a hint and a diagnostic string of URLs. The three getters sort codes into the same groups,
 * 2019–2021 and 2022/2024/2025, so RegistrationDialogs gets a matching message, hint and
 * diagnostics when it calls all three with one detail code. The format helpers build display codes
 * by putting a two-letter prefix before the decimal number.
 */
package com.belrobex.dixim.android.dmp.dtcpplus;

import android.content.res.Resources;

import com.belrobex.dixim.android.definitions.DiximUrls;
import com.belrobex.dixim.android.dmp.AppResources;

public class ErrorCodes {

    private static final String DR_PREFIX = "DR";
    private static final String SO_PREFIX = "SO";
    private static final String HT_PREFIX = "HT";
    private static final String RA_PREFIX = "RA";
    private static final String LR_PREFIX = "LR";

    public static String getErrorTitle(Resources resources, int code) {
        int fmt = AppResources.string.remote_access_error_default;
        String errorCode = formatRegisterCode(code);

        String phone = DiximUrls.getDiximNetUrl();
        String dmp41Url;
        String onlineHelp = "";

        // Codes 2019–2021 are the same set isLegacyVersion reports; the DR code is the format
        // argument, e.g. 2020 gives "DR2020".
        if (code == 2019 || code == 2020 || code == 2021) {
            fmt = AppResources.string.remote_access_limit_message;

            dmp41Url = DiximUrls.getDmp41Url();
            onlineHelp = DiximUrls.getSupportErrorUrl(errorCode);
        } else if (code == 2022 || code == 2024 || code == 2025) {
            // isSupported returns true, so these codes always get the retry message, while every
            // other code keeps the default.
            if (isSupported()) {
                fmt = AppResources.string.remote_access_retry_message;
                phone = DiximUrls.getDiximBaseUrl();
            }
        }

        String msg = resources.getString(fmt, errorCode);

        return msg;
    }

    public static String getErrorMessage(Resources resources, int code) {
        // Other codes get the general hint that RegistrationDialogs also starts from.
        int fmt = AppResources.string.registration_error_hint;
        String errorCode = formatRegisterCode(code);

        String phone = DiximUrls.getDiximNetUrl();
        String dmp41Url;
        String onlineHelp = "";

        if (code == 2019 || code == 2020 || code == 2021) {
            fmt = AppResources.string.remote_access_limit_hint;

            dmp41Url = DiximUrls.getDmp41Url();
            onlineHelp = DiximUrls.getSupportErrorUrl(errorCode);
        } else if (code == 2022 || code == 2024 || code == 2025) {
            if (isSupported()) {
                fmt = AppResources.string.remote_access_retry_hint;
                phone = DiximUrls.getDiximBaseUrl();
            }
        }

        // Unlike getErrorTitle, the chosen text is loaded without format arguments.
        String msg = resources.getString(fmt);

        return msg;
    }

    /**
     * Returns one or two URLs joined with no separator: for 2019–2021 the getDmp41Url value plus
     * the support URL for the DR code, for 2022/2024/2025 the base URL, and for anything else the
     * net URL.
     */
    public static String getDiagnosticText(Resources resources, int code) {

        String phone = DiximUrls.getDiximNetUrl();
        String onlineHelp = "";

        if (code == 2019 || code == 2020 || code == 2021) {
            phone = DiximUrls.getDmp41Url();
            onlineHelp = DiximUrls.getSupportErrorUrl(formatRegisterCode(code));
        } else if (code == 2022 || code == 2024 || code == 2025) {
            if (isSupported()) {
                phone = DiximUrls.getDiximBaseUrl();
            }
        }

        return phone + onlineHelp;
    }

    public static String formatRegisterCode(int code) {
        // The number is written in decimal after the prefix, so a negative code keeps its sign: -1
        // becomes "DR-1".
        return DR_PREFIX + Integer.valueOf(code).toString();
    }

    public static String formatHttpCode(int code) {
        return HT_PREFIX + Integer.valueOf(code).toString();
    }

    public static String formatLrCode(int code) {
        return LR_PREFIX + Integer.valueOf(code).toString();
    }

    public static String formatRaCode(int code) {
        return RA_PREFIX + Integer.valueOf(code).toString();
    }

    public static String formatSoapCode(int code) {
        return SO_PREFIX + Integer.valueOf(code).toString();
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * True only for 2019, 2020 and 2021.
     */
    public static boolean isLegacyVersion(int code) {
        switch (code) {
        case 2019:
        case 2020:
        case 2021:
            return true;
        default:
            return false;
        }
    }

}
