/*
 * Event carrying one SOAP/UPnP error: device UDN, record schedule id, action name, and an error
 * code already passed through SoapUpnpError.convertErrorCode. The fields are set only in the
 * constructor, and Helper creates the event with Helper.class as its source.
 */
package com.belrobex.dixim.android.digaservice.helper;

import java.util.EventObject;

public class SoapUpnpErrorResponseEvent extends EventObject{
    private static final long serialVersionUID = 6027178483115097134L;
    private String udn;
    private String recordScheduleID;
    private String action;
    private int errorCode;
    public SoapUpnpErrorResponseEvent(Object source, String udn, String recordScheduleID, String action, int errorCode){
        super(source);
        this.udn = udn;
        this.recordScheduleID = recordScheduleID;
        this.action = action;
        this.errorCode = errorCode;
    }
    public String getAction(){
        return action;
    }
    public int getErrorCode(){
        return errorCode;
    }
    public String getRecordScheduleID(){
        return recordScheduleID;
    }
    public String getUdn(){
        return udn;
    }
}
