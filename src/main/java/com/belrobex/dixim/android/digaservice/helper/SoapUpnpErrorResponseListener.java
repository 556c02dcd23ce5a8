/*
 * Callback through which Helper delivers SOAP/UPnP error events.
 */
package com.belrobex.dixim.android.digaservice.helper;

import java.util.EventListener;

public interface SoapUpnpErrorResponseListener extends EventListener{
    public void onSoapUpnpErrorResponse(SoapUpnpErrorResponseEvent event);
}
