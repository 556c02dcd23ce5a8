/*
 * Wraps a native DLNA/UPnP control-point library behind static Java methods and routes its
 * asynchronous replies back to Java listeners. Most request methods call a native function that
 * returns an integer request ID, with 0 meaning failure and nothing registered. Otherwise they
 * store the caller's listener in a synchronized map keyed by that ID and return the ID. A matching
 * reply handler later removes the entry by the same ID and calls the listener once, converting the
 * numeric error code through toErrorType. cancelRequest and cancelVolumeOrMuteRequest drop a
 * pending entry and cancel the native request, while upload listeners stay registered until
 * clearUploadRequest.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import android.annotation.SuppressLint;
import android.net.Uri;

import com.belrobex.dixim.android.util.BrowseRequest;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.BrowseResponseEvent;
import com.belrobex.dixim.android.util.BrowseResponseListener;
import com.belrobex.dixim.android.util.DeviceDescriptionUtil;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.ErrorType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The maps below key HashMap on Integer request IDs, which Android lint would flag in favor of
 * SparseArray; the annotation silences that check.
 */
@SuppressLint("UseSparseArrays") 
public class DmpHelper {
    /**
     * Transport action bit flags, each a distinct bit, so they combine with OR, e.g. PLAY | SEEK =
     * 0x1 | 0x8 = 0x9.
     */
    public static final int DMR_ACTION_FLAG_NONE  =   0;
    public static final int DMR_ACTION_FLAG_PLAY  =   0x1;
    public static final int DMR_ACTION_FLAG_PAUSE =   0x2;
    public static final int DMR_ACTION_FLAG_STOP  =   0x4;
    public static final int DMR_ACTION_FLAG_SEEK  =   0x8;
    public static final int DMR_ACTION_FLAG_ALL   =   18;
    
    /**
     * Numeric error codes received by the reply handlers; toErrorType turns each into the matching
     * ErrorType constant.
     */
    private static final int ERROR_TYPE_NONE            = 0;
    private static final int ERROR_TYPE_SOCKET          = 1;
    private static final int ERROR_TYPE_SOAP            = 2;
    private static final int ERROR_TYPE_HTTP            = 3;
    private static final int ERROR_TYPE_CANCELED        = 4;
    private static final int ERROR_TYPE_INVALID_ACTION  = 5;
    private static final int ERROR_TYPE_OTHER           = 6;
    
    /**
     * Numeric upload states passed to uploaderStatusChangeHandler and mapped by toUploadStatus.
     */
    private static final int UPLOADER_STATUS_UNKNOWN        = 0;
    private static final int UPLOADER_STATUS_UPLOADING      = 1;
    private static final int UPLOADER_STATUS_COMPLETED      = 2;
    private static final int UPLOADER_STATUS_CANCELED       = 3;
    private static final int UPLOADER_STATUS_ERRORED        = 4;
    
    private static final String iconvLibraryName = "iconv-com.belrobex.android-2.5.1";
    private static final String exifLibraryName = "exif-com.belrobex.android-12.3.3";
    
    /**
     * Single content-change listener shared by all servers; setCdsEventListener replaces it and
     * unsubscribeCdsEvents sets it to null.
     */
    private static MediaChangeListener cdsEventListener;
    /**
     * Listener set by initialize and called directly, with no null check, by allowJoinHandler,
     * leaveHandler and joinHandler, so initialize must run before any of them.
     */
    private static TransferEventListener handler;
    
    /**
     * Guarded by the DmpHelper.class lock: addListener and removeListener are static synchronized,
     * and avtEventHandler copies it under the same lock.
     */
    private static List<TextListener> avtEventListeners = new ArrayList<TextListener>();
    
    /**
     * Each pending-request map is keyed by the ID the native call returned and wrapped with
     * synchronizedMap, so single get, put and remove calls are atomic, but iteration needs an
     * explicit lock on the map.
     */
    private static Map<Integer, NamedValueListener> protocolInfoCallbacks = Collections.synchronizedMap(new HashMap<Integer, NamedValueListener>());
    private static Map<Integer, ErrorMessageListener> dlnaUploadProfileCallbacks = Collections.synchronizedMap(new HashMap<Integer, ErrorMessageListener>());
    private static Map<Integer, BrowseRequest> browseRequests = Collections.synchronizedMap(new HashMap<Integer, BrowseRequest>());
    private static Map<Integer, DeviceSession> searchRequests = Collections.synchronizedMap(new HashMap<Integer, DeviceSession>());
    private static Map<Integer, UpdateSource> sortRequests = Collections.synchronizedMap(new HashMap<Integer, UpdateSource>());
    private static Map<Integer, NameValueSource> searchCapabilitiesRequests = Collections.synchronizedMap(new HashMap<Integer, NameValueSource>());
    /**
     * Shared by every transport request (play, pause, stop, seek, media and info queries), so each
     * ID holds exactly one listener whatever action created it.
     */
    private static Map<Integer, ServiceEventListener> playerCallbacks = Collections.synchronizedMap(new HashMap<Integer, ServiceEventListener>());
    /**
     * Shared by the get and set requests for volume and mute; cancelRequest does not look here,
     * cancelVolumeOrMuteRequest does.
     */
    private static Map<Integer, ControlEventListener> volumeMuteCallbacks = Collections.synchronizedMap(new HashMap<Integer, ControlEventListener>());
    private static Map<Integer, FaultSource> destroyObjectRequests = Collections.synchronizedMap(new HashMap<Integer, FaultSource>());
    /**
     * The two upload maps use the same key, and upload and clearUploadRequest change both while
     * holding the status map's lock.
     */
    private static Map<Integer, TransferListener> uploaderStatusListeners = Collections.synchronizedMap(new HashMap<Integer, TransferListener>());
    private static Map<Integer, ByteProgressListener> uploaderProgressListeners = Collections.synchronizedMap(new HashMap<Integer, ByteProgressListener>());
    
    static {
        // The two support libraries load before the JNI library, and nativeClassInit runs only
        // after all three are present.
        System.loadLibrary(iconvLibraryName);
        System.loadLibrary(exifLibraryName);
        System.loadLibrary("dixim_dmp_helper_jni");
        // A 0 result throws inside the static initializer, so the class fails to initialize and no
        // method of it can be used.
        if (DmpHelper.nativeClassInit() == 0)
            throw new RuntimeException("nativeClassInit failed.");
    }
    
    //Native methods
    private static native int nativeClassInit();
    private static native int init(short mode, String capabilityFile, int flags, int screenWidth, int screenHeight, int dpiX, int dpiY, String servicesIdentifier, boolean isEnabled);
    private static native int search(String uuid, String name, String manufacturer, String modelNumber, int port, int timeout, String location, ArrayList<String> ifList);
    private static native int _subscribeAvtEvent();
    private static native long _getMacAddress(String udn);
    private static native String _getScpdUrlCds1(String udn);
    private static native int _destroyObject(String udn, String objectID);
    private static native int browseDirectChildren(String udn, String objectID, String requestName, int start, int count, String mimeType, ArrayList<String> ifList);
    private static native int _browseMeatadata(String udn, String objectID, String requestName, ArrayList<String> ifList);
    /**
     * Native cancel used by cancelRequest and cancelVolumeOrMuteRequest once the Java-side entry
     * has been removed.
     */
    private static native void cancel(int requestID);
    private static native int _getCurrentTransportActions();
    private static native int _getPositionInfo();
    private static native int _getTransportInfo();
    private static native int _pause();
    private static native int _play();
    private static native int _seek(boolean trackMode, String absTime);
    private static native int _seekTrackNR(boolean trackMode, String absTime);
    private static native int _stop();
    private static native int parseDmsDescription(String udn, String xmldata, String baseUrl, String manufacturer, String modelNumber);
    private static native int getSearchCapabilities(String udn);
    private static native int getSortCapabilities(String udn);
    private static native int _getMute();
    private static native int _getVolume();
    private static native int _setMute(boolean DesiredMute);
    private static native int _setVolume(int DesiredVolume);
    private static native int _ssdpSearch();
    private static native int _setDmr(String udn);
    private static native int _setMedia(String url, int contentType);
    private static native int _unsetMedia();
    private static native int _getProtocolInfo(String udn);
    private static native int _getDlnaUploadProfiles(String udn, String targetUdn);
    private static native boolean _hasDlnaCap(String udn, String feature);
    private static native int _isDmr(String udn);
    private static native int _isDms(String udn);
    private static native int _isSupported(String udn, String mimeType, int maxFileSize);
    private static native int _upload(String filePath, String targetUrl);
    private static native int _cancelUpload();
    private static native int subscribeCds(String udn);
    private static native int unsubscribeCds(String udn);
    private static native void _cancelGetActionList();
    private static native ArrayList<String> _getActionList(String udn);
    private static native ArrayList<String> _getDeviceInfo(String udn);
    public static native ArrayList<String> _getContentSummary(byte xml[], int index);
    private static native String _getSupportedMimetype(String udn);
    public static native int unsetDmr();
    public static native void stop();
    public static native void setResolution(int maxWidth, int maxHeight);
    public static native void setLogLevel(int level);
    public static native void removeAvtEventSubscribed();
    public static native void refreshDevices();
    public static native void free();
    public static native int setDmsOnUploader(String udn);
    public static native int start();
    public static native boolean setAndroidLogHandler();
    public static native boolean isEqualINodeOfPath(String path1, String path2);
    public static native boolean getDisDtcpMoveFlag(String udn);
    public static native String getFriendlyName(String location);
    public static native String getDmr();
    public static native String getDeviceIconUrl(String udnm, String lang, int maxWidth, int maxHeight);
    public static native String getDeviceDescription(String location);
    public static native String getDeviceConrtolUrl(String location);
    public static native String getLocation(String iconUrl);
    public static native void unsubscribeAvtEvent();
    
    //Event handlers
    private static void avtEventHandler(String udn) {
        // Copying under the class lock and then iterating outside it lets a listener call
        // addListener or removeListener during dispatch without a ConcurrentModificationException.
        List<TextListener> listeners;
        synchronized (DmpHelper.class) {
            listeners = new ArrayList<TextListener>(avtEventListeners);
        }
        // Each listener gets its own new TextEvent carrying the UDN.
        for (TextListener listener : listeners)
            listener.onTextEvent(new TextEvent(DmpHelper.class, udn));
    }
    
    private static synchronized void netifChangeHandler() {
    }
    
    private static synchronized void cdsEventHandler(String udn, String objectID, String updateID) {
        // Read into a local once, so a concurrent unsubscribeCdsEvents between the null check and
        // the call cannot cause a NullPointerException.
        MediaChangeListener listener = cdsEventListener;
        if (listener == null)
            return;
        listener.onMediaChanged(new MediaChangeEvent(DmpHelper.class, udn, objectID, updateID));
    }
    
    /**
     * The progress callback carries no request ID, so every registered progress listener receives
     * the same byte counts.
     */
    private static void uploaderProgressHandler(long sendBytes, long fileLength) {
        // Iterating a synchronizedMap's keySet requires holding the map's own lock, otherwise a
        // concurrent put or remove could break the iteration.
        synchronized(uploaderProgressListeners) {
            for (Integer key : uploaderProgressListeners.keySet()) {
                ByteProgressListener listener = uploaderProgressListeners.get(key);
                // Null values are skipped because upload stores whatever callback it is given,
                // including null.
                if (listener == null)
                    continue;
                listener.onBytesTransferred(sendBytes, fileLength);
            }
        }
    }
    
    /**
     * Like the progress handler, a state change goes to every registered status listener, each
     * getting the state converted by toUploadStatus.
     */
    private static void uploaderStatusChangeHandler(int state) {
        synchronized(uploaderStatusListeners) {
            for (Integer key : uploaderStatusListeners.keySet()) {
                TransferListener listener = uploaderStatusListeners.get(key);
                if (listener == null)
                    continue;
                // Listeners are not removed here even on COMPLETED, CANCELED or ERRORED; they stay
                // until clearUploadRequest removes them.
                listener.onTransferStateChanged(toUploadStatus(state));
            }
        }
    }
    
    /**
     * Passes the listener's int result back unchanged as this handler's return value.
     */
    private static synchronized int allowJoinHandler(String udn, String fileName, String gacl) {
        return handler.onFileTransferRequested(new FileTransferEvent(DmpHelper.class, udn, fileName, gacl));
    }
    
    private static synchronized void searchResponseHandler(int requestID, int errorID, String location, int totalItems, int start, int length) {
        ErrorType errorType = toErrorType(errorID);
        synchronized(searchRequests) {
            // Removing before dispatch makes each reply one-shot: a duplicate reply or one
            // arriving after cancelRequest finds no entry and is dropped.
            DeviceSession request = searchRequests.remove(requestID);
            if (request == null)
                return;
            // The event carries the info stored with the request in search2 alongside the reply's
            // paging values (totalItems, start, length).
            request.getListener().onDeviceStatus(new DeviceStatusEvent(DmpHelper.class, requestID, errorType, location, totalItems, start, length, request.getInfo()));
        }
    }
    
    private static synchronized void leaveHandler(String udn) {
        handler.onUriChanged(new UriEvent(DmpHelper.class, udn));
    }
    
    /**
     * Same one-shot lookup as the search reply; a 0 ID stored by destroyObject is matched like any
     * other key.
     */
    private static synchronized void destroyObjectResponseHandler(int requestID, int errorID) {
        ErrorType errorType = toErrorType(errorID);
        synchronized(destroyObjectRequests) {
            FaultSource request = destroyObjectRequests.remove(requestID);
            if (request == null)
                return;
            request.getListener().onFault(new ServiceFaultEvent(DmpHelper.class, requestID, errorType));
        }
    }
    
    private static synchronized void browseDirectChildrenResponseHandler(int requestID, int errorID, String objectID, int totalItems, int start, int length) {
        ErrorType errorType = toErrorType(errorID);
        // Locking browseRequests here pairs with browse and browseMetadata, which call native and
        // put under the same lock, so a fast reply cannot arrive before its entry exists.
        synchronized(browseRequests) {
            BrowseRequest request = browseRequests.remove(requestID);
            if (request == null)
                return;
            request.getListener().onBrowseResponse(new BrowseResponseEvent(DmpHelper.class, requestID, errorType, objectID, totalItems, start, length, request.getInfo()));
        }
    }
    
    private static synchronized void joinHandler(String resoul, String fileName, String gacl) {
        handler.onTransferDetails(new TransferDetailsEvent(DmpHelper.class, resoul, fileName, gacl));
    }
    
    /**
     * Here the callback runs first and its entry is removed afterwards, both under the map lock,
     * so getDlnaUploadProfiles for another request waits until the callback returns.
     */
    private static synchronized void getDlnaUploadProfilesResponseHandler(int requestID, int errorID, String vendorCap, String dlnaUpProfileList) {
        synchronized(dlnaUploadProfileCallbacks) {
            ErrorMessageListener callback = dlnaUploadProfileCallbacks.get(requestID);
            if (callback == null)
                return;
            callback.onErrorMessage(new ErrorMessageEvent(DmpHelper.class, toErrorType(errorID), vendorCap, dlnaUpProfileList));
            dlnaUploadProfileCallbacks.remove(requestID);
        }
    }
    
    /**
     * Same get-call-remove order as the upload-profile reply; the event carries the source and
     * sink strings and the extra document string.
     */
    private static synchronized void getProtocolInfoResponseHandler(int requestID, int errorID, String source, String sink, String jlabsDoc) {
        synchronized(protocolInfoCallbacks) {
            NamedValueListener callback = protocolInfoCallbacks.get(requestID);
            if (callback == null)
                return;
            callback.onNamedValue(new NamedValueEvent(DmpHelper.class, toErrorType(errorID), source, sink, jlabsDoc));
            protocolInfoCallbacks.remove(requestID);
        }
    }
    
    /**
     * No map lock is taken; the method's class lock and the synchronizedMap's atomic remove cover
     * the lookup.
     */
    private static synchronized void getSortCapabilitiesResponseHandler(int requestID, int errorID, String progress, String totalProgress) {
        ErrorType errorType = toErrorType(errorID);
        UpdateSource source = sortRequests.remove(requestID);
        if (source == null)
            return;
        source.getListener().onUpdate(new UpdateEvent(DmpHelper.class, requestID, errorType, progress, totalProgress));
    }
    
    /**
     * Reply for getSearchCapabilities, delivered as a NameValueEvent with the two string values
     * received.
     */
    private static synchronized void getSearchCapabilitiesResponseHandler(int requestID, int errorID, String progress, String totalProgress) {
        ErrorType errorType = toErrorType(errorID);
        NameValueSource source = searchCapabilitiesRequests.remove(requestID);
        if (source == null)
            return;
        source.getListener().onNameValue(new NameValueEvent(DmpHelper.class, requestID, errorType, progress, totalProgress));
    }
    
    /**
     * Not synchronized on the class; playerCallbacks' atomic remove keeps a single reply from
     * reaching two listeners.
     */
    private static void playerSetMediaResponseHandler(int requestID, int error) {
        ServiceEventListener callback = playerCallbacks.remove(requestID);
        if (callback == null)
            return;
        callback.onConnectionError(new ConnectionErrorEvent(DmpHelper.class, requestID, toErrorType(error)));
    }
    
    /**
     * Reply for play, pause, stop, seek and seekTrackNr, all delivered through onServiceError with
     * the converted error type.
     */
    private static void playerPlaybackActionResponseHandler(int requestID, int error) {
        ServiceEventListener callback = playerCallbacks.remove(requestID);
        if (callback == null)
            return;
        callback.onServiceError(new ServiceErrorEvent(DmpHelper.class, requestID, toErrorType(error)));
    }
    
    /**
     * The actions integer is passed as received into the PositionEvent.
     */
    private static synchronized void playerGetCurrentTransportActionsResponseHandler(int requestID, int error, int actions) {
        ServiceEventListener callback = playerCallbacks.remove(requestID);
        if (callback == null)
            return;
        callback.onPositionEvent(new PositionEvent(DmpHelper.class, requestID, toErrorType(error), actions));
    }
    
    /**
     * Delivers the three transport strings (state, status, speed) as received.
     */
    private static void playerGetTransportInfoResponseHandler(int requestID, int error, String currentTransportState, String currentTransportStatus, String currentSpeed) {
        ServiceEventListener callback = playerCallbacks.remove(requestID);
        if (callback == null)
            return;
        callback.onServiceAction(new ServiceActionEvent(DmpHelper.class, requestID, toErrorType(error), currentTransportState, currentTransportStatus, currentSpeed));
    }
    
    /**
     * The MetadataEvent carries relTime, trackDuration, trackMetaData and trackURI.
     */
    private static synchronized void playerGetPositionInfoResponseHandler(int requestID, int error, int track, String trackDuration, String trackMetaData, String trackURI, String relTime, String absTime, int relCount, int absCount) {
        ServiceEventListener callback = playerCallbacks.remove(requestID);
        if (callback == null)
            return;
        callback.onMetadataEvent(new MetadataEvent(DmpHelper.class, requestID, toErrorType(error), relTime, trackDuration, trackMetaData, trackURI));
    }
    
    /**
     * Volume and mute replies share volumeMuteCallbacks; each of the four handlers removes the
     * entry, so the listener hears one reply per request.
     */
    private static synchronized void playerGetMuteResponseHandler(int requestID, int error, boolean currentMute) {
        ControlEventListener callback = volumeMuteCallbacks.remove(requestID);
        if (callback == null)
            return;
        callback.onMuteChanged(new MuteEvent(DmpHelper.class, requestID, toErrorType(error), currentMute));
    }
    
    private static synchronized void playerSetMuteResponseHandler(int requestID, int error) {
        ControlEventListener callback = volumeMuteCallbacks.remove(requestID);
        if (callback == null)
            return;
        callback.onTransportError(new TransportErrorEvent(DmpHelper.class, requestID, toErrorType(error)));
    }
    
    private static synchronized void playerSetVolumeResponseHandler(int requestID, int errorID) {
        ControlEventListener callback = volumeMuteCallbacks.remove(requestID);
        if (callback == null)
            return;
        callback.onControlError(new ControlErrorEvent(DmpHelper.class, requestID, toErrorType(errorID)));
    }
    
    private static synchronized void playerGetVolumeResponseHandler(int requestID, int error, int currentVolume) {
        ControlEventListener callback = volumeMuteCallbacks.remove(requestID);
        if (callback == null)
            return;
        callback.onLevelChanged(new LevelEvent(DmpHelper.class, requestID, toErrorType(error), currentVolume));
    }
    
    //Private methods
    private static ErrorType toErrorType(int i) {
        // Codes 0 through 6 map one to one; any other value also maps to ErrorType.NONE.
        switch (i) {
            case ERROR_TYPE_NONE:
                return ErrorType.NONE;
            case ERROR_TYPE_SOCKET:
                return ErrorType.SOCKET;
            case ERROR_TYPE_SOAP:
                return ErrorType.SOAP;
            case ERROR_TYPE_HTTP:
                return ErrorType.HTTP;
            case ERROR_TYPE_CANCELED:
                return ErrorType.CANCELED;
            case ERROR_TYPE_INVALID_ACTION:
                return ErrorType.INVALID_ACTION;
            case ERROR_TYPE_OTHER:
                return ErrorType.OTHER;
        }
        return ErrorType.NONE;
    }
    
    /**
     * Codes 0 through 4 map one to one; any other value maps to UNKNOWN.
     */
    private static TransferListener.TransferState toUploadStatus(int i) {
        switch (i) {
            case UPLOADER_STATUS_UNKNOWN:
                return TransferListener.TransferState.UNKNOWN;
            case UPLOADER_STATUS_UPLOADING:
                return TransferListener.TransferState.UPLOADING;
            case UPLOADER_STATUS_COMPLETED:
                return TransferListener.TransferState.COMPLETED;
            case UPLOADER_STATUS_CANCELED:
                return TransferListener.TransferState.CANCELED;
            case UPLOADER_STATUS_ERRORED:
                return TransferListener.TransferState.ERRORED;
        }
        return TransferListener.TransferState.UNKNOWN;
    }
    
    //Public methods
    public static String getMacAddress(String udn) {
        // Formats the low 48 bits of the native value as six lowercase hex bytes, most significant
        // first, e.g. 0x001A2B3C4D5E becomes "00:1a:2b:3c:4d:5e".
        String reval = "";
        long macLong = _getMacAddress(udn);
        for (int i = 0; i < 6; i++) {
            if (i != 0)
                reval += ":";
            // Shifting by (5 - i) * 8 bits picks byte 5 down to byte 0, i.e. shifts 40, 32, 24,
            // 16, 8, 0; bits above 47 are ignored.
            long b = (macLong >> ((5 - i) * 8)) & 0xFF;
            reval += String.format("%02x", b);
        }
        return reval;
    }
    
    public static int getMute(ControlEventListener listener) {
        // A 0 key means the native request was not started; 0 is returned and no listener is
        // stored, the pattern every volume, mute and transport request follows.
        int callbackKey = _getMute();
        if (callbackKey == 0)
            return 0;
        volumeMuteCallbacks.put(callbackKey, listener);
        return callbackKey;
    }
    
    public static synchronized boolean getProtocolInfo(String udn, NamedValueListener callback) {
        // Returns a boolean instead of the ID, so the caller cannot cancel it; cancelRequest does
        // not cover this map in any case.
        int result = _getProtocolInfo(udn);
        if (result == 0)
            return false;
        synchronized(protocolInfoCallbacks) {
            protocolInfoCallbacks.put(result, callback);
        }
        return true;
    }
    
    public static String getScpdUrl(String location) {
        if (location == null)
            return null;
        // Only the ContentDirectory:1 SCPD URL is looked up
        String url = _getScpdUrlCds1(location);
        return url;
    }
    
    public static int getSearchCapabilities(String udn, NameValueListener listener) {
        // Unlike the volume and transport requests, the ID is stored without a check for 0.
        int requestID = getSearchCapabilities(udn);
        searchCapabilitiesRequests.put(requestID, new NameValueSource(listener));
        return requestID;
    }
    
    public static int getSortCapabilities(String udn, UpdateListener listener) {
        int requestID = getSortCapabilities(udn);
        sortRequests.put(requestID, new UpdateSource(listener));
        return requestID;
    }
    
    public static String getSupportedMimetype(String udn) {
        return _getSupportedMimetype(udn);
    }
    
    public static int getVolume(ControlEventListener listener) {
        int callbackKey = _getVolume();
        if (callbackKey == 0)
            return 0;
        volumeMuteCallbacks.put(callbackKey, listener);
        return callbackKey;
    }
    
    public static boolean hasDlnaCap(String location, String cap) {
        return _hasDlnaCap(location, cap);
    }
    
    public static boolean hasVendorCapability(String location) {
        // True when either vendor key is present with a non-null value; a null device info from
        // native gives false.
        Map<String, String> deviceInfo = getDeviceInfo(location);
        if (deviceInfo == null)
            return false;
        
        if (deviceInfo.get("X_SPTVCAP") != null)
            return true;
        
        if (deviceInfo.get("X_JLABSDOC") != null)
            return true;
        
        return false;
    }
    
    public static int initialize(TransferEventListener dmpEventHandler, short mode, String capabilityFile, int flags, int screenWidth, int screenHeight, int dpiX, int dpiY, String servicesIdentifier, boolean isEnabled) {
        // The handler is stored before init because the join and leave handlers use it without a
        // null check.
        setHandler(dmpEventHandler);
        int initResult = init(mode, capabilityFile, flags, screenWidth, screenHeight, dpiX, dpiY, servicesIdentifier, isEnabled);
        // A nonzero native result is returned unchanged, and success returns 0, so 0 means
        // initialized.
        if (initResult != 0)
            return initResult; 
        return 0;
    }

    public static boolean isDmr(String location) {
        return _isDmr(location) != 0;
    }
    
    public static boolean isSupported(String location, String mimetype, int size) {
        return _isSupported(location, mimetype, size) != 0;
    }
    
    public static boolean isDms(String location) {
        return _isDms(location) != 0;
    }
    
    public static boolean isInBrowseRange(int index) {
        Iterator<BrowseRequest> it;
        synchronized(browseRequests) {
            // The whole values() iteration stays under the map's lock because a synchronizedMap's
            // views are not locked per step.
            it = browseRequests.values().iterator();
            while (it.hasNext()) {
                BrowseRequest request = it.next();
                // Each pending request covers the half-open range [start, start + count); with
                // start 20 and count 10, indices 20 to 29 return true and 30 returns false.
                if (request.getInfo().getStartIndex() <= index && index < (request.getInfo().getStartIndex() + request.getInfo().getRequestCount()))
                    return true;
            }
        }
        return false;
    }
    
    public static boolean hasModelPrefixC01AS(String location) {
        boolean reval = false;
        // Fetches the description XML from native and reads its model name; a missing description
        // or model name gives false.
        String deviceDescription = getDeviceDescription(location);
        if (deviceDescription == null)
            return false;
        String modelName = DeviceDescriptionUtil.getModelName(deviceDescription);
        if (modelName == null)
            return false;
        if (modelName.startsWith("C01AS"))
            reval = true;
        return reval;
    }
    
    public static synchronized void removeListener(TextListener listener) {
        avtEventListeners.remove(listener);
    }
    
    public static DidlObjectInfo enrichDidlObjectInfo(DidlObjectInfo info) {
        // Builds a new DidlObjectInfo rather than changing the given one; the content summary is
        // null when native returns nothing for that index.
        Map<String, String> contentSummary = getContentSummary(info.getDidlXml(), info.getIndexInXml());
        String udn = info.getUdn();
        // The object's UDN is used as the device key for both the vendor-capability and
        // model-prefix checks.
        boolean hasVendorCapability = hasVendorCapability(udn);
        boolean hasModelPrefixC01AS = hasModelPrefixC01AS(udn);
        DidlObjectInfo reval = new DidlObjectInfo(udn, info.getDidlXml(), info.getIndexInXml(), info.getIndexObjectInContainer(), contentSummary, hasVendorCapability, hasModelPrefixC01AS);
        return reval;
    }
    
    public static int search2(RemoteDeviceInfo2 serverInfo, DeviceListener deviceListener, ArrayList<String> ifaces) {
        int requestID;
        // Native call and put share the map's lock, which the reply handler also takes, so the
        // reply cannot look up the ID before it is stored.
        synchronized(searchRequests) {
            requestID = search(serverInfo.getUuid(), serverInfo.getName(), serverInfo.getAddress(), serverInfo.getModel(), serverInfo.getPort(), serverInfo.getRequestTimeout(), serverInfo.getDescription(), ifaces);
            searchRequests.put(requestID, new DeviceSession(serverInfo, deviceListener));
        }
        return requestID;
    }
    
    public static void setCdsEventListener(MediaChangeListener listener) {
        cdsEventListener = listener;
    }
    
    public static boolean setDmr(String location) {
        return _setDmr(location) != 0;
    }
    
    private static void setHandler(TransferEventListener handler) {
        DmpHelper.handler = handler;
    }
    
    public static int setMute(ControlEventListener callback, boolean desiredMute) {
        int callbackKey = _setMute(desiredMute);
        if (callbackKey == 0)
            return 0;
        volumeMuteCallbacks.put(callbackKey, callback);
        return callbackKey;
    }
    
    public static int setVolume(ControlEventListener callback, int desiredVolume) {
        int callbackKey = _setVolume(desiredVolume);
        if (callbackKey == 0)
            return 0;
        volumeMuteCallbacks.put(callbackKey, callback);
        return callbackKey;
    }
    
    public static boolean ssdpSearch() {
        // Only a native result of exactly 1 counts as success, unlike the other boolean wrappers,
        // which accept any nonzero value.
        return _ssdpSearch() == 1;
    }
    
    public static boolean subscribeAvtEvent() {
        return _subscribeAvtEvent() != 0;
    }
    
    public static synchronized void addListener(TextListener listener) {
        avtEventListeners.add(listener);
    }
    
    public static boolean subscribeCdsEvents(String location) {
        return subscribeCds(location) != 0;
    }
    
    public static void unsubscribeCdsEvents(String location) {
        // Clears the one global listener whatever location is given, so content-change events from
        // every server stop being delivered.
        cdsEventListener = null;
        unsubscribeCds(location);
    }
    
    public static int browse(BrowseRequestInfo info, BrowseResponseListener listener, ArrayList<String> ifaces) {
        int requestID;
        // Held across the native call and the put for the same reason as in search2;
        // browseMetadata does the same.
        synchronized(browseRequests) {
            requestID = browseDirectChildren(info.getUdn(), info.getObjectId(), info.getFilter(), info.getStartIndex(), info.getRequestCount(), info.getSortCriteria(), ifaces);
            browseRequests.put(requestID, new BrowseRequest(info, listener));
        }
        return requestID;
    }
    
    public static int browseMetadata(BrowseRequestInfo info, BrowseResponseListener listener, ArrayList<String> ifaces) {
        int requestID;
        synchronized(browseRequests) {
            requestID = _browseMeatadata(info.getUdn(), info.getObjectId(), info.getFilter(), ifaces);
            browseRequests.put(requestID, new BrowseRequest(info, listener));
        }
        return requestID;
    }
    
    public static void clearUploadRequest(int requestID) {
        // Upload listeners are never removed by the status or progress handlers, so this call is
        // what stops a finished upload's listeners from hearing later uploads.
        synchronized(uploaderStatusListeners) {
            uploaderStatusListeners.remove(requestID);
            uploaderProgressListeners.remove(requestID);
        }
    }
    
    public static void cancelGetActionList() {
        _cancelGetActionList();
    }
    
    public static int upload(String filePath, String targetUrl, TransferListener statusCallback, ByteProgressListener progressCallback) {
        int reval;
        // The native start runs under the class lock, the same lock taken by static synchronized
        // methods such as cancelUpload, so the two cannot overlap.
        synchronized(DmpHelper.class) {
            reval = _upload(filePath, targetUrl);
            if (reval == 0)
                return 0;
        }
        synchronized(uploaderStatusListeners) {
            uploaderStatusListeners.put(reval, statusCallback);
            uploaderProgressListeners.put(reval, progressCallback);
        }
        // Sent synchronously before returning, so the caller's status listener, and any other
        // still registered, gets UPLOADING right away.
        uploaderStatusChangeHandler(UPLOADER_STATUS_UPLOADING);
        return reval;
    }
    
    public static int destroyObject(String location, String objectID, FaultListener callback) {
        int result = _destroyObject(location, objectID);
        destroyObjectRequests.put(result, new FaultSource(callback));
        return result;
    }
    
    public static int getCurrentTransportActions(ServiceEventListener callback) {
        // Transport requests all register in playerCallbacks under the returned key; the reply
        // handler for that key decides which listener method is called.
        int callbackKey = _getCurrentTransportActions();
        if (callbackKey == 0)
            return 0;
        playerCallbacks.put(callbackKey, callback);
        return callbackKey;
    }
    
    public static int getPositionInfo(ServiceEventListener callback) {
        int result = _getPositionInfo();
        if (result == 0)
            return 0;
        playerCallbacks.put(result, callback);
        return result;
    }
    
    public static int getTransportInfo(ServiceEventListener callback) {
        int result = _getTransportInfo();
        if (result == 0)
            return 0;
        playerCallbacks.put(result, callback);
        return result;
    }
    
    public static int pause(ServiceEventListener listener) {
        int callbackKey = _pause();
        if (callbackKey == 0)
            return 0;
        playerCallbacks.put(callbackKey, listener);
        return callbackKey;
    }
    
    public static int play(ServiceEventListener listener) {
        int requestID = _play();
        if (requestID == 0)
            return 0;
        playerCallbacks.put(requestID, listener);
        return requestID;
    }
    
    public static int seek(ServiceEventListener listener, boolean trackMode, String absTime) {
        int requestID = _seek(trackMode, absTime);
        if (requestID == 0)
            return 0;
        playerCallbacks.put(requestID, listener);
        return requestID;
    }
    
    public static synchronized boolean cancelUpload() {
        return _cancelUpload() != 0;
    }
    
    public static void cancelRequest(int requestID) {
        // Checks the browse, transport and search maps in that order and cancels natively only
        // when the ID was still pending; unknown or finished IDs do nothing.
        if (browseRequests.remove(requestID) != null) {
            cancel(requestID);
        } else if (playerCallbacks.remove(requestID) != null) {
            cancel(requestID);
        } else if (searchRequests.remove(requestID) != null) {
            cancel(requestID);
        }
    }
    
    public static void cancelVolumeOrMuteRequest(int requestID) {
        // Volume and mute requests live in their own map, so they must be cancelled here rather
        // than through cancelRequest.
        if (volumeMuteCallbacks.remove(requestID) != null)
            cancel(requestID);
    }
    
    public static int seekTrackNr(ServiceEventListener listener, boolean trackMode, String absTime) {
        int requestID = _seekTrackNR(trackMode, absTime);
        if (requestID == 0)
            return 0;
        playerCallbacks.put(requestID, listener);
        return requestID;
    }
    
    public static int setMedia(String url, int contentLength, ServiceEventListener callback) {
        int result = _setMedia(url, contentLength);
        if (result == 0)
            return 0;
        playerCallbacks.put(result, callback);
        return result;
    }
    
    public static int stop2(ServiceEventListener listener) {
        int requestID = _stop();
        if (requestID == 0)
            return 0;
        playerCallbacks.put(requestID, listener);
        return requestID;
    }
    
    public static int unsetMedia(ServiceEventListener callback) {
        int result = _unsetMedia();
        if (result == 0)
            return 0;
        playerCallbacks.put(result, callback);
        return result;
    }
    
    public static boolean hasFriendlyName(String location) {
        return getFriendlyName(location) != null;
    }
    
    public static ArrayList<String> getActionList(String location) {
        return _getActionList(location);
    }
    
    public static Map<String, String> getContentSummary(String didlXml, int index) {
        Map<String, String> result = new HashMap<String, String>();
        // The XML is passed to native as UTF-8 bytes; index selects the object within that
        // document.
        byte[] buffer = didlXml.getBytes(StandardCharsets.UTF_8);
        ArrayList<String> ret = _getContentSummary(buffer, index);
        if (ret == null)
            return null;
        // Native returns a flat list of alternating keys and values, e.g. ["title","A","date","B"]
        // becomes {title=A, date=B}; a repeated key keeps its last value.
        for (int i = 0; i < ret.size(); i += 2)
            result.put(ret.get(i), ret.get(i + 1));
        return result;
    }
    
    public static Map<String, String> getDeviceInfo(String location) {
        ArrayList<String> result = _getDeviceInfo(location);
        if (result == null)
            return null;
        Map<String, String> deviceInfo = new HashMap<String, String>();
        // Same alternating key/value layout as getContentSummary; a null list from native yields
        // null rather than an empty map.
        for (int i = 0; i < result.size(); i += 2) {
            String key = result.get(i);
            String value = result.get(i + 1);
            deviceInfo.put(key, value);
        }
        return deviceInfo;
    }
    
    public static synchronized boolean getDlnaUploadProfiles(String location, String targetUdn, ErrorMessageListener dlnaUploadProfilesCallback) {
        // A 0 ID means the request did not start, so false is returned and no callback is stored.
        int requestID = _getDlnaUploadProfiles(location, targetUdn);
        if (requestID == 0)
            return false;
        synchronized(dlnaUploadProfileCallbacks) {
            dlnaUploadProfileCallbacks.put(requestID, dlnaUploadProfilesCallback);
        }
        return true;
    }
    
    public static String getDeviceIpAddress(String location) {
        // Resolves the location through native first; null at the URL, URI or host step yields
        // null.
        String url = getLocation(location);
        if (url == null)
            return null;
        Uri uri = Uri.parse(url);
        if (uri == null)
            return null;
        String host = uri.getHost();
        if (host == null)
            return null;
        try {
            // For a hostname this may block on a DNS lookup; a numeric address is returned as is,
            // and an unresolvable host falls through to null.
            InetAddress byName = InetAddress.getByName(host);
            return byName.getHostAddress();
        } catch (UnknownHostException e) {
            // unresolvable host yields no address
        }
        return null;
    }
}
