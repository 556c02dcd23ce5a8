/*
 * Base for the register and unregister background tasks. onPreExecute binds two remote services,
 * each connection callback counts down a shared latch of two, and doInBackground waits for both
 * before calling the subclass's doRegistration. Subclasses read the bound interfaces through the
 * getters, wait on service futures with awaitFuture and build their outcome with the create
 * helpers. Timeouts and remote failures become STATUS_FAILED, cancellation becomes
 * STATUS_INTERRUPTED, and both completion paths unbind the services.
 */
package com.belrobex.dixim.android.dmp.dtcpplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.belrobex.dixim.android.definitions.RemoteAccessComponents;
import com.belrobex.dixim.android.remoteaccess.IDtcpRemoteAccessRegister;
import com.belrobex.dixim.android.remoteaccess.ILocalRegistrationService;
import com.belrobex.dixim.android.remoteaccess.LocalRegistrationFuture;
import com.belrobex.dixim.android.util.SoapErrorInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class RegistrationTask extends AsyncTask<Void, Void, RegistrationTask.RegistrationResult> {
    /**
     * The outcome passed to onPostExecute or onCancelled. createErrorResult fills resultCode and
     * createSoapErrorResult fills soapError, while RegistrationDialogs reads detailCode for
     * STATUS_BIND_FAILED.
     */
    public static class RegistrationResult {
        public static final int STATUS_SUCCESS = 0;
        public static final int STATUS_FAILED = 1;
        public static final int STATUS_BIND_FAILED = 2;
        public static final int STATUS_INIT_FAILED = 3;
        public static final int STATUS_REGISTER_FAILED = 4;
        public static final int STATUS_SOAP_ERROR = 5;
        /**
         * It is negative, so RegistrationDialogs formats it as "LR-1".
         */
        public static final int STATUS_INTERRUPTED = -1;

        public int detailCode = 0;
        public int status = STATUS_SUCCESS;
        public int resultCode = 0;
        public SoapErrorInfo soapError = null;
    }

    ServiceConnection registrationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. We are communicating with our
            // service through an IDL interface, so get a client-side
            // representation of that from the raw service object.
            registrationService = ILocalRegistrationService.Stub.asInterface(service);
            // This is one of the two counts the latch needs; the other comes from
            // remoteAccessConnection.
            connectLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            registrationService = null;
        }
    };

    ServiceConnection remoteAccessConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. We are communicating with our
            // service through an IDL interface, so get a client-side
            // representation of that from the raw service object.
            remoteAccess = IDtcpRemoteAccessRegister.Stub.asInterface(service);
            connectLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            remoteAccess = null;
        }
    };

    /**
     * It starts at 2, one count per service, and doInBackground goes on only when both connections
     * have reported. A reconnect after a drop counts down again, which has no effect once the
     * count is zero.
     */
    private CountDownLatch connectLatch;
    private static final int TIMEOUT_MS = 10000;
    private ILocalRegistrationService registrationService;
    private IDtcpRemoteAccessRegister remoteAccess;
    private Context context;
    /**
     * Set by bindServices whether or not each bind succeeded; unbindServices clears it so its work
     * runs at most once.
     */
    private boolean registered;
    /**
     * Set when either bindService call returns false; doInBackground then returns
     * STATUS_BIND_FAILED without waiting on the latch.
     */
    private boolean bindFailed;

    public static RegistrationTask createRegisterTask(Context context, String appId, String appKey, String userId, String devName, int devType) {
        return new RegisterTask(context, appId, appKey, userId, devName, devType);
    }

    public static RegistrationTask createUnregisterTask(Context context, String appId, String appKey) {
        return new UnregisterTask(context, appId, appKey);
    }

    protected boolean hasSoapError(SoapErrorInfo result) {
        // Error type 0 means no error here; RegistrationDialogs tells types 2 and 3 apart.
        return result.getErrorType() != 0;
    }

    protected abstract RegistrationResult doRegistration() throws TimeoutException, java.lang.InterruptedException, RemoteException;

    protected RegistrationResult createResult(int status) {
        final RegistrationResult result = new RegistrationTask.RegistrationResult();
        result.status = status;
        return result;
    }

    protected RegistrationResult createErrorResult(int resultCode) {
        final RegistrationResult result = createResult(RegistrationResult.STATUS_REGISTER_FAILED);
        result.resultCode = resultCode;
        return result;
    }

    protected RegistrationResult createSoapErrorResult(SoapErrorInfo result) {
        RegistrationResult dr = createResult(RegistrationResult.STATUS_SOAP_ERROR);
        dr.soapError = result;
        return dr;
    }

    public RegistrationTask(Context context) {
        this.context = context;
        connectLatch = new CountDownLatch(2);
    }

    // Polls the future until it yields a result, the task is cancelled or the timeout elapses.
    protected SoapErrorInfo awaitFuture(LocalRegistrationFuture future, long timeout) throws TimeoutException, java.lang.InterruptedException, RemoteException {
        final int PING_INTERVAL_MS = 300;

        // elapsedRealtime counts from boot and is not moved by clock changes, so the timeout
        // measures real elapsed time. Because PING_INTERVAL_MS is passed to each get, the loop
        // checks cancellation again between calls, and cancelling also cancels the future before
        // throwing.
        final long start = SystemClock.elapsedRealtime();
        while (SystemClock.elapsedRealtime() - start < timeout) {
            if (isCancelled()) {
                future.cancel();
                throw new java.lang.InterruptedException();
            }

            final SoapErrorInfo result = future.get(PING_INTERVAL_MS);
            // A null result keeps the loop going and a non-null one is returned at once, so this
            // method never returns null.
            if (null != result) {
                return result;
            }
        }
        throw new TimeoutException();
    }

    private void bindServices() {
        // Both binds are tried even if the first one fails; each successful bind later gets its
        // callback on the connection passed here.
        if (!bindToService(RemoteAccessComponents.appPackage, "com.belrobex.dixim.android.remoteaccess.LocalRegistrationService", registrationConnection)) {
            bindFailed = true;
        }
        if (!bindToService(RemoteAccessComponents.appPackageAlt, "com.belrobex.dixim.android.remoteaccess.DtcpRemoteAccessRegisterService", remoteAccessConnection)) {
            bindFailed = true;
        }
        registered = true;
    }

    private void unbindServices() {
        if (registered) {
            // Both connections are unbound whatever bindFailed was, and the interface fields are
            // cleared so later getter calls return null.
            context.unbindService(remoteAccessConnection);
            context.unbindService(registrationConnection);
            remoteAccess = null;
            registrationService = null;
            registered = false;
        }
    }


    private boolean bindToService(String pkg, String svc, ServiceConnection connection) {
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName(pkg, svc);
        return context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    protected ILocalRegistrationService getRegistrationService() {
        return registrationService;
    }

    protected IDtcpRemoteAccessRegister getRemoteAccess() {
        return remoteAccess;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so bindFailed is already set when the
        // background work checks it.
        bindServices();
    }

    @Override
    protected void onPostExecute(RegistrationResult result) {
        unbindServices();
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(RegistrationResult result) {
        // A cancelled task ends here and not in onPostExecute, so both paths unbind.
        unbindServices();
        super.onCancelled(result);
    }

    @Override
    protected RegistrationResult doInBackground(Void... params) {
        if (bindFailed) {
            return createResult(RegistrationResult.STATUS_BIND_FAILED);
        }
        try {
            // Waits up to TIMEOUT_MS (10000 ms) for both connection callbacks; if either is late,
            // the TimeoutException handler turns this into STATUS_FAILED.
            if (!connectLatch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException();
            }
            // Subclass exceptions reach the same handlers: RemoteException and TimeoutException
            // give STATUS_FAILED, and InterruptedException, thrown on cancellation or by the latch
            // wait, gives STATUS_INTERRUPTED.
            return doRegistration();

        } catch (RemoteException e) {
            return createResult(RegistrationResult.STATUS_FAILED);

        } catch (TimeoutException e) {
            return createResult(RegistrationResult.STATUS_FAILED);

        } catch (java.lang.InterruptedException interrupted) {
            return createResult(RegistrationResult.STATUS_INTERRUPTED);

        }
    }
}
