/*
 * Defines the SOAP/UPnP error codes the app recognizes and turns error strings into those codes.
 */
package com.belrobex.dixim.android.digaservice.helper;

public class SoapUpnpError {
    /** SoapUpnpError */
    public static final int NONE = 0;
    public static final int OTHER = -1;
    

    public static final int INVALID_VALUE = 703;
    public static final int NO_SUCH_RECORDSCHEDULE_ID = 704;
    public static final int CANNOT_PROCESS_REQUEST = 720;
    public static final int PROTECTED_CONTENTS = 731;
    public static final int RECORDSCHEDULE_COMPLETED = 740;
    public static final int TOO_MANY_RECORD_SCHEDULE = 736;
    public static final int RESOURCE_ERROR = 737;

    /**
     * A non-numeric or null string becomes OTHER (-1), because parseInt throws
     * NumberFormatException for both. A listed code such as "704" passes through as 704. Any other
     * number, such as "701" or "0", maps to NONE.
     */
    public static int convertErrorCode(String errorCode){
        int code = OTHER;
        try{
            code = Integer.parseInt(errorCode);
        } catch(NumberFormatException e){}
        int result;
        switch(code){
            case OTHER:
            case INVALID_VALUE:
            case NO_SUCH_RECORDSCHEDULE_ID:
            case CANNOT_PROCESS_REQUEST:
            case TOO_MANY_RECORD_SCHEDULE:
            case PROTECTED_CONTENTS:
            case RECORDSCHEDULE_COMPLETED:
            case RESOURCE_ERROR:
                result = code;
                break;
            case NONE:
            default:
                result = NONE;
                break;
        }
        return result;
    }
}
