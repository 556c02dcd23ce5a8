/*
 * Wraps a native secure player in a Java object. The constructor binds a native instance, built
 * from the handle a SecurePlayerLoader supplies, to a weak reference to this object, and most
 * public methods forward to native calls. Native code reports back through the static synchronized
 * handlers, which resolve the weak reference and pass events to the registered
 * SecurePlayerManagerEventListener. Playback calls (play, resume, pause, stop, suspendView) also
 * drive a wake lock and the surface's keep-screen-on flag through stayAwake. For MEDIACODEC
 * players, the music stream's output latency is pushed to native code at construction and whenever
 * a live-audio route is selected.
 */
package com.belrobex.dixim.android.secureplayer.helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.EnvironmentUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SecurePlayerJni {

    private int mNativeContext; // accessed by native methods

    /**
     * Read by the static callback handlers, which copy it into a local before the null check so
     * that the check and the call see the same value.
     */
    private volatile SecurePlayerManagerEventListener spmListener;

    /**
     * While this is null, the caption methods report that captions are unavailable: getNumCaption
     * gives 0, isAvailableCaption gives false, and the caption setters return false.
     */
    private CaptionJni mCaptionInterface = null;

    /**
     * Index applied by startCurrentCaption. pauseCurrentCaption writes 0 to the caption interface
     * without changing this field, so a later startCurrentCaption restores the selection.
     */
    private int mCurrentCaption = 0;

    private SurfaceHolder surfaceHolder = null;

    private Surface mSurface = null;

    private PowerManager.WakeLock mWakeLock = null;

    private boolean mScreenOnWhilePlaying;

    @SuppressWarnings("unused")
    private boolean mStayAwake;

    private boolean skipWifiStatus = false;

    private String getMacAddress() {
        return EnvironmentUtil.getMacAddress(context,
                EnvironmentUtil.ACTIVATE_DATA_HOME.PLAYER);
    }

    @SuppressWarnings("unused")
    private int getWifiSecurity(String ssid) {
        final int SECURITY_WEP = 1;
        return SECURITY_WEP;
    }

    private Context context;

    private SecurePlayerLoader.PlayerType playerType;

    /**
     * Create a SecurePlayer
     *
     * @param context
     */
    public SecurePlayerJni(final Context context, SecurePlayerLoader loader) {
        super();

        this.context = context;

        // nativeSetup receives a weak reference rather than this, so native callbacks come back
        // through getSecurePlayer. A false result aborts construction before any other field is
        // set.
        if (!nativeSetup(new WeakReference<SecurePlayerJni>(this),
                loader.createSecurePlayerHandle())) {
            throw new RuntimeException("native setup failed");
        }

        playerType = loader.getPlayerType();

        // Only the MEDIACODEC type tracks audio routes. If getOutputLatency cannot be found by
        // reflection, the catch leaves audioManager, mediaRouter and the callback unset, and term
        // then skips removing the callback.
        if (playerType == SecurePlayerLoader.PlayerType.MEDIACODEC) {
            try {
                getOutputLatencyMethod = AudioManager.class.getMethod(
                        "getOutputLatency", int.class);

                audioManager = (AudioManager) context.getSystemService(
                        Context.AUDIO_SERVICE);

                mediaRouter = (MediaRouter) context.getSystemService(
                        Context.MEDIA_ROUTER_SERVICE);
                mediaRouterCallback = new MediaRouter.SimpleCallback() {
                    @Override
                    public void onRouteSelected(MediaRouter router,
                            int routeType, MediaRouter.RouteInfo info) {
                        updateAudioLatency();
                    }
                };
                mediaRouter.addCallback(
                        MediaRouter.ROUTE_TYPE_LIVE_AUDIO, mediaRouterCallback);

                // Pushes the latency once now, because the callback only fires on later route
                // selections.
                updateAudioLatency();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    private Method getOutputLatencyMethod;
    private AudioManager audioManager;
    private MediaRouter mediaRouter;
    private MediaRouter.Callback mediaRouterCallback;

    private void updateAudioLatency() {
        try {
            // The reflected int result is scaled by 1000 into the microsecond value sent to native
            // code; for example, 40 becomes 40000.
            long latencyTimeUs = (int)getOutputLatencyMethod.invoke(audioManager,
                    AudioManager.STREAM_MUSIC) * 1000L;
            nativeSetAudioLatency(latencyTimeUs);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public int dtcpInit(String param) {
        return nativeDTCPInit(param);
    }

    public int getAudioChannelCount() {
        return nativeGetAudioChannelCount();
    }

    public final native boolean isDualMono();

    public int getCurrentBufferSize() {
        return nativeGetCurrentBufferSize();
    }

    public int getCurrentCaption() {
        return mCurrentCaption;
    }

    public String getCurrentCaptionLang() {
        return mCaptionInterface == null ? null : mCaptionInterface.getCaptionLang(mCurrentCaption);
    }

    public byte[] getDeviceIdHash() {
        return nativeGetDeviceIdHash();
    }

    public int getMaxBufferSize() {
        return nativeGetMaxBufferSize();
    }

    public int getNumCaption() {
        // Whenever a caption interface exists the result is at least 2, so a reported count of 1
        // yields 2.
        return mCaptionInterface == null ? 0 :
                Math.max(2, mCaptionInterface.getNumCaption());
    }

    public PartialTSSelectionInformation getPartialTSSelectionInformation() {
        // Wraps the raw int array from native code in a PartialTSSelectionInformation.
        return new PartialTSSelectionInformation(
                nativeGetPartialTSSelectionInformation());
    }

    public SecurePlayerLoader.PlayerType getPlayerType() {
        return playerType;
    }

    public int getStartReceiveSize() {
        return nativeGetStartReceiveSize();
    }

    public boolean isAvailableCaption() {
        return mCaptionInterface != null;
    }

    public boolean isSupportedDualMonoBothMode() {
        return nativeIsSupportedDualMonoBothMode();
    }

    /**
     * Query whether the current player supports the seek functions
     *
     * @return true if seek can be performed
     */
    public boolean isSupportedSeek() {
        return nativeIsSupportedSeek();
    }

    /**
     * @param url
     * @param bufferingTimeSec
     * @param maxSocialBufferByte
     * @return result code of the native open, or 2 if an http URL has no AKE host
     */
    public int open(String url, int bufferingTimeSec,
                    int maxSocialBufferByte, boolean useRemoteAccess,
                    boolean isLiveMode, DidlObjectInfo didlObjectInfo) {
        // Collects the content metadata as strings for nativeOpen. The three seek and stalling
        // flag getters are dereferenced with toString, so they must not return null.
        Map<String, String> didlData = new HashMap<String, String>();
        didlData.put("resourceUrl", didlObjectInfo.getResourceUrl());
        didlData.put("duration", didlObjectInfo.getDuration());
        int bitrate = 0;
        Integer bitrateInt = didlObjectInfo.getBitrate();

        if (bitrateInt != null) {
            bitrate = bitrateInt;
        }
        // The value is multiplied by 8, and the key is added only when the result is positive. For
        // example, 250000 becomes 2000000, while a missing or zero bitrate leaves the bitrate key
        // out of the map.
        bitrate *= 8;

        if (bitrate > 0) {
            didlData.put("bitrate", Integer.toString(bitrate));
        }
        didlData.put("isSupportedByteSeek",
                didlObjectInfo.getIsSupportedByteSeek().toString());
        didlData.put("isSupportedTimeSeek",
                didlObjectInfo.getIsSupportedTimeSeek().toString());
        didlData.put("isAvailableConnectionStalling",
                didlObjectInfo.getIsAvailableConnectionStalling().toString());
        didlData.put("isLiveMode", Boolean.toString(isLiveMode));
        String authType = null;
        int authPort = 0;
        // The AKE host and port are taken from the content format only when it yields DTCP-IP
        // information. Remote access selects the RA port instead of the regular AKE port.
        DtcpIpInfo dtcpIpInfo = DtcpIpInfo.createFromContentFormat(
                didlObjectInfo.getContentFormat());

        if (dtcpIpInfo != null) {
            authType = dtcpIpInfo.getAkeHost();
            authPort = useRemoteAccess ?
                    dtcpIpInfo.getRaAkePort() : dtcpIpInfo.getAkePort();
        }

        // A URL starting with "http:" that has no AKE host is rejected with 2 before any native
        // call. Other schemes, including https, go ahead with a null host and port 0.
        if (url.startsWith("http:")) {
            if (authType == null) {
                return 2;
            }
        }
        // File URIs are normalized by adjustUriIfLocalFile before they reach native code.
        return nativeOpen(adjustUriIfLocalFile(url),
                bufferingTimeSec, maxSocialBufferByte,
                authType, authPort, useRemoteAccess, didlData);
    }

    public int openFile(File file, int bufferingTimeSec) {
        // A local file has no DIDL metadata, so fixed values are passed: bitrate "0", no byte or
        // time seek, stalling allowed, not live, and no AKE server, port or remote access.
        Map<String, String> didlData = new HashMap<String, String>();
        Uri uri = Uri.fromFile(file);
        final int bitrate = 0;
        didlData.put("bitrate", Integer.toString(bitrate));
        didlData.put("isSupportedByteSeek",String.valueOf(false));
        didlData.put("isSupportedTimeSeek",String.valueOf(false));
        didlData.put("isAvailableConnectionStalling", "true");
        didlData.put("isLiveMode", String.valueOf(false));
        return nativeOpen(uri.toString(),
                bufferingTimeSec, 0,
                null, 0, false, didlData);
    }

    public int pause() {
        // Releases the wake lock and the keep-screen-on flag before the native pause. play and
        // resume acquire them again.
        stayAwake(false);
        return nativePause();
    }

    public boolean pauseCurrentCaption() {
        if (mCaptionInterface == null) {
            return false;
        }

        // Writes 0 to both setCaption and setSuper without touching mCurrentCaption.
        mCaptionInterface.setCaption(0);
        mCaptionInterface.setSuper(0);

        return true;
    }

    public int play() {
        stayAwake(true);
        return nativePlay();
    }

    public int remoteAccessRegister(String uuid, int port, int timeoutSec) {
        return nativeRaRegister(uuid, port, timeoutSec);
    }

    public int resume() {
        stayAwake(true);
        return nativeResume();
    }

    /**
     * Seeks to specified time position.
     *
     * @param msec the offset in milliseconds from the start to seek to
     */
    public int seekTo(int msec) {
        return nativeSeekTo(msec);
    }

    /**
     * Set additional headers.
     */
    public void setAdditionalHeaders(Map<String, String> headerMap) {
        // Splits the map into two parallel arrays that share indices, so keys[i] pairs with
        // values[i]. An empty map sends two empty arrays.
        int mapSize = headerMap.size();
        String keys[] = new String[mapSize];
        String values[] = new String[mapSize];
        int i = 0;

        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
            keys[i] = entry.getKey();
            values[i] = entry.getValue();
            i++;
        }

        nativeSetAdditionalHeaders(keys, values);
    }

    /**
     * Set a caption data listener.
     *
     * @param listener
     * @return false if the caption is unavailable.
     */
    public boolean setCaptionDataListener(CaptionJni.CaptionDataListener
                                                  listener) {
        if (mCaptionInterface == null) {
            return false;
        }
        mCaptionInterface.setCaptionCallback(listener);

        return true;
    }

    public boolean setCurrentCaption(int caption) {
        // The new index is stored first because startCurrentCaption reads the field. If there is
        // no caption interface, the old index is restored and false is returned.
        int pre = mCurrentCaption;

        mCurrentCaption = caption;

        if (!startCurrentCaption()) {
            mCurrentCaption = pre;
            return false;
        }

        return true;
    }

    public final native int setAudioChannelOutputType(int outputType);
    public final native int getAudioChannelOutputType();

    public final native int setAudioStream(int streamNo);

    public final native int getAudioStreamCount();

    public final native int getCurrentAudioStream();

    public final native String getAudioStreamName(int streamNo);

    public final native int getCurrentPosition();

    public final native int getDuration();

    public final native int getState();

    public final native int getVideoAspectRatio();

    public final native int getVideoHeight();

    public final native int getVideoWidth();

    public final native float getAudioVolume();

    public final native int setAudioVolume(float volume);

    public final native boolean getAudioMute();

    public final native int setAudioMute(boolean mute);


    public void setDisplay(SurfaceHolder sh) {
        // A non-null holder has its Surface captured before setVideoSurface, which takes no
        // argument. A null holder drops both references and detaches the native surface.
        if (sh != null) {
            surfaceHolder = sh;
            mSurface = surfaceHolder.getSurface();
            updateSurfaceScreenOn();
            setVideoSurface();
        }
        else {
            surfaceHolder = null;
            mSurface = null;
            unsetVideoSurface();
        }
    }

    public void setListener(SecurePlayerManagerEventListener spml) {
        spmListener = spml;
    }

    public final native void setIsIncreasingMode(boolean is);
    public final native void setDurationMsAfterIncreasingMode(int ms);

    public void setRenderingSpeed(int numerator, int denominator) {
        nativeSetRenderingSpeed(numerator, denominator);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        // Only an actual change re-evaluates the holder's keep-screen-on flag.
        if (mScreenOnWhilePlaying != screenOn) {
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    public void setSkipWifiStatusCheck(boolean flg) {
        skipWifiStatus = flg;
    }

    public void setStartReceiveSize(int iStartReceiveSize) {
        nativeSetStartReceiveSize(iStartReceiveSize);
    }

    /**
     * Control the power settings while playing
     *
     * @param context
     * @param mode The power mode.
     **/
    public void setWakeMode(Context context, int mode) {
        // Replaces any existing lock and carries over its held state. If the old lock was held it
        // is released, and the new lock is acquired, so changing mode during playback keeps the
        // device awake.
        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(mode, SecurePlayerJni.class.getName());
        // Not reference-counted, so a single release in stayAwake frees the lock however many
        // times it was acquired.
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }
    
    public boolean startCurrentCaption() {
        if (mCaptionInterface == null) {
            return false;
        }
        mCaptionInterface.setCaption(mCurrentCaption);
        mCaptionInterface.setSuper(mCurrentCaption);
        return true;
    }

    public int stop() {
        stayAwake(false);
        return nativeStop();
    }

    public int suspendView() {
        stayAwake(false);
        return nativeSuspendView();
    }

    public void term() {
        // The route callback is removed first, so no route change calls updateAudioLatency once
        // audioManager is null.
        if (mediaRouter != null) {
            mediaRouter.removeCallback(mediaRouterCallback);
        }
        mediaRouter = null;
        audioManager = null;

        // unregister listener
        setCaptionDataListener(null);
        // The listener is cleared before nativeTerm, so any callback that arrives during teardown
        // finds no listener and is dropped; errors only release the wake lock.
        stayAwake(false);
        setListener(null);
        setDisplay(null);
        nativeTerm();

        if (mCaptionInterface != null) {
            mCaptionInterface.term();
            mCaptionInterface = null;
        }

        // release object
        mWakeLock = null;
        mSurface = null;
        surfaceHolder = null;
        context = null;
        spmListener = null;
    }

    /**
     * Keep the player from stopping while playing
     *
     * @param awake
     **/
    private void stayAwake(boolean awake) {
        // Acquire and release are guarded by isHeld, so repeating the same value leaves the lock
        // alone. The screen flag is still recomputed on every call.
        if (null != mWakeLock) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    private void updateSurfaceScreenOn() {
        if (surfaceHolder != null) {
            surfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }


    // NATIVE CALL
    private native int nativeDTCPInit(String param);
    private native int nativeGetAudioChannelCount();
    private native int nativeGetCurrentBufferSize();
    private static native byte[] nativeGetDeviceIdHash();
    private native int nativeGetMaxBufferSize();
    private native int[] nativeGetPartialTSSelectionInformation();
    private native int nativeGetStartReceiveSize();

    private native boolean nativeIsSupportedDualMonoBothMode();
    private native boolean nativeIsSupportedSeek();
    private native int nativePause();
    private native int nativePlay();
    private static native int nativeRaRegister(
            String uuid, int port, int timeoutSec);
    private native int nativeResume();
    private native int nativeSeekTo(int msec);
    private native void nativeSetAdditionalHeaders(String[] keys,
                                                   String[] values);
    private native void nativeSetAudioLatency(long latencyTimeUs);
    private native void nativeSetRenderingSpeed(int numerator, int denominator);
    private native void nativeSetStartReceiveSize(
            int iStartReceiveSize);
    private native boolean nativeSetup(Object weakthis, long handle);
    private native int nativeOpen(String path, int preloadBuffer,
                                  int bufferingTimeSec,
                                  String akeServer, int akePort, boolean useRA,
                                  Map<String, String> didlData);
    private native int nativeStop();
    private native int nativeSuspendView();
    private native void nativeTerm();
    private native int setVideoSurface();
    private native int unsetVideoSurface();

    private static native boolean nativeClassInit();

    /**
     * Returns null once the player has been garbage collected. Every handler checks for this and
     * drops the event.
     */
    private static SecurePlayerJni getSecurePlayer(Object weakThis) {
        WeakReference<SecurePlayerJni> weakReference =
                (WeakReference<SecurePlayerJni>)weakThis;
        SecurePlayerJni player = weakReference.get();
        return player;
    }

    // CALLBACK
    @SuppressWarnings("unused")
    private static synchronized void errorHandler(
            Object weakThis,
            int errorType,
            long extend) {
        // All four handlers are static synchronized, so callbacks from every player instance are
        // serialized on the class lock. An error always releases the wake lock, even when no
        // listener is set.
        SecurePlayerJni player = getSecurePlayer(weakThis);
        if (player == null) {
            return;
        }

        player.stayAwake(false);

        SecurePlayerManagerEventListener listener = player.spmListener;
        if (listener != null) {
            listener.onError(new ErrorEvent(
                    player, errorType, extend));
        }
    }

    @SuppressWarnings("unused")
    private static synchronized void stateChangeHandler(Object weakThis,
                                                        int msg) {
        SecurePlayerJni player = getSecurePlayer(weakThis);
        if (player == null) {
            return;
        }

        SecurePlayerManagerEventListener listener = player.spmListener;
        if (listener != null) {
            listener.onStateChange(
                    new StateChangeEvent(player, msg));
        }
    }

    @SuppressWarnings("unused")
    private static synchronized void playerEventHandler(
            Object weakThis,
            int msg, long parm2) {
        SecurePlayerJni player = getSecurePlayer(weakThis);
        if (player == null) {
            return;
        }

        SecurePlayerManagerEventListener listener = player.spmListener;
        if (listener != null) {
            // Message 3 releases the wake lock before the listener is notified. Unlike an error,
            // this happens only when a listener is registered.
            if (msg == 3) {
                player.stayAwake(false);
            }

            listener.onPlayerEvent(
                    new PlayerEvent(player, msg, parm2));
        }
    }

    @SuppressWarnings("unused")
    private static synchronized void formatChangeHandler(Object weakThis) {
        SecurePlayerJni player = getSecurePlayer(weakThis);
        if (player == null) {
            return;
        }

        SecurePlayerManagerEventListener listener = player.spmListener;
        if (listener != null) {
            listener.onFormatChange(
                    new FormatChangeEvent(player));
        }
    }

    /*
     * Uri String Format for Linux (Local) :
     * file://<Field Separator>/<Absolute Path>
     *
     * e.g.
     * file://<Field Separator>/<home>/<user>/working/content/sample.mp4
     * | scheme|              Uri                                       |
     */
    private String adjustUriIfLocalFile(String strUri) {
        Uri uri = Uri.parse(strUri);

        /* scheme : (http|ftp|mms|rtsp) etc... */
        String sheme = uri.getScheme();

        if (!"file".equals(sheme)) {
            return strUri;
        }

        /*
         * uri.getPath() return Absolute Path of the file.
         */
        File targetFile = new File(uri.getPath());

        Uri newFileUri = new Uri.Builder()
                .scheme(sheme)
                .authority("")
                .path(targetFile.getAbsolutePath())
                .build();

        return newFileUri.toString();
    }

    static {
        // Runs once when the class initializes. If nativeClassInit fails, the throw makes class
        // initialization fail, and the class cannot be used.
        System.loadLibrary("dixim_secureplayer_helper_jni");
        if (!nativeClassInit()) {
            throw new RuntimeException("native init failed");
        }
    }
}
