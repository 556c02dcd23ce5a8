/*
 * Removes this device's registration. It reads the device ID hash in a short dtcpInit/dtcpShutdown
 * session, sends it with the app credentials to unregisterDevice, and maps the reply to a
 * RegistrationResult. Unlike RegisterTask it has no prepare step and no retry loop.
 */
package com.belrobex.dixim.android.dmp.dtcpplus;

import android.content.Context;
import android.os.RemoteException;

import com.belrobex.dixim.android.remoteaccess.IDtcpRemoteAccessRegister;
import com.belrobex.dixim.android.remoteaccess.ILocalRegistrationService;
import com.belrobex.dixim.android.util.SoapErrorInfo;

import java.util.concurrent.TimeoutException;

class UnregisterTask extends RegistrationTask {
    private static final int TIMEOUT_MS2 = 30000;
    private final String appId;
    private final String appKey;

    public UnregisterTask(Context context, String appId, String appKey) {
        super(context);
        this.appId = appId;
        this.appKey = appKey;
    }

    private SoapErrorInfo unregisterDevice(ILocalRegistrationService service, String deviceIdHash) throws RemoteException, TimeoutException, InterruptedException {
        return awaitFuture(service.unregisterDevice(appId, appKey, deviceIdHash), TIMEOUT_MS2);
    }

    @Override
    protected RegistrationResult doRegistration() throws RemoteException, TimeoutException, java.lang.InterruptedException {
        ILocalRegistrationService service = getRegistrationService();
        IDtcpRemoteAccessRegister reg = getRemoteAccess();

        if (service == null || reg == null) {
            return createResult(RegistrationResult.STATUS_FAILED);
        }

        if (!reg.dtcpInit()) {
            return createResult(RegistrationResult.STATUS_INIT_FAILED);
        }
        String deviceIdHash;

        // dtcpShutdown runs on every path after a successful dtcpInit, including the null-hash
        // return, and it runs before the network call.
        try {
            deviceIdHash = reg.getDeviceIdHash();
            if (deviceIdHash == null) {
                return createResult(RegistrationResult.STATUS_INIT_FAILED);
            }
        } finally {
            reg.dtcpShutdown();
        }

        // Waits up to TIMEOUT_MS2 (30000 ms); doInBackground turns a timeout into STATUS_FAILED
        // and a cancellation into STATUS_INTERRUPTED.
        SoapErrorInfo result = unregisterDevice(service, deviceIdHash);
        if (hasSoapError(result)) {
            return createSoapErrorResult(result);
        }

        return createResult(RegistrationResult.STATUS_SUCCESS);
    }
}
