/*
 * Decides whether a DLNA protocol-info string names one of two accepted DTCP MPEG-TS profiles by
 * checking its DLNA.ORG_PN value.
 */
package dlna.profile;

import com.belrobex.dixim.android.util.DidlParseUtil;

public class DlnaProfileCheck {
    /**
     * @param _pn protocol info containing the DLNA.ORG_PN parameter
     * @return true : 対応 false : 非対応
     * 
     */
    public static boolean isSupportedProfile(String _pn) {

        String profile = DidlParseUtil.getValue(_pn, "DLNA.ORG_PN");
        // A null result from the parameter lookup is reported as unsupported.
        if (profile == null) {
            return false;
        }
        // Matching is exact and case-sensitive, so any other profile string returns false.
        if (profile.equals(PROFILE_JP_AAC_T)) {
            return true;
        }
        if (profile.equals(PROFILE_SD_JP_MPEG1_L2_T)) {
            return true;
        }
        return false;

    }

    public static final String PROFILE_JP_AAC_T = "DTCP_MPEG_TS_JP_AAC_T";

    public static final String PROFILE_SD_JP_MPEG1_L2_T = "DTCP_MPEG_TS_SD_JP_MPEG1_L2_T";

}
