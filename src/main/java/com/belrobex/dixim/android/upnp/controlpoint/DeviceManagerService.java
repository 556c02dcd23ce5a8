/*
 * Keeps the DmpHelper running for the life of the service. onCreate deletes the lib_ext entries
 * and the dmphelper and helper directories, records the display size, copies the raw capability
 * resource to a private file, initializes the helper with that path and size, then takes a
 * multicast lock and starts the helper. onDestroy stops the helper, releases the lock and frees
 * the helper. Any setup failure is thrown as a RuntimeException, so creation of the service fails.
 * Transfer callbacks become JOIN and LEAVE broadcasts, and the bound binder looks up a device's
 * control URL.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.belrobex.dixim.android.definitions.BaseApplication;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.upnp.controlpoint.helper.FileTransferEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.TransferDetailsEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.TransferEventListener;
import com.belrobex.dixim.android.upnp.controlpoint.helper.UriEvent;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.FileSystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DeviceManagerService extends Service implements TransferEventListener {
    public static final String EXTRA_UDN = "udn";
    public static final String EXTRA_DEVICE_TYPE = "deviceType";
    public static final String EXTRA_LOCATION = "location";

    private static final String CAPABILITY_FILE_NAME = "capability.xml";
    private static final short INIT_MODE = 0;
    private static final int INIT_FLAGS = 201326592;
    private static final int DPI_X = 88;
    private static final int DPI_Y = 88;
    private static final boolean IS_ENABLED = true;
    /**
     * With an app package "a.b", ACTION_JOIN becomes "a.b.DeviceManagerService.JOIN".
     */
    private static final String PACKAGE_PREFIX = BaseApplication.getAppPackageName() + "."
            + DeviceManagerService.class.getSimpleName();
    public static final String ACTION_ALLOW_JOIN = PACKAGE_PREFIX + ".ALLOW_JOIN";
    public static final String ACTION_JOIN = PACKAGE_PREFIX + ".JOIN";
    public static final String ACTION_LEAVE = PACKAGE_PREFIX + ".LEAVE";
    /**
     * These are defaults until onCreate stores the measured display size; because they are static,
     * every instance sees the last measured value.
     */
    private static int screenWidth = 480;
    private static int screenHeight = 854;

    private WifiManager.MulticastLock multicastLock;

    /**
     * Replaces any earlier capability file, since no append mode is given, and writes only the
     * count each read returns: 10000 bytes go out as 4096, 4096 and 1808 before read gives -1. The
     * caller closes the input.
     */
    private void copyCapabilityFile(InputStream inputStream) throws IOException {
        final FileOutputStream outputStream = openFileOutput(CAPABILITY_FILE_NAME, MODE_PRIVATE);
        try {
            final int bufferSize = 4096;
            final byte[] buffer = new byte[bufferSize];
            while (true) {
                final int count = inputStream.read(buffer);
                if (-1 == count) break;
                outputStream.write(buffer, 0, count);
            }
        } finally {
            outputStream.close();
        }
    }

    /**
     * Closes the resource in the finally block even if the copy throws.
     */
    private final void copyHelperData() throws IOException {
        final InputStream inputStream = getResources().openRawResource(ResourceIds.raw.capability);
        try {
            copyCapabilityFile(inputStream);
        } finally {
            inputStream.close();
        }
    }

    private void freeHelper() {
        DmpHelper.free();
    }

    /**
     * Needs the screen size set first and must run before startHelper; the helper is given the
     * path of the file just copied. A null identifier is sent as an empty string.
     */
    private void initHelper(String servicesIdentifier) {
        try {
            copyHelperData();
        } catch (final IOException e) {
            throw new RuntimeException("Failed copy helper data.");
        }
        if (servicesIdentifier == null) servicesIdentifier = "";
        final int result = DmpHelper.initialize(this, INIT_MODE,
                                                getFileStreamPath(CAPABILITY_FILE_NAME).getAbsolutePath(),
                                                INIT_FLAGS, screenWidth, screenHeight, DPI_X, DPI_Y,
                                                servicesIdentifier, IS_ENABLED);
        // zero means the helper could not be initialized
        if (0 == result) {
            throw new RuntimeException("Failed helper init");
        }
    }

    /**
     * getDir creates each directory if it is absent; File.delete removes only empty directories,
     * so the lib_ext entries inside are deleted first.
     */
    private void deleteLegacyFiles() {
        final File legacyHelperDir = getDir("dmphelper", MODE_PRIVATE);
        final File intermediateLegacyHelperDir = getDir("helper", MODE_PRIVATE);
        FileSystemUtil.deleteFile(new File(legacyHelperDir, "lib_ext"));
        FileSystemUtil.deleteFile(new File(intermediateLegacyHelperDir, "lib_ext"));
        FileSystemUtil.deleteFile(new File(getFilesDir(), "lib_ext"));

        legacyHelperDir.delete();
        intermediateLegacyHelperDir.delete();
    }

    /**
     * The lock is not reference counted, so the one release in stopHelper frees it. If start
     * returns zero, the lock is dropped and the helper freed before throwing.
     */
    private void startHelper() {
        final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // noinspection ConstantConditions
        multicastLock = wifiManager.createMulticastLock(getClass().getSimpleName());
        multicastLock.setReferenceCounted(false);
        multicastLock.acquire();
        if (0 == DmpHelper.start()) {
            multicastLock.release();
            multicastLock = null;
            freeHelper();
            throw new RuntimeException("Failed helper start");
        }
        final String logTag = getClass().getSimpleName();
        final String message = "dmp_helper started";
        Log.i(logTag, message);
    }

    /**
     * Tolerates the null lock left by a failed start or an earlier stop.
     */
    private void stopHelper() {
        DmpHelper.stop();
        if (null != multicastLock) multicastLock.release();
        multicastLock = null;
    }

    /**
     * Returns 1 for every request and ignores the event.
     */
    @Override
    public int onFileTransferRequested(FileTransferEvent event) {
        return 1;
    }

    /**
     * Puts the source URL under EXTRA_UDN, the target path under EXTRA_DEVICE_TYPE and the MIME
     * type under EXTRA_LOCATION; receivers read them by these keys.
     */
    @Override
    public void onTransferDetails(TransferDetailsEvent event) {
        final Intent intent = new Intent(ACTION_JOIN);
        intent.putExtra(EXTRA_UDN, event.getSourceUrl());
        intent.putExtra(EXTRA_DEVICE_TYPE, event.getTargetPath());
        intent.putExtra(EXTRA_LOCATION, event.getMimeType());
        BroadcastIntentUtil.sendBroadcastNotExported(this, intent);
    }

    /**
     * Sends only the URI, under EXTRA_UDN.
     */
    @Override
    public void onUriChanged(UriEvent event) {
        final Intent intent = new Intent(ACTION_LEAVE);
        intent.putExtra(EXTRA_UDN, event.getUri());
        BroadcastIntentUtil.sendBroadcastNotExported(this, intent);
    }

    /**
     * Each bind creates a new Stub that delegates to DmpHelper; remote callers reach it on a
     * binder thread.
     */
    @Override
    public IBinder onBind(Intent intent) {
        final IDeviceManagerService.Stub binder = new IDeviceManagerService.Stub() {
            @Override
            public String getDeviceConrtolUrl(String udn) throws RemoteException {
                return DmpHelper.getDeviceConrtolUrl(udn);
            }
        };
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        deleteLegacyFiles();

        // Replaces the static defaults before initHelper passes them on.
        final WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // noinspection ConstantConditions
        final Display display = window.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        final String servicesIdentifier = "DLNADOC/1.50 UPnP/1.0 JLABSDOC/1.0";
        initHelper(servicesIdentifier);
        startHelper();
    }

    @Override
    public void onDestroy() {
        // Reverses onCreate: stop the helper and drop the lock, then free the helper.
        stopHelper();
        freeHelper();
        super.onDestroy();
    }
}
