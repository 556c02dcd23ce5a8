/*
 * Registers this device for remote access on the task's background thread in four steps: prepare
 * with the app credentials, call dtcpInit and read the device ID hash, register locally with
 * retries, then send the hash with the user ID to the registration service. Each step maps its
 * failure to a RegistrationResult status, and cancellation surfaces as InterruptedException.
 */
package com.belrobex.dixim.android.dmp.dtcpplus;

import android.content.Context;
import android.os.RemoteException;

import com.belrobex.dixim.android.remoteaccess.IDtcpRemoteAccessRegister;
import com.belrobex.dixim.android.remoteaccess.ILocalRegistrationService;
import com.belrobex.dixim.android.util.SoapErrorInfo;

import java.util.concurrent.TimeoutException;

class RegisterTask extends RegistrationTask {
    private final String appId;
    private final String appKey;
    private final String userId;
    private final String deviceName;
    private final int deviceType;

    private static final int PREPARE_TIMEOUT_MS = 30000;
    private static final int TIMEOUT_MS_REGISTER = 30000;
    private static final int RETRY_INTERVAL_MS = 2000;
    private static final int RETRY_COUNT = 5;

    public RegisterTask(Context context, String appId, String appKey, String userId, String devName, int devType) {
        super(context);
        this.appId = appId;
        this.appKey = appKey;
        this.userId = userId;
        this.deviceName = devName;
        this.deviceType = devType;
    }

    private SoapErrorInfo registerDevice(ILocalRegistrationService service, String deviceIdHash) throws RemoteException, TimeoutException, InterruptedException {
        return awaitFuture(service.registerDevice(appId, appKey, userId, deviceIdHash), TIMEOUT_MS_REGISTER);
    }

    @Override
    protected RegistrationResult doRegistration() throws RemoteException, TimeoutException, java.lang.InterruptedException {
        ILocalRegistrationService service = getRegistrationService();
        IDtcpRemoteAccessRegister reg = getRemoteAccess();

        // Either connection may not have delivered its interface, or may have dropped, which
        // leaves its field null.
        if (service == null || reg == null) {
            return createResult(RegistrationResult.STATUS_FAILED);
        }

        // Runs before dtcpInit; a timeout, cancellation or RemoteException here ends the whole
        // task through the handlers in doInBackground.
        prepareRegistration(service);

        if (!reg.dtcpInit()) {
            return createResult(RegistrationResult.STATUS_INIT_FAILED);
        }
        String deviceIdHash;
        // The finally block pairs dtcpShutdown with the successful dtcpInit above, on early return
        // and on exception alike, and it ends DTCP before the slower registerDevice call.
        try {
            deviceIdHash = reg.getDeviceIdHash();
            if (deviceIdHash == null) {
                return createResult(RegistrationResult.STATUS_INIT_FAILED);
            }

            int result = 0;
            // At most RETRY_COUNT (5) attempts, stopping at the first 0, with cancellation checked
            // before each one. If all five fail, the last nonzero code becomes the resultCode of a
            // STATUS_REGISTER_FAILED result.
            for (int i = 0; i < RETRY_COUNT; ++i) {
                if (isCancelled()) {
                    throw new java.lang.InterruptedException();
                }

                result = reg.register(deviceName, deviceType, RETRY_INTERVAL_MS);
                if (result == 0) {
                    break;
                }
            }

            if (result != 0) {
                return createErrorResult(result);
            }
        } finally {
            reg.dtcpShutdown();
        }

        // awaitFuture either returns a non-null object or throws, so hasSoapError always gets an
        // object here.
        SoapErrorInfo result = registerDevice(service, deviceIdHash);
        if (hasSoapError(result)) {
            return createSoapErrorResult(result);
        }

        return createResult(RegistrationResult.STATUS_SUCCESS);
    }

    SoapErrorInfo prepareRegistration(ILocalRegistrationService service) throws RemoteException, TimeoutException, InterruptedException {
        return awaitFuture(service.prepareRegistration(appId, appKey), PREPARE_TIMEOUT_MS);
    }
}
