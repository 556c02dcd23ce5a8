/*
 * Developer-settings names: an enum of option kinds, preference key strings, a title, mode levels
 * 0 to 2 and log levels 0 to 4.
 */
package com.belrobex.dixim.android.definitions;

public class DeveloperOptionDefinitions {
    public enum Option {
        NONE,
        DEBUG_LOG,
        PRIVATE_DEBUG_LOG,
        PUBLIC_LEVEL,
        PRIVATE_LEVEL,
        TECHNICAL_INFO,
        NATIVE,
        DMSLIST,
        DMRLIST,
        BROWSE,
        DMC,
        PLAYER
    }

    public static final String keyPrefKey = "preference_developer_key";

    public static final String settingsTitle = "Developer Settings";

    public static final String levelPrefKey = "preference_developer_level";
    public static final int modeDisabled = 0;
    public static final int modeEnabled = 1;
    public static final int modeAdvanced = 2;

    /**
     * Values rise from ERROR 1 to DEBUG 4, so numeric comparisons follow that order; UNKNOWN is 0,
     * below all of them.
     */
    public static final int DU_LOG_LEVEL_UNKNOWN = 0;
    public static final int DU_LOG_LEVEL_ERROR = 1;
    public static final int DU_LOG_LEVEL_WARNING = 2;
    public static final int DU_LOG_LEVEL_INFO = 3;
    public static final int DU_LOG_LEVEL_DEBUG = 4;
}
