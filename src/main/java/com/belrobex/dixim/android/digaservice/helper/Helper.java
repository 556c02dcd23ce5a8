/*
 * Wraps a native library for UPnP content browsing, recording-task browsing, record-schedule
 * creation and deletion, and content summaries. The static initializer loads the library and
 * installs the native log handler before any other call. Asynchronous browse requests are tracked
 * in a synchronized map from request id to BrowseRequest. browseDirectChildren adds an entry,
 * browseDirectChildrenResponseHandler removes it and notifies its listener, and
 * cancelWithRemovingListener removes it early so a later response is dropped. SOAP/UPnP errors
 * arrive through soapUpnpErrorHandler and go to the one handler stored by setSoapUpnpErrorHandler.
 */
package com.belrobex.dixim.android.digaservice.helper;

import android.annotation.SuppressLint;
import android.util.Log;

import com.belrobex.dixim.android.definitions.DeveloperOptionDefinitions;
import com.belrobex.dixim.android.util.BrowseRecordTasksResponse;
import com.belrobex.dixim.android.util.BrowseRequest;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.BrowseResponseEvent;
import com.belrobex.dixim.android.util.BrowseResponseListener;
import com.belrobex.dixim.android.util.DeveloperOption;
import com.belrobex.dixim.android.util.ErrorType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * nativeライブラリのラッパー
 */
public class Helper {

    /**
     * Codes that arrive as errorCode in browseDirectChildrenResponseHandler; convertErrorType maps
     * them to ErrorType.
     */
    private static final int ERROR_TYPE_NONE = 0;
    private static final int ERROR_TYPE_SOCKET = 1;
    private static final int ERROR_TYPE_SOAP = 2;
    private static final int ERROR_TYPE_HTTP = 3;
    private static final int ERROR_TYPE_CANCELED = 4;
    private static final int ERROR_TYPE_INVALID_ACTION = 5;
    private static final int ERROR_TYPE_OTHER = 6;

    static {
        // The library must be loaded first, because setAndroidLogHandler is itself a native
        // method.
        System.loadLibrary("dixim_digaservice_helper_jni");
        setAndroidLogHandler();
    }

    /**
     * Keyed by the request id that native returns. The browse methods lock on this map for their
     * compound steps, and single calls such as the remove in cancelWithRemovingListener are atomic
     * through the synchronized wrapper.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer,BrowseRequest> browseResponseListener = Collections.synchronizedMap(new HashMap<Integer,BrowseRequest>());
    //SoapUpnpError
    private static SoapUpnpErrorHandler soapUpnpErrorHandler;

    /**
     * Log level 4 is sent to native only when the NATIVE developer option is permitted; otherwise
     * the native level is left unchanged.
     */
    public Helper(){
        //Developer optionでnativeのlogが有効になっている場合は、nativeのlogを有効にする。
        if (DeveloperOption.permission(DeveloperOptionDefinitions.Option.NATIVE)) {
            setLogLevel(4);
        }
    }

    public native int start();
    public native void stop();
    public static native void setLogLevel(int l);
    /**
     * ContentDirectory:Browse(DirectChildren)を実行し、responseを返す。
     * @param info browse request info
     * @param listener browse response listener
     * @return request id
     */
    public static int browseDirectChildren(BrowseRequestInfo info, BrowseResponseListener listener, ArrayList<String> protocolInfos) {
        Log.i("Helper", "browseDirectChildren");
        // The native call and the put share one lock, so a response handler for the new id, which
        // locks the same map, waits until the entry exists.
        synchronized(browseResponseListener){
            Log.i("Helper", "browseDirectChildren2");
            int ret = browseDirectChildren(info.getUdn(), info.getObjectId(), info.getFilter(),
                    info.getStartIndex(), info.getRequestCount(), info.getSortCriteria(),
                    protocolInfos);
            browseResponseListener.put(ret, new BrowseRequest(info, listener));
            return ret;
        }
    }
    private static native int browseDirectChildren(String address, String objectID, String filter,
            int index,int requestedCount, String sortCriteria, ArrayList<String> protocolInfos);
    /**
     * Removing the entry means each request id notifies at most once, and an id already removed by
     * cancelWithRemovingListener is ignored. For example, errorCode 4 reaches the listener as
     * ErrorType.CANCELED. The listener runs while the map lock is held.
     */
    protected synchronized static void browseDirectChildrenResponseHandler(int requestId, int errorCode, String result, int count, int total, int updateID){
        ErrorType errorType = convertErrorType(errorCode);
        synchronized(browseResponseListener){
            BrowseRequest request = browseResponseListener.remove(requestId);
            if(request != null){
	            request.getListener().onBrowseResponse(new BrowseResponseEvent(Helper.class, requestId, errorType, result, count, total, updateID, request.getInfo()));
            }
        }
    }

    //RecordTasks:browseを実行する。
    public static synchronized BrowseRecordTasksResponse browseRecordTasks(String udn, String recordedCdsObjectId){
        Map<String,String> resList = new HashMap<>();
        // Native returns a flat list that alternates key and value; a null list gives a null
        // result rather than an empty response.
        ArrayList<String> response = _browseRecordTasks(udn, recordedCdsObjectId);
        if(response == null) return null;

        //パースする(keyとvalueがペアになっている)
        for(int i = 0;i < response.size();i+=2){
            // The list must have an even length, such as [key, value, key, value]; a later
            // duplicate key overwrites the earlier one.
            resList.put(response.get(i),response.get(i+1));
        }

        // Each of these stays null when its key is missing from the reply.
        String resRecordedCdsObjectId = null;
        String resRecordQuality = null;
        if(resList.containsKey("recorded_cds_object_id")){
            resRecordedCdsObjectId = resList.get("recorded_cds_object_id");
        }
        if(resList.containsKey("record_quality")){
            resRecordQuality = resList.get("record_quality");
        }

        Log.d("Helper DIGA", "getRecordedCDSObjectID() recordedCDSObjectID = " + resRecordedCdsObjectId);
        Log.d("Helper DIGA", "getRecordedCDSObjectID() recordQuality = " + resRecordQuality);

        //録画済のCDSObjectIDと録画画質を返す
        return new BrowseRecordTasksResponse(resRecordedCdsObjectId, resRecordQuality);
    }

    private native static String _createRecordSchedule(String address, String recordedCdsObjectId, String recordQuality, int protectionStatus);
    /**
     * Returns the native schedule id as it is. The static synchronized lock is on Helper.class and
     * is shared with browseRecordTasks, so those two calls never run at the same time.
     */
    public static synchronized String createRecordSchedule(String udn, String recordedCdsObjectId, String recordQuality, int protectionStatus){
        String recordScheduleId = _createRecordSchedule(udn, recordedCdsObjectId, recordQuality, protectionStatus);
        Log.d("Helper DIGA", "getRecordedCDSObjectID() recordScheduleID = " + recordScheduleId);
        return recordScheduleId;
    }

    /** 録画スケジュール削除
     * @param address アドレス
     * @param recordScheduleID 録画スケジュールID
     */
    public static native int deleteRecordSchedule(String address, String recordScheduleID);

    /**
     * native側のログをlogcatに出力するためのJavaのハンドラを設定する。
     */
    public static native boolean setAndroidLogHandler();

    /**
     * DC_DATEを時刻に変換する。
     */
    public static native long getDcDateSec(String date);

    public native void free();

    /**
     * ContentDirectory:Browse(DirectChildren)のリクエストをキャンセルする。
     */
    private static native void cancel(int requestId);
    /**
     * ContentDirectory:Browse(DirectChildren)のcancelを行い、
     * cancel完了を待たずにBrowseResponseListenerを削除する。
     */
    public static void cancelWithRemovingListener(int requestId) {
        // Only an id that is still pending is sent to native cancel. Once the entry is gone, a
        // later response for that id finds nothing, and the listener is not called.
        if (browseResponseListener.remove(requestId) != null)
        { cancel(requestId); }
    }

    /**
     * Unlisted codes fall to the default branch, so 7 becomes ErrorType.NONE, the same as 0.
     */
    private static ErrorType convertErrorType(final int errorCode){
        final ErrorType errorType;
        switch(errorCode){
            case ERROR_TYPE_SOCKET:
                errorType = ErrorType.SOCKET;
                break;
            case ERROR_TYPE_SOAP:
                errorType = ErrorType.SOAP;
                break;
            case ERROR_TYPE_HTTP:
                errorType = ErrorType.HTTP;
                break;
            case ERROR_TYPE_CANCELED:
                errorType = ErrorType.CANCELED;
                break;
            case ERROR_TYPE_INVALID_ACTION:
                errorType = ErrorType.INVALID_ACTION;
                break;
            case ERROR_TYPE_OTHER:
                errorType = ErrorType.OTHER;
                break;
            case ERROR_TYPE_NONE:
            default:
                errorType = ErrorType.NONE;
                break;
        }
        return errorType;
    }
    /**
     * コンテンツの概要を取得する。
     * 入力された文字列を解析し、コンテンツの概要をマップにして返す。
     * @param url コンテンツのURL
     * @param req 要求するコンテンツの概要
     * @return コンテンツの概要
     */
    public static Map<String, String> getContentSummary(String url, int req) {
        Map<String, String> map = new HashMap<String, String>();
        // The URL is sent as UTF-8 bytes. The reply is read as key/value pairs in the same way as
        // in browseRecordTasks.
        ArrayList<String> summary = _getContentSummary(url.getBytes(StandardCharsets.UTF_8), req);

        if(summary == null) {
            Log.e("Helper", "Helper.java.getContentSummary summary null out");
            return null;
        }

        // 奇数番目がキー、偶数番目が値を示す
        for(int i = 0; i < summary.size(); i+=2)
        { map.put(summary.get(i),summary.get(i+1)); }

        return map;
    }
    private native static ArrayList<String> _browseRecordTasks(String address, String resourceURL);
    private native static ArrayList<String> _getContentSummary(byte[] address, int req);


    //SoapUpnpError
    protected static synchronized void soapUpnpErrorHandler(String udn, String recordScheduleID, String action, String errorCode){
        // The handler is copied into a local first, so a concurrent unsetSoapUpnpErrorHandler
        // cannot clear it between the null check and its use.
        int convertErrorCode = SoapUpnpError.convertErrorCode(errorCode);
        SoapUpnpErrorHandler handler = soapUpnpErrorHandler;
        if(handler == null) return;
        synchronized(handler){
            if(handler.getListener() != null){
                handler.getListener().onSoapUpnpErrorResponse(new SoapUpnpErrorResponseEvent(Helper.class, udn, recordScheduleID, action, convertErrorCode));
            }
        }
    }
    /**
     * Both branches return the native result, so any value, whether 0 or not, is passed through
     * unchanged.
     */
    public int init(short port, String friendlyName, int webClientTimeout, int maxRetryCount, int packetSize, int numberOfThreads, int numberOfWorkers, String customDiscription){

        int val = _init(port, friendlyName, webClientTimeout, maxRetryCount, packetSize, numberOfThreads, numberOfWorkers, customDiscription);
        if(val == 0){
            return 0;
        }
        else{
            return val;
        }
    }

    /**
     * SoapUpnpError実装
     */
    public void setSoapUpnpErrorHandler(SoapUpnpErrorHandler handler){
        // The field is static, so one handler serves every Helper instance, and setting a new one
        // replaces the previous one.
        soapUpnpErrorHandler = handler;
    }

    /**
     * SoapUpnpError実装
     */
    public void unsetSoapUpnpErrorHandler(){
        soapUpnpErrorHandler = null;
    }

    private native int _init(short port, String friendlyName, int webClientTimeout, int maxRetryCount, int packetSize, int numberOfThreads, int numberOfWorkers, String customDescription);
}
