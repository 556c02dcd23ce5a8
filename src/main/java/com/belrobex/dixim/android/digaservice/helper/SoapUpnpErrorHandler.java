/*
 * Holds the listener that Helper notifies of SOAP/UPnP errors; the listener is fixed at
 * construction, and Helper skips notifying when it is null.
 */
package com.belrobex.dixim.android.digaservice.helper;

public class SoapUpnpErrorHandler{
    private SoapUpnpErrorResponseListener listener;
    public SoapUpnpErrorHandler(SoapUpnpErrorResponseListener listener){
        this.listener = listener;
    }
    public SoapUpnpErrorResponseListener getListener(){
        return listener;
    }
}
