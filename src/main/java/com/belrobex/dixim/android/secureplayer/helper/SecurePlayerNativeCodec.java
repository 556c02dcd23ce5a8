/*
 * Supplies SecurePlayerJni with a native player handle configured for MediaCodec playback. The
 * constructor reads the device's preferred output sample rate and frames per buffer from
 * AudioManager and decides whether to request a low-latency audio track. createSecurePlayerHandle
 * passes these values, the variable speed mode and the class-wide MPEG-2 decoder result to native
 * code. The MPEG-2 check runs once, during class initialization, right after the native library is
 * loaded.
 */
package com.belrobex.dixim.android.secureplayer.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Build;

import com.belrobex.dixim.android.player.secure.nativecodec.BuildConfig;

import java.io.IOException;

public class SecurePlayerNativeCodec implements SecurePlayerLoader {
    private static final String LOG_TAG = "SecurePlayerNativeCodec";

    /**
     * Named values for the variableSpeedMode argument; the constructor passes whatever int it
     * receives without checking it against these.
     */
    public static final int
            VARIABLE_RATE_MODE_NONE = 0,
            VARIABLE_RATE_MODE_SL = 1,
            VARIABLE_RATE_MODE_STRETCH_SONIC = 2;

    /**
     * Set once in the static initializer and shared by every instance.
     */
    private static final boolean MPEG2_CODEC_AVAILABLE;

    private final boolean requestLowLatencyTrack;
    private final int optimalSampleRate, optimalFramesPerBuffer;
    private final int variableSpeedMode;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SecurePlayerNativeCodec(Context context, boolean lowLatencyRequested,
                                   int variableSpeedMode) {
        AudioManager myAudioMgr = (AudioManager) context.getSystemService(
                Context.AUDIO_SERVICE);
        if (myAudioMgr == null) {
            throw new RuntimeException("Get AudioManager failed.");
        }

        // a reported value of 0 falls back to a default
        String sampleRateStr = myAudioMgr.getProperty(
                AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        // parseInt throws on a null or non-numeric property, which aborts construction. A value
        // such as "48000" is used as it is.
        int sampleRate = Integer.parseInt(sampleRateStr);
        optimalSampleRate = sampleRate == 0 ? 44100 : sampleRate;
        logd("optimalSampleRate = " + optimalSampleRate);

        String framesPerBufferStr = myAudioMgr.getProperty(
                AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        int framesPerBuffer = Integer.parseInt(framesPerBufferStr);
        optimalFramesPerBuffer = framesPerBuffer == 0 ? 256 : framesPerBuffer;
        logd("optimalFramesPerBuffer = " + optimalFramesPerBuffer);

        boolean low_latency_supported = context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        logd(
                "low-latency audio " +
                        (low_latency_supported? "supported" : "not supported") + "."
        );

        // Low latency is requested only when the device has the feature and the caller asks for
        // it.
        requestLowLatencyTrack =
                (low_latency_supported && lowLatencyRequested);

        this.variableSpeedMode = variableSpeedMode;
    }

    private static boolean checkMpeg2CodecAvailable() {
        MediaCodec mediaCodec = null;
        try {
            // Creating a decoder is the probe itself. A missing decoder shows up as IOException or
            // IllegalArgumentException and counts as unavailable, and the finally block releases
            // any decoder that was created.
            mediaCodec = MediaCodec.createDecoderByType("video/mpeg2");
            String codecName = mediaCodec.getCodecInfo().getName();
            logd("mpeg2 codec name = " + codecName);

            // Prefix match against the build-time exclusion list, so an entry "abc" rejects the
            // codec name "abc.mpeg2.decoder".
            String[] excludedList = BuildConfig.OPTION_EXCLUDED_MPEG2_CODEC_LIST;
            for(String excludedName : excludedList) {
                if (codecName.startsWith(excludedName)) {
                    logd("MPEG2 codec found. But not use this codec for " +
                            "performance issue.");
                    return false;
                }
            }

            logd("MPEG2 codec available.");
            return true;
        }
        catch (IOException | IllegalArgumentException e) {
            logd("MPEG2 codec not available.");
            return false;
        }
        finally {
            if (mediaCodec != null) {
                mediaCodec.release();
            }
        }
    }
    private static void logd(String str) {
    }
    private static native long nativeCreateSecurePlayer(boolean useMPEG2,
                                                        boolean requestLowLatencyTrack,
                                                        int optimalSampleRate,
                                                        int optimalFramesPerBuffer,
                                                        int variableSpeedMode);

    public static boolean isMpeg2CodecAvailable() {
        return MPEG2_CODEC_AVAILABLE;
    }

    @Override
    public long createSecurePlayerHandle() {
        // Returns the handle that SecurePlayerJni passes to nativeSetup, built from the settings
        // fixed at construction.
        return nativeCreateSecurePlayer(isMpeg2CodecAvailable(),
                requestLowLatencyTrack, optimalSampleRate,
                optimalFramesPerBuffer, variableSpeedMode);
    }

    @Override
    public PlayerType getPlayerType() {
        return PlayerType.MEDIACODEC;
    }

    static {
        System.loadLibrary("dixim_secureplayer_native");

        // The probe runs here, so MPEG2_CODEC_AVAILABLE is fixed before any instance or
        // isMpeg2CodecAvailable reads it.
        MPEG2_CODEC_AVAILABLE = checkMpeg2CodecAvailable();
    }
}
