/*
 * Adapts android.media.MediaPlayer to BaseMediaPlayerController, keeping a PlayState through
 * setState and turning the player's callbacks into the base class's notify events. Speed is held
 * as a numerator/denominator pair: 1/1 means normal playback, and any other ratio is emulated by
 * TrickPlayRunner, which pauses the player and issues seeks every TRICKPLAY_SEEK_INTERVAL_MSEC.
 * While a runner exists, seek-complete callbacks go to it instead of the listeners. Calls follow
 * the player's own order: setDataSource, an optional setDisplay, prepareAsync, then start, pause,
 * seek or stop, and finally release. When mCheckOpParam is set, pause and seek support come from
 * flags on the source info.
 */
package com.belrobex.dixim.android.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

public class AndroidMediaPlayerController extends BaseMediaPlayerController {

    private static final String ADTS_MIMETYPE = "audio/vnd.dlna.adts";
    private static final String[] ADTS_PROFILES = {
            "AAC_ADTS", "AAC_ADTS_192", "AAC_ADTS_320"
    };

    private final static int TRICKPLAY_SEEK_INTERVAL_MSEC = 1000;

    /**
     * Last percentage reported by the buffering callback; stays 0 until the first report.
     */
    private int mCurrentBufferPercentage;

    /**
     * With mDenominator, forms the play speed; 1/1 is normal. A positive product counts as forward
     * when trick play restarts from a completed state.
     */
    private int mNumerator = 1;

    private int mDenominator = 1;

    private final Context mContext;
    private final android.media.MediaPlayer mMediaPlayer;

    /**
     * Non-null while trick play runs; cleared by the runner's end callback, release and stop.
     */
    private TrickPlayRunner trickPlayRunner;

    /**
     * When false, pause and byte seek are always reported as supported; when true, the source info
     * decides.
     */
    private boolean mCheckOpParam;

    /**
     * Set by the not-seekable info event and reset by each setDataSource, so it applies only to
     * the current source.
     */
    private boolean mMediaNotSeekable;

    private MediaSourceInfo mSourceInfo;
    private SurfaceHolder mSurfaceHolder;

    public AndroidMediaPlayerController(Context context, boolean checkOpParam) {
        mContext = context;

        mCheckOpParam = checkOpParam;
        mMediaNotSeekable = false;

        mMediaPlayer = new android.media.MediaPlayer();

        mMediaPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                setState(PlayState.PREPARED);
                notifyPrepared();
            }
        });

        mMediaPlayer
                .setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {

                    @Override
                    public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
                        notifyVideoSizeChanged(width, height, width, height);
                    }
                });

        mMediaPlayer.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(android.media.MediaPlayer mp) {
                if (null != trickPlayRunner) {
                    trickPlayRunner.notifySeekEnd();
                } else {
                    // A seek finished while only PREPARED moves the state to PAUSED, so later
                    // calls treat the media as positioned.
                    if (PlayState.PREPARED == getState()) {
                        setState(PlayState.PAUSED);
                    }
                    notifySeekComplete();
                }
            }
        });

        mMediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                // A looping player restarts on its own, so no completion state or event is
                // produced.
                if (mMediaPlayer != null && mMediaPlayer.isLooping()) {
                    return;
                }

                setState(PlayState.PLAYBACK_COMPLETED);

                notifyCompletion(false);
            }
        });

        mMediaPlayer.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                if (what == android.media.MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
                    mMediaNotSeekable = true;
                }

                return false;
            }
        });

        mMediaPlayer
                .setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {

                    @Override
                    public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
                        mCurrentBufferPercentage = percent;

                        notifyBufferingUpdate(percent);
                    }
                });

        mMediaPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                setState(PlayState.ERROR);

                // The listener's answer goes back to MediaPlayer; by the platform contract, false
                // also triggers onCompletion, which then overwrites ERROR with PLAYBACK_COMPLETED.
                return notifyError(what, extra);
            }
        });

        // A newly constructed MediaPlayer starts idle.
        setState(PlayState.IDLE);
    }

    /**
     * Resetting the speed to 1/1 makes the next start() play normally rather than restarting trick
     * play.
     */
    private void cancelTrickPlay() {
        if (null != trickPlayRunner) {
            trickPlayRunner.stop();
        }

        mDenominator = 1;
        mNumerator = 1;
    }

    /**
     * True when the MIME type is the ADTS type or the PN parameter matches one of the three ADTS
     * profiles; mSourceInfo must already be set.
     */
    private boolean isADTS() {
        if (ADTS_MIMETYPE.equals(mSourceInfo.getMimeType())) {
            return true;
        }

        for (String ADTS_PROFILE : ADTS_PROFILES) {
            if (ADTS_PROFILE.equals(mSourceInfo.getPNParam())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Native playback is paused so that frames come only from the runner's seeks.
     */
    private void startTrickPlay() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }

        TrickPlayRunner.SeekHandler handler = new TrickPlayRunner.SeekHandler() {
            @Override
            public void onSeekRequest(int msec) {
                mMediaPlayer.seekTo(msec);
            }

            @Override
            public void onTrickPlayEnd(int msec, boolean needCompletionNotification, boolean isLooping) {
                // The runner is cleared and the state is set before listeners are notified, so a
                // listener that calls start or setPlaySpeed sees no active runner and the new
                // state. A looping end leaves PAUSED and reports completion with looping true.
                trickPlayRunner = null;

                if (needCompletionNotification) {
                    setState(isLooping ? PlayState.PAUSED : PlayState.PLAYBACK_COMPLETED);
                }

                notifyTrickPlayEnd();

                if (needCompletionNotification) {
                    notifyCompletion(isLooping);
                }
            }
        };

        trickPlayRunner = new TrickPlayRunner(handler, getDuration(), TRICKPLAY_SEEK_INTERVAL_MSEC);

        trickPlayRunner.setSpeed(mNumerator, mDenominator);

        int startMsec = getCurrentPosition();

        // Example: at 2/1 after completion, trick play restarts from 0; at -2/1 it starts from the
        // current position, which reads as the full duration once completed.
        if ((0 < (mNumerator * mDenominator) && PlayState.PLAYBACK_COMPLETED == getState())) {
            startMsec = 0;
        }

        trickPlayRunner.start(startMsec);
    }

    @Override
    public int getBufferPercentage() {
        return mCurrentBufferPercentage;
    }

    @Override
    public synchronized int getCurrentPosition() {
        // After completion this reports the full duration; before preparation it reports 0.
        if (PlayState.PLAYBACK_COMPLETED == getState()) {
            return mMediaPlayer.getDuration();
        } else if (isPrepared()) {
            return mMediaPlayer.getCurrentPosition();
        }

        return 0;
    }

    @Override
    public synchronized int getDuration() {
        // Before preparation it falls back to the duration in the source info, narrowed from long
        // to int; with no source it returns 0.
        if (isPrepared()) {
            return mMediaPlayer.getDuration();
        } else if (mSourceInfo == null) {
            return 0;
        }

        return (int)mSourceInfo.getDurationMs();
    }

    @Override
    public int getVideoAspectRatioHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    @Override
    public int getVideoAspectRatioWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    @Override
    public int getVideoWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    @Override
    public synchronized boolean isLooping() {
        return mMediaPlayer.isLooping();
    }

    @Override
    public synchronized boolean isSupportedPause() {
        // When mCheckOpParam is true, setDataSource must already have run, since mSourceInfo is
        // read here.
        return !mCheckOpParam || mSourceInfo.isAvailableConnectionStalling();
    }

    @Override
    public synchronized boolean isSupportedSeek() {
        // A not-seekable event from the player overrides the flags in the source info.
        if (mMediaNotSeekable) {
            return false;
        }
        return !mCheckOpParam || mSourceInfo.isSupportedByteSeek();
    }

    @Override
    public boolean isSupportedSeamlessSlowForward() {
        return false;
    }

    @Override
    public void pause() {
        // Cancelling first stops the runner's seeks; pause() is called on the player only when it
        // is actually playing, yet the state becomes PAUSED either way.
        cancelTrickPlay();

        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }

        setState(PlayState.PAUSED);
    }

    @Override
    public void prepareAsync() {

        // The stored surface is applied again, and the platform requires the stream type to be set
        // before preparation. PREPARED arrives later through onPrepared.
        mMediaPlayer.setDisplay(mSurfaceHolder);

        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mMediaPlayer.prepareAsync();

        setState(PlayState.PREPARING);
    }

    @Override
    public void release() {
        // After this the player is released and this controller cannot be reused.
        cancelTrickPlay();
        trickPlayRunner = null;

        mMediaPlayer.release();

        setState(PlayState.END);
    }

    @Override
    public void seekTo(int msec) {
        // Any seek cancels trick play, which also resets the speed to 1/1.
        cancelTrickPlay();

        mMediaPlayer.seekTo(msec);

        // From a completed state, pause() moves the controller to PAUSED. Otherwise, if the
        // controller counts as playing but the native player is not (for example, after trick play
        // paused it), native playback is resumed.
        if (PlayState.PLAYBACK_COMPLETED == getState()) {
            pause();

        } else if (isPlaying() && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }

    }

    @Override
    public void setDataSource(MediaSourceInfo info) throws IOException {
        setDataSource(info, null);
    }

    @Override
    public void setDataSource(MediaSourceInfo info, Map<String, String> headers) throws IOException {
        try {
            // The new source info and a cleared not-seekable flag are stored before the player
            // call, so they describe this source even if that call fails.
            mSourceInfo = info;
            mMediaNotSeekable = false;
            mMediaPlayer.setDataSource(mContext, mSourceInfo.getUri(), headers);

        } catch (IOException e) {
            // Only IOException sets ERROR before being rethrown; other exceptions from
            // setDataSource pass through without changing the state.
            setState(PlayState.ERROR);
            throw e;
        }

        setState(PlayState.INITIALIZED);
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        // Kept so that prepareAsync can apply it again.
        mSurfaceHolder = sh;
        mMediaPlayer.setDisplay(sh);
    }

    @Override
    public synchronized void setLooping(boolean looping) {
        mMediaPlayer.setLooping(looping);
    }

    @Override
    public void setMute(boolean mute) {
        // Switches between silence and full volume on both channels; no earlier volume level is
        // remembered.
        final float vol = mute ? 0.0f : 1.0f;
        mMediaPlayer.setVolume(vol, vol);
    }

    @Override
    public void setPlaySpeed(int numerator, int denominator) throws IllegalArgumentException {
        // Zero in either part is rejected before any field changes.
        if (0 == numerator || 0 == denominator) {
            throw new IllegalArgumentException("numerator or denominator is 0");
        }

        mNumerator = numerator;
        mDenominator = denominator;

        // Example: 2/1 while playing starts a runner, or changes the speed of the running one; 1/1
        // while playing calls start(), which cancels trick play and resumes native playback. While
        // not playing, the speed is only stored until the next start().
        if (isPlaying()) {
            if (1 == mNumerator && 1 == mDenominator) {
                start();

            } else {
                if (null == trickPlayRunner) {
                    startTrickPlay();
                } else {
                    trickPlayRunner.setSpeed(mNumerator, mDenominator);
                }
            }
        }

    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mMediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mMediaPlayer.setWakeMode(context, mode);
    }

    @Override
    public void start() {

        if (1 == mNumerator && 1 == mDenominator) {
            cancelTrickPlay();
            // From completion, seekTo(0) also calls pause(), so the state passes through PAUSED
            // before STARTED is set below.
            if (PlayState.PLAYBACK_COMPLETED == getState()) {
                seekTo(0);
            }
            mMediaPlayer.start();

        } else {
            startTrickPlay();
        }

        setState(PlayState.STARTED);
    }

    @Override
    public void stop() {
        cancelTrickPlay();
        trickPlayRunner = null;

        // By the platform's state rules, the player must be prepared again before it can play
        // after stop.
        mMediaPlayer.stop();

        setState(PlayState.STOPPED);
    }
}
