/*
 * Plays one video item full screen and lets the user step through the other items of a
 * MediaPlayList, while an overlay of transport, seek and volume controls sits over the video.
 * onCreate reads the launching extras into currentMediaInfo and the playlist. onResume calls
 * initVideoPlayer, which creates a fresh MediaPlayerController and gives it a data source.
 * prepareVideoPlayer then prepares it once the SurfaceView's surface exists, and onPrepared seeks
 * to playStartPosition and starts or stays paused according to stateContinuousPlaying. Three
 * java.util.Timer instances post work to main-thread Handlers: seek-bar refresh every 300 ms,
 * volume-bar timeout after 2 s and overlay auto-hide after 5 s. Skip taps are batched into one
 * delayed seek, and resume points are written to the playback history on pause, on item change, on
 * errors and every 60 s during playback.
 */
package com.belrobex.dixim.android.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.definitions.PermissionRequests;
import com.belrobex.dixim.android.definitions.SettingsProviderContract;
import com.belrobex.dixim.android.mediaplayer.AndroidMediaPlayerController;
import com.belrobex.dixim.android.mediaplayer.MediaPlayerController;
import com.belrobex.dixim.android.mediaplayer.MediaSourceInfo;
import com.belrobex.dixim.android.mediaplayer.SizedSurfaceView;
import com.belrobex.dixim.android.util.AribExternalCharConverter;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlObjectInfoIntent;
import com.belrobex.dixim.android.util.DidlParseUtil;
import com.belrobex.dixim.android.util.MediaInfo;
import com.belrobex.dixim.android.util.MediaPlayList;
import com.belrobex.dixim.android.util.PermissionCheckActivity;
import com.belrobex.dixim.android.util.PlayListInfo;
import com.belrobex.dixim.android.util.PlaybackHistory;
import com.belrobex.dixim.android.util.ResInfo;
import com.belrobex.dixim.android.util.SafetyRunnable;
import com.belrobex.dixim.android.util.SettingHelper;
import com.belrobex.dixim.android.util.TimeUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own controller listener: initVideoPlayer registers it for prepared,
 * completion, error and trick-play-end events on each new controller it creates.
 * onVideoSizeChanged forwards sizes to the SurfaceView.
 */
public class VideoPlayerActivity extends PermissionCheckActivity implements
        MediaPlayerController.OnPreparedListener, MediaPlayerController.OnCompletionListener,
        MediaPlayerController.OnErrorListener,
        MediaPlayerController.OnVideoSizeChangedListener, MediaPlayerController.OnTrickPlayEndListener {
    /**
     * Current trick-play mode, where NONE means normal speed or paused. While it is not NONE,
     * startViewTimer and showProgressDialog do nothing, so the overlay stays visible and no
     * preparation dialog appears. execPlayPause also treats any mode other than NONE as not
     * playing.
     */
    private enum TRICKPLAY_MODE {
        NONE,
        FF,
        REW,
        SLOW,
        SLOWBACKWARD
    }

    /**
     * A rational playback speed handed to setPlaySpeed as numerator over denominator. A negative
     * numerator means backward play, for example -10/1 for the second rewind step or -1/2 for slow
     * backward.
     */
    static class PlaySpeed {
        public int numerator;
        public int denominator;

        public PlaySpeed(int num, int den) {
            numerator = num;
            denominator = den;
        }
    }

    /**
     * Both flags are true, so showSystemUi always drives the system bars through
     * setSystemUiVisibility and never takes its action-bar show/hide branch, and onContentChanged
     * always installs the visibility listener.
     */
    private static final boolean SUPPORTED_SYSTEM_UI_VISIBILITY = true;
    private static final boolean SUPPORTED_STABLE_LAYOUT = true;

    /**
     * Skip lengths in seconds, used when the settings provider has no SKIP_NEXT or SKIP_PREV value
     * (getData returns -1). They are also the values whose spinner index is preselected in the
     * skip setting dialog.
     */
    public static final int NEXT_SKIP_DEFAULT_TIME = 15; // [sec]
    public static final int PREV_SKIP_DEFAULT_TIME = 10; // [sec]

    private SizedSurfaceView videoView = null;
    private MediaPlayerController playerController = null;
    private MediaInfo currentMediaInfo;
    private RelativeLayout controlLayout;
    private View viewController = null;
    private View playpauseButton;
    private View playpauseButtonArea;
    private Button prevContentsButton;
    private Button nextContentsButton;
    private View ffButtonArea;
    private View rewButtonArea;
    private TextView playSpeedTextView;
    private View backSkipButtonArea;
    private View forwardSkipButtonArea;
    private Button bitrateButton;
    private Button muteButton;
    private Button volumeButton;
    private Button pagebackButton;
    private TextView duration;
    private TextView current;
    private SeekBar seekBar;
    private SeekBar volBar;
    /**
     * True while the volume bar replaces the position bar. It is turned off by the volume button
     * or by the 2-second volumeBarTimer, and in this mode the volume keys adjust the stream
     * through adjustStreamVolumeDisplayedVolBar.
     */
    private boolean volumeMode = false;
    /**
     * Mirrors the mute this activity applied to STREAM_MUSIC. onPause unmutes the stream and
     * onResume mutes it again, so the mute only holds while the player is in the foreground.
     */
    private boolean muteOn = false;
    private AudioManager audioManager;
    /**
     * Each Timer runs its task on its own background thread. The task therefore only posts a
     * Runnable to the paired Handler, which was created with the activity on the main thread and
     * is where views are touched.
     */
    private Timer seekBarTimer;
    private Handler seekBarHandler = new Handler();
    private Timer volumeBarTimer;
    private Handler volumeBarHandler = new Handler();
    private Timer viewTimer;
    private Handler viewHandler = new Handler();
    private CommonOptionMenu option = new CommonOptionMenu();
    private SettingHelper settingHelper = new SettingHelper(SettingsProviderContract.playerSettingsUri);
    private ProgressDialog progressDialog;
    /**
     * Main-thread handler used for playlist item switches, batched skips, the skip indicator,
     * periodic history updates and dialogs.
     */
    private Handler handler = new Handler();
    private MediaSessionCompat mMediaSession;

    /**
     * Set by mSHCallback. initVideoPlayer prepares immediately only when the surface already
     * exists; otherwise the surfaceCreated callback prepares the waiting controller.
     */
    private boolean surfaceCreated;
    /**
     * Position in milliseconds to seek to once the player is prepared. It comes from the
     * seekToMSec extra or saved instance state, is updated by seek-bar drags and by
     * updateHistoryCurrentPosition on pause, and is reset to 0 when the playlist moves to another
     * item.
     */
    private int playStartPosition = 0;
    private AudioPlugMonitoring audioPlugMonitoring = null;
    private MediaPlayList playlist = null;
    private View skipIndicator;
    /**
     * One of these two is installed on the playlist just before next() or previous(), so that if
     * the playlist lands on an unplayable entry it keeps moving in the same direction.
     */
    protected MediaPlayList.OnReceiveNotPlayableMediaInfoListener nextNotPlayableListener = null;
    protected MediaPlayList.OnReceiveNotPlayableMediaInfoListener previousNotPlayableListener = null;
    private boolean mIsRemoteDeviceConnected = false;
    private String localDmsUdn;
    private boolean actionBarMenuVisible;
    private PlayListInfo playlistInfo = null;
    private TRICKPLAY_MODE trickPlayMode;
    /**
     * True once playback has ended without continuation or after a fatal player error. While true,
     * updateHistoryCurrentPosition does not overwrite the stored resume point, and startTrickPlay
     * refuses fast forward and slow forward.
     */
    private boolean isCompleted = false;
    /**
     * State of the skip indicator burst: skipSec is the total seconds shown, nextSkip the
     * direction, and initNextSkip marks that a burst is in progress. disapearIndicator resets the
     * burst 1 s after the last change.
     */
    private int skipSec = 0;
    private boolean nextSkip = false;
    private boolean initNextSkip = false;
    /**
     * True between onPause and onResume. onError uses it to avoid opening an error dialog while
     * the activity is in the background.
     */
    private boolean mblOnPaused = false;

    /**
     * Whether playback should run after the next prepare. NONE and PLAYING both start
     * automatically, while NOT_PLAYING keeps the player paused and makes onResume show the
     * controls. The value survives recreation through onSaveInstanceState.
     */
    private static final int CONTINUOUS_PLAYING_STATE_NONE = 0;
    private static final int CONTINUOUS_PLAYING_STATE_PLAYING = 1;
    private static final int CONTINUOUS_PLAYING_STATE_NOT_PLAYING = 2;
    private int stateContinuousPlaying = CONTINUOUS_PLAYING_STATE_NONE;
    private static final String SAVEDVARIABLE_STATE_CONTINUOUS_PLAYING = "stateContinuousPlaying";
    private static final String SAVEDVARIABLE_PLAY_START_POSITION = "playStartPosition";

    private boolean recordingHistory = true;

    private ActionBar overlayActionBar;
    /**
     * Last system UI visibility flags seen. The listener XORs them with the new flags to find
     * which bits changed.
     */
    private int mLastSystemUiVis;

    /**
     * Builds the full-screen window, the custom action bar and the progress dialog, then inflates
     * the controller overlay through reloadViews. It must run before anything that uses the
     * control views, and after requestWindowFeature, because it calls setContentView.
     */
    private void initContentView() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(AppResourceIds.layout.video);
        actionBarMenuVisible = false;

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(AppResourceIds.layout.video_header);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            // startViewTimer's hide task reads actionBarMenuVisible and keeps postponing the hide
            // while the overflow menu is open, so the overlay does not vanish under the menu.
            actionBar.addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
                @Override
                public void onMenuVisibilityChanged(boolean isVisible) {
                    actionBarMenuVisible = isVisible;
                }
            });
            overlayActionBar = actionBar;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(AppResourceIds.string.wait_dialog_title);
        // Cancelling the wait dialog, for example with back during preparation, closes the player
        // with RESULT_OK.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setResultAndFinish(RESULT_OK);
            }
        });

        reloadViews();

        videoView = (SizedSurfaceView) this.findViewById(AppResourceIds.id.VideoView);
        // The surface callback ties preparation to surface creation; see mSHCallback and
        // prepareVideoPlayer.
        videoView.getHolder().addCallback(mSHCallback);
        videoView.setFocusable(false);
    }

    /**
     * Connects the playlist to this activity: item changes, the playability rule, error reports
     * and the two not-playable listeners. It needs the playlist created in onCreate.
     */
    private void initInterfaceMediaPlayList() {
        playlist.setPlayListListener(new MediaPlayList.OnChangeCurrentDidlObjectInfoListener() {
            @Override
            public void onChangeCurrentDidlObjectInfo(MediaInfo didlObjectInfo)
                    throws RemoteException {
                // onDestroy sets playlist to null, so callbacks that arrive afterwards are
                // ignored.
                if (playlist == null) {
                    return;
                }
                currentMediaInfo = didlObjectInfo;
                setTextBitrateButton();
                // The player swap runs later through handler on the main thread. Resetting
                // playStartPosition makes the new item start from its beginning, and releasing
                // first keeps only one controller alive before initVideoPlayer creates the next.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        playStartPosition = 0;
                        releaseVidePlayer();
                        initVideoPlayer(currentMediaInfo);
                        updateTitle();
                        hideControlLayout();
                    }

                });
            }

            @Override
            public void onCompletePlayList() {
            }
        });

        // Decides which playlist entries this player accepts: the entry must exist, have a
        // resource URL and be a video item, and its MIME type must not contain either of the two
        // listed strings.
        playlist.setIsPlayableMedia(new MediaPlayList.MediaInfoValidator() {
            @Override
            public boolean isPlayableMedia(MediaInfo mediaInfo) {
                if (mediaInfo == null) {
                    return false;
                }
                if (mediaInfo.getResourceUrl() == null) {
                    return false;
                }
                if (!mediaInfo.isVideoItem()) {
                    return false;
                }
                if (mediaInfo.getMimeType().contains("application/x-dtcp1")
                        || mediaInfo.getMimeType().contains("application/x-dixim-encrypted-dl-data")) {
                    return false;
                }
                return true;
            }
        });

        playlist.setErrorMediaPlayList(new MediaPlayList.OnErrorMediaPlayListListener() {
            // Shows a short toast on the main thread that the item's information could not be
            // obtained.
            private void couldNotGetMediaInfo() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoPlayerActivity.this, AppResourceIds.string.not_playable_media_info, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Called with a playlist index that failed. If that index is the next playable one
            // after the current entry, it targets the playable entry after it; if it is the
            // previous playable one, it targets the one before it. The failed index is then marked
            // unplayable and the target is prefetched. An index that is neither neighbour is only
            // marked unplayable, because targetIndex stays -1.
            private void requestPrefetchMediaInfo(int index) {
                int targetIndex = -1;
                if (playlist.getPlaylistIndexPlayableNext(playlist.getCurrentIndex()) == index) {
                    targetIndex = playlist.getPlaylistIndexPlayableNext(index);
                } else if (playlist.getPlaylistIndexPlayablePrevious(playlist.getCurrentIndex()) == index) {
                    targetIndex = playlist.getPlaylistIndexPlayablePrevious(index);
                }
                playlist.setIsPlayableOfObject(index, false);
                if (targetIndex >= 0) {
                    playlist.prefetchMediaInfo(targetIndex);
                }
            }

            @Override
            public void onErrorMediaPlayList(int errorType, int arg) {
                if (playlist == null) {
                    return;
                }
                // The playlist reports errors as codes: 0 shows a toast and stops periodic history
                // saving, 1 carries the failed index in arg for the neighbour prefetch, and 2
                // opens the connection timeout dialog, which finishes the activity when dismissed.
                // Other codes are ignored.
                switch (errorType) {
                case 0:
                    couldNotGetMediaInfo();
                    cancelRegularUpdateHistory();
                    break;
                case 1:
                    requestPrefetchMediaInfo(arg);
                    break;
                case 2:
                    showThreadErrorDialog(AppResourceIds.string.timeout_connection_media_server_msg);
                    break;
                }
            }
        });

        // Re-installs itself and moves forward again, so a run of unplayable entries is skipped
        // one by one until a playable entry is found or next() returns false. That boolean is
        // returned to the playlist.
        nextNotPlayableListener = new MediaPlayList.OnReceiveNotPlayableMediaInfoListener() {
            @Override
            public boolean onReceiveNotPlayableMediaInfo(MediaInfo mediaInfo) {
                setNextPlayListListener();
                return next();
            }
        };

        // The backward counterpart of nextNotPlayableListener. It relies on previous(), which
        // seeks to the start and returns false once there is no earlier entry.
        previousNotPlayableListener = new MediaPlayList.OnReceiveNotPlayableMediaInfoListener() {
            @Override
            public boolean onReceiveNotPlayableMediaInfo(MediaInfo mediaInfo) {
                setPreviousPlayListListener();
                return previous();
            }
        };
    }

    /**
     * Attaches listeners to the views found by reloadViews, so it has to run again whenever those
     * views are re-inflated, as onConfigurationChanged does. It ends with the overlay hidden and
     * the duration label taken from currentMediaInfo, so currentMediaInfo must already be set.
     */
    private void initOverlayController() {
        playpauseButtonArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                execPlayPause();
            }
        });

        backSkipButtonArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each skip tap restarts the auto-hide countdown, queues or extends the batched
                // seek, and updates the on-screen total.
                startViewTimer();
                execPreviousSkip();
                showSkipIndicator(false, getPrevSkipTime());
            }
        });

        forwardSkipButtonArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startViewTimer();
                execNextSkip();
                showSkipIndicator(true, getNextSkipTime());
            }
        });

        prevContentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevContents();
            }
        });

        nextContentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextContents();
            }
        });

        rewButtonArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canSlowBackward reduces to canSeek because enableSlowSimuration returns true.
                // When paused or already in slow play, this button enters slow backward; otherwise
                // it steps through the rewind speeds.
                if (canSlowBackward() && (isPaused() || isSlowPlay())) {
                    execSlowBackward();
                } else {
                    execRew();
                }
            }
        });

        ffButtonArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same choice for the forward button: slow forward from pause or slow play,
                // otherwise the fast-forward speeds 2x, 10x and 50x.
                if (canSlowForward() && (isPaused() || isSlowPlay())) {
                    execSlow();
                } else {
                    execFF();
                }
            }
        });

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startViewTimer();
                execToggleMute();
            }
        });

        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startViewTimer();
                // Entering volume mode syncs the bar with the current music stream volume and arms
                // the 2-second timer that switches back to the position bar. Leaving it cancels
                // that timer.
                if (volumeMode == false) {
                    volumeButton.setBackgroundResource(AppResourceIds.drawable.volume_on);
                    volBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                    volumeMode = true;
                    startVolumeBarTimer();
                } else {
                    volumeButton.setBackgroundResource(AppResourceIds.drawable.volume);
                    volumeMode = false;
                    if (volumeBarTimer != null) {
                        volumeBarTimer.cancel();
                    }
                }

                updateProgressBarMode();
            }
        });

        pagebackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // isDLNAModePlayer always returns false, so seeking happens live in onProgressChanged and
        // the seek in onStopTrackingTouch is never reached. While the thumb is held, the refresh
        // and hide timers are stopped so updateSeekBar does not pull the thumb back.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                if (isDLNAModePlayer()) {
                    playerController.seekTo(playStartPosition);
                }
                updatePlayControls();
                startSeekBarTimer();
                startViewTimer();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                cancelNextSkip();
                cancelPrevSkip();
                if (seekBarTimer != null) {
                    seekBarTimer.cancel();
                }
                if (viewTimer != null) {
                    viewTimer.cancel();
                }
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                // Only user drags seek, because updateSeekBar's own setProgress calls also land
                // here. Progress is in milliseconds, since max is the duration in ms. For example,
                // progress 90500 sets playStartPosition to 90500 and the label to 90 whole
                // seconds.
                if (fromUser) {
                    cancelAllScheduledOperations();
                    clearTrickPlayState();
                    playStartPosition = progress;
                    isCompleted = false;
                    if (!isDLNAModePlayer()) {
                        playerController.seekTo(progress);
                    }
                    current.setText(TimeUtil.convertSecToHhmmss((int) (progress / 1000)));
                }
            }
        });

        volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startVolumeBarTimer();
                startViewTimer();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (volumeBarTimer != null) {
                    volumeBarTimer.cancel();
                }
                if (viewTimer != null) {
                    viewTimer.cancel();
                }
                // Touching the volume bar while muted first clears the mute and applies the bar's
                // value, so the drag is heard at once.
                if (muteOn) {
                    muteOn = false;
                    muteButton.setBackgroundResource(AppResourceIds.drawable.mute_stateful);
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
                }
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                if (fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }
        });

        {   // Relay Button
            View b = findViewById(AppResourceIds.id.RelayButton);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without the COMMONDMC extra, the current item, position, playlist info and
                    // local server UDN are sent to a relay activity in the package named by
                    // DmpConstants. With the extra, the same data goes back to the caller as
                    // result code 2. Both paths finish this activity.
                    if (getIntent().getBooleanExtra("COMMONDMC", false) == false) {
                        Intent intent = new DidlObjectInfoIntent(null,
                                currentMediaInfo.getUdn(),
                                currentMediaInfo.getContainerId(),
                                getIntent().getIntExtra("total", -1),
                                getIntent().getStringExtra("sortCriteria"),
                                currentMediaInfo);
                        // The current playback position in milliseconds travels with the item so
                        // the receiver can resume from the same point.
                        intent.putExtra("seekToMSec", playerController.getCurrentPosition());
                        playlistInfo.setIndex(currentMediaInfo.getIndexObjectInContainer());
                        intent.putExtra("palylistInfo", playlistInfo);
                        intent.putExtra("localDmsUdn", localDmsUdn);
                        startActivity(intent.setClassName(DmpConstants.dmpPackageName, "com.belrobex.dixim.android.dmp.RelayActivity"));
                    } else {
                        Intent intent = new Intent()
                                .putExtra("dms_udn", currentMediaInfo.getUdn())
                                .putExtra("object_id", currentMediaInfo.getObjectId())
                                .putExtra("parent_id", currentMediaInfo.getContainerId())
                                .putExtra("index", currentMediaInfo.getIndexObjectInContainer().longValue())
                                .putExtra("total", (long) playlistInfo.getTotal())
                                .putExtra("sort_criteria", playlistInfo.getSortCriteria())
                                .putExtra("seekToMSec", playerController.getCurrentPosition());
                        setResult(2, intent);
                    }
                    finish();
                }
            });
            // The relay button is hidden when the launching extras said a remote device is
            // connected.
            b.setVisibility(mIsRemoteDeviceConnected ? View.INVISIBLE : View.VISIBLE);
        }

        {   //Bitrate Button
            View b = findViewById(AppResourceIds.id.BitrateButton);
            b.setVisibility(View.GONE);
        }

        controlLayout = (RelativeLayout) this.findViewById(AppResourceIds.id.RelativeLayout_Control);
        controlLayout.setVisibility(View.GONE);
        showSystemUi(false);

        // The duration label first shows the metadata duration; onPrepared replaces it with the
        // player's own duration.
        duration.setText(TimeUtil.convertSecToHhmmss((int) (currentMediaInfo.getDurationMsec() / 1000)));
    }

    @Override
    protected String[] getCheckPermissionsOnResume() {
        // Storage read permissions are only requested when the current item is a file: URL.
        return isLocalFile() ? PermissionRequests.readStoragePermissions : null;
    }

    /**
     * A null currentMediaInfo counts as not local; otherwise the decision rests only on the
     * resource URL having the file scheme.
     */
    private boolean isLocalFile() {
        DidlObjectInfo mediaInfo = currentMediaInfo;
        if (mediaInfo == null) {
            return false;
        }
        Uri uri = Uri.parse(mediaInfo.getResourceUrl());
        return "file".equals(uri.getScheme());
    }

    /**
     * Stricter check used when building the media source: the URL must exist, the protocol must be
     * "internal", and the scheme must be file.
     */
    private boolean isLocalFile(DidlObjectInfo mediaInfo) {
        String resourceUrl = mediaInfo.getResourceUrl();
        if (resourceUrl == null) {
            return false;
        }
        Uri uri = Uri.parse(resourceUrl);
        return mediaInfo.getProtocol().equals("internal")
                && uri.getScheme().equals("file");
    }

    /**
     * Any key, including D-pad focus moves, restarts the 5-second hide countdown while the overlay
     * is shown and the 2-second countdown while the volume bar is up. Normal dispatch then
     * continues.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (controlLayout.isShown()) {
            startViewTimer();
        }
        if (volumeMode) {
            startVolumeBarTimer();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Swaps the position area and the volume area. When leaving volume mode, focus is first moved
     * to the volume button if it sits on the volume bar, so focus is not left on a view that is
     * about to be hidden.
     */
    private void updateProgressBarMode() {
        if (volumeMode) {
            setSeekBarVisibility(View.GONE);
            setVolBarVisibility(View.VISIBLE);
            setNextFocus(true);
        } else {
            View v = getCurrentFocus();
            if (v != null && v.getId() == AppResourceIds.id.VolBar) {
                volumeButton.requestFocus();
            }
            setSeekBarVisibility(View.VISIBLE);
            setVolBarVisibility(View.GONE);
            setNextFocus(false);
        }
    }

    /**
     * Rewires D-pad navigation for the visible bar: in volume mode the transport row moves down
     * to, and the bottom buttons move up to, VolBar; otherwise they point to MuteButton and
     * PlayPauseButton.
     */
    private void setNextFocus(boolean volumeMode) {
        if (volumeMode) {
            volumeButton.setNextFocusUpId(AppResourceIds.id.VolBar);
            muteButton.setNextFocusUpId(AppResourceIds.id.VolBar);
            volBar.setNextFocusUpId(AppResourceIds.id.PlayPauseButton);

            findViewById(AppResourceIds.id.RelayButton).setNextFocusUpId(AppResourceIds.id.VolBar);

            rewButtonArea.setNextFocusDownId(AppResourceIds.id.VolBar);
            backSkipButtonArea.setNextFocusDownId(AppResourceIds.id.VolBar);
            playpauseButtonArea.setNextFocusDownId(AppResourceIds.id.VolBar);
            forwardSkipButtonArea.setNextFocusDownId(AppResourceIds.id.VolBar);
            ffButtonArea.setNextFocusDownId(AppResourceIds.id.VolBar);

        } else {
            volumeButton.setNextFocusUpId(AppResourceIds.id.PlayPauseButton);
            muteButton.setNextFocusUpId(AppResourceIds.id.PlayPauseButton);

            findViewById(AppResourceIds.id.RelayButton).setNextFocusUpId(AppResourceIds.id.PlayPauseButton);

            rewButtonArea.setNextFocusDownId(AppResourceIds.id.MuteButton);
            backSkipButtonArea.setNextFocusDownId(AppResourceIds.id.MuteButton);
            playpauseButtonArea.setNextFocusDownId(AppResourceIds.id.MuteButton);
            forwardSkipButtonArea.setNextFocusDownId(AppResourceIds.id.MuteButton);
            ffButtonArea.setNextFocusDownId(AppResourceIds.id.MuteButton);
        }
    }

    private void setVolBarVisibility(int visibility) {
        findViewById(AppResourceIds.id.VolumeArea).setVisibility(visibility);
    }

    private void setSeekBarVisibility(int visibility) {
        findViewById(AppResourceIds.id.PositionArea).setVisibility(visibility);
    }

    /**
     * Used by onKeyDown only in volume mode. The two countdowns are cancelled and restarted so the
     * volume bar and the overlay stay up for another 2 s and 5 s. FLAG_SHOW_UI also shows the
     * system volume panel, and the bar is synced only when the controlled stream is music.
     */
    private void adjustStreamVolumeDisplayedVolBar(int direction) {
        volumeBarTimer.cancel();
        viewTimer.cancel();
        audioManager.adjustStreamVolume(getVolumeControlStream(), direction, AudioManager.FLAG_SHOW_UI);
        if (getVolumeControlStream() == AudioManager.STREAM_MUSIC) {
            volBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        startVolumeBarTimer();
        startViewTimer();

    }

    /**
     * Creates a new controller for every call. On a data-source IOException it shows the error
     * dialog and returns before the listeners are registered. It records a history entry with
     * playStartPosition as the resume point and prepares only if the surface already exists.
     */
    private void initVideoPlayer(DidlObjectInfo mediaInfo) {
        if (videoView != null && videoView.isShown() == false) {
            videoView.setVisibility(View.VISIBLE);
        }

        isCompleted = false;

        playerController = createPlayerController(mediaInfo);

        try {
            playerController.setDataSource(createMediaSourceInfo(mediaInfo));
        } catch (IOException e) {
            showThreadErrorDialog(AppResourceIds.string.could_not_play_video_msg);
            return;
        }

        playerController.setOnPreparedListener(this);
        playerController.setOnCompletionListener(this);
        playerController.setOnErrorListener(this);
        playerController.setOnTrickPlayEndListener(this);

        videoView.requestFocus();

        updatePlayControls();
        recordHistory(currentMediaInfo, playStartPosition);

        if (surfaceCreated) {
            prepareVideoPlayer();
        }
    }

    /**
     * Releases and drops the controller, then hides the SurfaceView. Hiding it destroys its
     * surface, and making it visible again in initVideoPlayer produces a new surfaceCreated
     * callback, which prepares the next controller.
     */
    private void releaseVidePlayer() {
        if (playerController == null) {
            return;
        }
        playerController.release();
        playerController = null;
        if (videoView != null && videoView.isShown()) {
            videoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With no controller, every capability check reports false, so the controls become disabled
     * between release and the next init.
     */
    private boolean canPause() {
        if (playerController == null) {
            return false;
        }
        return playerController.isSupportedPause();
    }

    private boolean canSeek() {
        if (playerController == null) {
            return false;
        }
        return playerController.isSupportedSeek();
    }

    /**
     * Seamless slow forward support in the controller is enough; otherwise, because
     * enableSlowSimuration returns true, slow forward is offered whenever seeking is.
     */
    private boolean canSlowForward() {
        if (playerController != null && playerController.isSupportedSeamlessSlowForward()) {
            return true;
        }
        if (enableSlowSimuration()) {
            return canSeek();
        }
        return false;
    }

    private boolean canSlowBackward() {
        if (enableSlowSimuration()) {
            return canSeek();
        }
        return false;
    }

    /**
     * Pauses only when playing at normal speed. During trick play, or when paused, it calls
     * play(), which also brings trick play back to 1x.
     */
    private void execPlayPause() {
        if (isPlaying() && trickPlayMode == TRICKPLAY_MODE.NONE) {
            pause();
        } else {
            play();
        }
    }

    private boolean isPlaying() {
        if (playerController == null) {
            return false;
        }
        return playerController.isPlaying();
    }

    private boolean isPaused() {
        if (playerController == null) {
            return false;
        }
        return playerController.isPaused();
    }

    private boolean isSlowPlay() {
        return trickPlayMode == TRICKPLAY_MODE.SLOW || trickPlayMode == TRICKPLAY_MODE.SLOWBACKWARD;
    }

    /**
     * Drops any batched skip still waiting in handler and resets both tap counters.
     */
    private void cancelAllScheduledOperations() {
        cancelNextSkip();
        cancelPrevSkip();
    }

    /**
     * Does nothing when the controller cannot pause. Recording NOT_PLAYING stops batched skips
     * from restarting playback and makes onResume show the paused controls.
     */
    private void pause() {
        if (!canPause()) {
            return;
        }
        clearTrickPlayState();
        cancelAllScheduledOperations();
        startViewTimer();
        playerController.pause();
        stateContinuousPlaying = CONTINUOUS_PLAYING_STATE_NOT_PLAYING;
        updateTrickModeButtonState();
    }

    /**
     * Needs a controller. Speed is reset to 1/1 and sound restored because startTrickPlay mutes
     * the player; the overlay is hidden for playback.
     */
    private void play() {
        clearTrickPlayState();
        cancelAllScheduledOperations();
        isCompleted = false;

        playerController.setPlaySpeed(1, 1);
        playerController.setMute(false);
        playerController.start();
        stateContinuousPlaying = CONTINUOUS_PLAYING_STATE_PLAYING;
        hideControlLayout();
        updateTrickModeButtonState();
    }

    /**
     * On first use, the continuation state is taken from whether playback is running now. The
     * current position is saved to history before leaving, and the previous-direction listener is
     * installed so unplayable entries are skipped backward.
     */
    private void prevContents() {
        if (stateContinuousPlaying == CONTINUOUS_PLAYING_STATE_NONE) {
            if (isPlaying()) {
                stateContinuousPlaying = CONTINUOUS_PLAYING_STATE_PLAYING;
            } else {
                stateContinuousPlaying = CONTINUOUS_PLAYING_STATE_NOT_PLAYING;
            }
        }
        updateHistory(currentMediaInfo, playerController.getCurrentPosition());
        startViewTimer();
        setPreviousPlayListListener();
        previous();
    }

    /**
     * Forward counterpart of prevContents, with the same history save and continuation-state
     * capture before moving.
     */
    private void nextContents() {
        if (stateContinuousPlaying == CONTINUOUS_PLAYING_STATE_NONE) {
            if (isPlaying()) {
                stateContinuousPlaying = CONTINUOUS_PLAYING_STATE_PLAYING;
            } else {
                stateContinuousPlaying = CONTINUOUS_PLAYING_STATE_NOT_PLAYING;
            }
        }
        updateHistory(currentMediaInfo, playerController.getCurrentPosition());
        startViewTimer();
        setNextPlayListListener();
        next();
    }

    private void execFF() {
        startTrickPlay(TRICKPLAY_MODE.FF);
    }

    private void execRew() {
        startTrickPlay(TRICKPLAY_MODE.REW);
    }

    private void execSlow() {
        startTrickPlay(TRICKPLAY_MODE.SLOW);
    }

    private void execSlowBackward() {
        startTrickPlay(TRICKPLAY_MODE.SLOWBACKWARD);
    }

    /**
     * Mutes or unmutes the music stream system-wide and flips the icon, then syncs the volume bar
     * with the stream volume.
     */
    private void execToggleMute() {
        if (!muteOn) {
            muteButton.setBackgroundResource(AppResourceIds.drawable.mute_on_stateful);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            muteOn = true;
        } else {
            muteButton.setBackgroundResource(AppResourceIds.drawable.mute_stateful);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            muteOn = false;
        }
        volBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Every 60 s it saves the position as the resume point unless fewer than 10 s remain, then
     * re-posts itself, so the chain runs until cancelRegularUpdateHistory. Example: duration
     * 600000 and position 595000 leave 5000 ms, so nothing is saved.
     */
    private SafetyRunnable runRegularUpdateHistory = new SafetyRunnable(this) {
        @Override
        protected void main() {
            if (playerController != null) {
                if (playerController.getDuration() - playerController.getCurrentPosition() > 10000) {
                    updateHistoryCurrentPosition();
                }
            }
            handler.postDelayed(this, REGULAR_UPDATE_RESUME_POINT_MSEC);
        }
    };

    private static final int REGULAR_INVALID_POSITION_FROM_END = 10000;
    private static final int REGULAR_UPDATE_RESUME_POINT_MSEC = 60000;

    private int skipPrevCount = 0;
    /**
     * Performs a batched backward skip: the position minus the setting times 1000 times the tap
     * count, clamped at 0. Example: a 10 s setting and 3 taps at 75000 ms seek to 45000; at 20000
     * ms the seek goes to 0. Trick play is ended first, and playback restarts if the continuation
     * state says it was playing.
     */
    private Runnable runPrevSkip = new Runnable() {
        @Override
        public void run() {
            if (trickPlayMode != TRICKPLAY_MODE.NONE) {
                playerController.setPlaySpeed(1, 1);
                playerController.setMute(false);
            }
            clearTrickPlayState();
            skipIndicator.setVisibility(View.INVISIBLE);
            int position = playerController.getCurrentPosition() - (getPrevSkipTime() * 1000 * skipPrevCount);
            if (position < 0) {
                position = 0;
            }
            isCompleted = false;
            startSeekBarTimer();
            playerController.seekTo(position);
            if (stateContinuousPlaying == CONTINUOUS_PLAYING_STATE_PLAYING && !isPlaying()) {
                playerController.start();
            }
            updatePlayControls();
            skipPrevCount = 0;
        }
    };

    private int skipNextCount = 0;
    /**
     * Performs a batched forward skip, clamped to 5 s before the end. Example: a 15 s setting and
     * 2 taps at 100000 ms in a 120000 ms video give 130000, which is clamped to 115000.
     */
    private Runnable runNextSkip = new Runnable() {
        @Override
        public void run() {
            if (trickPlayMode != TRICKPLAY_MODE.NONE) {
                playerController.setPlaySpeed(1, 1);
                playerController.setMute(false);
            }
            clearTrickPlayState();
            skipIndicator.setVisibility(View.INVISIBLE);
            int position = playerController.getCurrentPosition() + (getNextSkipTime() * 1000 * skipNextCount);
            if (position > playerController.getDuration() - 5000) {
                position = playerController.getDuration() - 5000;
            }
            isCompleted = false;
            startSeekBarTimer();
            playerController.seekTo(position);
            if (stateContinuousPlaying == CONTINUOUS_PLAYING_STATE_PLAYING && !isPlaying()) {
                playerController.start();
            }
            updatePlayControls();
            skipNextCount = 0;
        }
    };

    /**
     * Cancels before posting so only one periodic history chain is ever pending.
     */
    private void startRegularUpdateHistory() {
        cancelRegularUpdateHistory();
        handler.postDelayed(runRegularUpdateHistory, REGULAR_UPDATE_RESUME_POINT_MSEC);
    }

    private void cancelRegularUpdateHistory() {
        handler.removeCallbacks(runRegularUpdateHistory);
    }

    /**
     * A backward tap cancels a pending forward skip, raises the counter and pushes the seek 1 s
     * past the latest tap, so a quick burst ends in one seek. The counter wraps after five taps:
     * the sixth tap counts as 1.
     */
    private void execPreviousSkip() {
        cancelNextSkip();
        if (!canSeek()) {
            return;
        }
        // Removing the runnable before re-posting resets the 1-second wait, so the seek happens 1
        // s after the last tap rather than the first.
        handler.removeCallbacks(runPrevSkip);
        if (++skipPrevCount > 5) {
            skipPrevCount = 1;
        }
        handler.postDelayed(runPrevSkip, 1000);
    }

    /**
     * Forward counterpart of execPreviousSkip, with the same five-tap wrap and 1-second settle
     * delay.
     */
    private void execNextSkip() {
        cancelPrevSkip();
        if (!canSeek()) {
            return;
        }
        handler.removeCallbacks(runNextSkip);
        if (++skipNextCount > 5) {
            skipNextCount = 1;
        }
        handler.postDelayed(runNextSkip, 1000);
    }

    private void cancelPrevSkip() {
        handler.removeCallbacks(runPrevSkip);
        skipPrevCount = 0;
    }

    private void cancelNextSkip() {
        handler.removeCallbacks(runNextSkip);
        skipNextCount = 0;
    }

    private void setPreviousPlayListListener() {
        if (playlist == null) {
            return;
        }
        playlist.setNotPlayableListener(previousNotPlayableListener);
    }

    private void setNextPlayListListener() {
        if (playlist == null) {
            return;
        }
        playlist.setNotPlayableListener(nextNotPlayableListener);
    }

    /**
     * Returns whether the playlist advanced. The item switch itself arrives through
     * onChangeCurrentDidlObjectInfo; pending skips are cancelled only when it advanced.
     */
    private boolean next() {
        if (playlist == null) {
            return false;
        }
        if (playlist.next()) {
            cancelAllScheduledOperations();
            return true;
        }
        return false;
    }

    /**
     * After 3 s of playback this restarts the current item instead of moving back. For example,
     * 3500 ms seeks to 0 and returns true, while 2000 ms asks the playlist for the previous item.
     * With no previous item it seeks to 0 and returns false, which ends the not-playable chain.
     */
    private boolean previous() {
        if (playlist == null) {
            return false;
        }

        isCompleted = false;
        clearTrickPlayState();
        cancelAllScheduledOperations();

        if (playerController != null && playerController.getCurrentPosition() > 3 * 1000) {
            playerController.seekTo(0);
            updatePlayControls();
            return true;
        }

        if (playlist.previous()) {
            return true;
        }

        if (playerController != null) {
            playerController.seekTo(0);
        }
        updatePlayControls();

        return false;
    }

    /**
     * Enables each control from the controller's capabilities, so with no controller everything
     * seekable is disabled. The trick buttons stay visible whenever seeking or either slow
     * direction is possible, and any skip indicator is hidden.
     */
    private void updatePlayControls() {
        playpauseButtonArea.setEnabled(canPause());
        seekBar.setEnabled(canSeek());
        backSkipButtonArea.setEnabled(canSeek());
        forwardSkipButtonArea.setEnabled(canSeek());

        findViewById(AppResourceIds.id.PrevChapterArea).setEnabled(canSeek());
        findViewById(AppResourceIds.id.NextChapterArea).setEnabled(canSeek());
        showTrickModeButtons(canSeek() || canSlowForward() || canSlowBackward());
        updateTrickModeButtonState();
        skipIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * The button shows the pause icon only at normal-speed playback. Since && binds tighter than
     * ||, the buttons follow canSeek when neither slow play nor pause applies or when no slow
     * direction is supported; otherwise each follows its slow capability.
     */
    private void updateTrickModeButtonState() {
        if (isPlaying() && trickPlayMode == TRICKPLAY_MODE.NONE) {
            playpauseButton.setBackgroundResource(AppResourceIds.drawable.pause_button);
        } else {
            playpauseButton.setBackgroundResource(AppResourceIds.drawable.play_button);
        }
        if (!isSlowPlay() && !isPaused() || !canSlowForward() && !canSlowBackward()) {
            ffButtonArea.setEnabled(canSeek());
            rewButtonArea.setEnabled(canSeek());
        } else {
            ffButtonArea.setEnabled(canSlowForward());
            rewButtonArea.setEnabled(canSlowBackward());
        }
    }

    /**
     * Shows the continuous playback choice and stores the chosen item index under
     * VIDEO_CONTINUOUS; isContinuousPlaybackON treats index 1 as on.
     */
    private void showContinuousPlaybackDialog() {
        final String[] characteristics = getResources().getStringArray(AppResourceIds.array.continuous_playback);
        int currentPosition = getContinuousPlayback();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppResourceIds.string.menu_continuous_playback);
        builder.setSingleChoiceItems(characteristics, currentPosition, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                settingHelper.setData(getContentResolver(), "VIDEO_CONTINUOUS", item);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(AppResourceIds.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * An unset value, reported as -1, counts as index 0, which isContinuousPlaybackON treats as
     * off.
     */
    private int getContinuousPlayback() {
        int data = settingHelper.getData(getContentResolver(), "VIDEO_CONTINUOUS");
        if (data == -1) {
            data = 0;
        }
        return data;
    }

    private boolean isContinuousPlaybackON() {
        return getContinuousPlayback() == 1;
    }

    @TargetApi(16)
    private void showSystemUi(boolean show) {
        if (!SUPPORTED_STABLE_LAYOUT) {
            if (show) {
                overlayActionBar.show();
            } else {
                overlayActionBar.hide();
            }
        }

        if (!SUPPORTED_SYSTEM_UI_VISIBILITY) {
            return;
        }

        // Flags are rebuilt from zero on every call, so showing clears the earlier hide bits. The
        // layout flags are always set so the content keeps its full-screen layout and the overlay
        // does not shift when the bars come and go.
        int flags = 0;
        if (SUPPORTED_STABLE_LAYOUT) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }

        if (!show) {
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (SUPPORTED_STABLE_LAYOUT) {
                flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        }

        View view = findViewById(android.R.id.content);
        view.setSystemUiVisibility(flags);
    }

    /**
     * Replaces any running refresh timer and sets the bar maximum from the controller duration,
     * falling back to the metadata duration. It then refreshes every 300 ms starting at once;
     * onPause, onCompletion, onError and touch-down cancel it.
     */
    private void startSeekBarTimer() {
        if (seekBarTimer != null) {
            seekBarTimer.cancel();
        }
        seekBarTimer = new Timer(false);
        if (playerController != null && playerController.getDuration() > 0) {
            seekBar.setMax(playerController.getDuration());
        } else if (currentMediaInfo != null && currentMediaInfo.getDurationMsec() > 0){
            seekBar.setMax(currentMediaInfo.getDurationMsec());
        }

        seekBarTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                seekBarHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (playerController == null) {
                            return;
                        }
                        updateSeekBar();
                    }
                });
            }
        }, 0, 300);
    }

    /**
     * Secondary progress marks the buffered part as duration × percent / 100 in integer math.
     * Example: 200000 ms at 45 percent gives 90000.
     */
    private void updateSeekBar() {
        if (playerController == null) {
            return;
        }

        int currentPosition = playerController.getCurrentPosition();
        seekBar.setProgress(currentPosition);
        current.setText(TimeUtil.convertSecToHhmmss((int) (currentPosition / 1000)));
        seekBar.setSecondaryProgress(playerController.getDuration() * playerController.getBufferPercentage() / 100);
    }

    /**
     * One-shot 2-second timeout that leaves volume mode and brings the position bar back; each
     * restart replaces the previous timer.
     */
    private void startVolumeBarTimer() {
        if (volumeBarTimer != null) {
            volumeBarTimer.cancel();
        }
        volumeBarTimer = new Timer(false);
        volumeBarTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                volumeBarHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        volumeMode = false;
                        volumeButton.setBackgroundResource(AppResourceIds.drawable.volume);
                        updateProgressBarMode();
                    }
                });
            }
        }, 2000);
    }

    private static final int TIME_TILL_HIDE_WINDOW = 5000;

    /**
     * Hides the overlay 5 s after the most recent interaction. It is skipped while finishing or
     * during trick play, and while the action bar menu is open the hide is retried every 300 ms.
     */
    private void startViewTimer() {
        if (isFinishing()) {
            return;
        }
        if (trickPlayMode != TRICKPLAY_MODE.NONE) {
            return;
        }
        if (viewTimer != null) {
            viewTimer.cancel();
        }
        viewTimer = new Timer(false);
        viewTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                viewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (actionBarMenuVisible) {
                            viewHandler.postDelayed(this, 300);
                        } else {
                            hideControlLayout();
                        }
                    }
                });
            }
        }, TIME_TILL_HIDE_WINDOW);
    }

    /**
     * Fades out only when visible, but always re-hides the system bars.
     */
    private void hideControlLayout() {
        if (controlLayout.isShown()) {
            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            controlLayout.startAnimation(animation);
            controlLayout.setVisibility(View.GONE);
        }
        showSystemUi(false);
    }

    /**
     * Gives D-pad focus to the previous-item button and makes left focus wrap between the previous
     * and next buttons.
     */
    private void showControlLayout() {
        if (!controlLayout.isShown()) {
            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            controlLayout.startAnimation(animation);
            controlLayout.setVisibility(View.VISIBLE);
        }
        prevContentsButton.requestFocus();
        prevContentsButton.setNextFocusLeftId(AppResourceIds.id.NextContentsButton);
        nextContentsButton.setNextFocusLeftId(AppResourceIds.id.PrevContentsButton);
    }

    /**
     * The secondFloor view may not exist in every layout, hence the null check.
     */
    private void showTrickModeButtons(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        ffButtonArea.setVisibility(visibility);
        rewButtonArea.setVisibility(visibility);
        View v = findViewById(AppResourceIds.id.secondFloor);
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    /**
     * Registers a receiver that acts like the play/pause control when an audio plug is removed
     * while the player reports playing; onDestroy unregisters it.
     */
    private void initAudioPlugListener() {
        AudioPlugMonitoring.AudioPlugListener listener = new AudioPlugMonitoring.AudioPlugListener() {
            @Override
            public void onRemoveAudioPlug(Context context, Intent intent) {
                if (isPlaying()) {
                    execPlayPause();
                }
            }
        };
        audioPlugMonitoring = new AudioPlugMonitoring(this, listener);
        audioPlugMonitoring.registerReceiver();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The overlay action bar feature must be requested before initContentView calls
        // setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        trickPlayMode = TRICKPLAY_MODE.NONE;
        surfaceCreated = false;
        initNextSkip = false;
        initContentView();
        Bundle extras = getIntent().getExtras();
        // getExtras is used without a null check, so the launching intent must carry extras.
        recordingHistory = extras.getBoolean("recordingPlaybackHistory");
        currentMediaInfo = new MediaInfo(extras);

        // isIgnoreDLNAMode is a static field, so the value from the most recent onCreate is what
        // createPlayerController uses.
        isIgnoreDLNAMode = extras.getBoolean("isIgnoreDLNAMode", true);
        mIsRemoteDeviceConnected = extras.getBoolean("isRemoteDeviceConnected", false);
        localDmsUdn = extras.getString("localDmsUdn");

        // initOverlayController runs after currentMediaInfo is built because it sets the duration
        // label from it. The playlist comes next, and its listeners are wired only once it exists.
        initOverlayController();
        playlistInfo = (PlayListInfo) extras.getSerializable("palylistInfo");
        playlist = MediaPlayList.createMediaPlayList(this, extras, playlistInfo);

        initInterfaceMediaPlayList();
        initAudioPlugListener();

        updateTitle();
        stateContinuousPlaying = CONTINUOUS_PLAYING_STATE_NONE;
        playStartPosition = extras.getInt("seekToMSec", 0);
        // Saved instance state overrides the extras for both the continuation state and the start
        // position.
        if (icicle != null) {
            stateContinuousPlaying = icicle.getInt(SAVEDVARIABLE_STATE_CONTINUOUS_PLAYING);
            playStartPosition = icicle.getInt(SAVEDVARIABLE_PLAY_START_POSITION);
        }

        setTextBitrateButton();

        // Media button events reach MediaSessionCallbackImpl, which replays key-down events
        // through onKeyDown.
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        mMediaSession = new MediaSessionCompat(
                this,
                VideoPlayerActivity.class.getSimpleName(),
                mediaButtonReceiver,
                null);
        mMediaSession.setCallback(new MediaSessionCallbackImpl());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return option.onCreateOptionsMenu(this, menu, AppResourceIds.menu.video_menu);
    }

    /**
     * Saves the resume point, which also copies it into playStartPosition for onResume, then
     * releases the player and drops every timer. NOT_PLAYING makes the next resume come back
     * paused with controls shown, and the music stream is unmuted while the activity is away.
     */
    @Override
    protected void onPause() {
        super.onPause();

        cancelRegularUpdateHistory();
        updateHistoryCurrentPosition();

        cancelAllScheduledOperations();

        releaseVidePlayer();

        playpauseButton.setBackgroundResource(AppResourceIds.drawable.play_button);
        stateContinuousPlaying = CONTINUOUS_PLAYING_STATE_NOT_PLAYING;

        if (seekBarTimer != null) {
            seekBarTimer.cancel();
            seekBarTimer.purge();
            seekBarTimer = null;
        }
        if (volumeBarTimer != null) {
            volumeBarTimer.cancel();
            volumeBarTimer.purge();
            volumeBarTimer = null;
        }
        if (viewTimer != null) {
            viewTimer.cancel();
            viewTimer.purge();
            viewTimer = null;
        }

        hideControlLayout();
        if (muteOn) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
        mblOnPaused = true;
    }

    /**
     * Only a controller with a known duration is read. playStartPosition is always updated, but
     * after completion the history keeps the 0 that onCompletion wrote.
     */
    private void updateHistoryCurrentPosition() {
        if (playerController != null && playerController.getDuration() > 0) {
            int position = playerController.getCurrentPosition();
            playStartPosition = position;
            if (!isCompleted) {
                updateHistory(currentMediaInfo, position);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mblOnPaused = false;

        // Broadcasts a pause command to the system music service before video playback begins.
        BroadcastIntentUtil.sendBroadcastExported(this, new Intent("com.android.music.musicservicecommand")
                .putExtra("command", "pause"));// Music playerService停止
        if (muteOn) {
            muteButton.setBackgroundResource(AppResourceIds.drawable.mute_on_stateful);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }
        // Always builds a new controller here because onPause released the previous one.
        initVideoPlayer(currentMediaInfo);

        // A paused resume shows the overlay, the system bars and a live seek bar; otherwise the
        // overlay stays hidden.
        if (stateContinuousPlaying == CONTINUOUS_PLAYING_STATE_NOT_PLAYING) {
            showControlLayout();
            showSystemUi(true);
            startViewTimer();
            startSeekBarTimer();
        } else {
            hideControlLayout();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds the playlist service and nulls the field so late playlist callbacks are ignored.
        if (playlist != null) {
            playlist.unbindDmpService();
            playlist = null;
        }

        if (playerController != null) {
            playerController.stop();
            playerController.release();
            videoView = null;
        }
        if (audioManager != null && muteOn) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
        if (audioPlugMonitoring != null) {
            audioPlugMonitoring.unregisterReceiver();
        }
        mMediaSession.release();
    }

    private static final String[] supportedVideoProfiles = new String[] {
        "AVC_MP4_BL_CIF15_AAC_520",
    };

    /**
     * Always returns false, so every item uses the same player path.
     */
    private boolean useDLNAModePlayer(DidlObjectInfo mediaInfo) {
        return false;
    }

    /**
     * Always returns false, so every branch guarded by it takes the non-DLNA path: live seeking
     * during drags and a fixed 1/2 slow speed.
     */
    private boolean isDLNAModePlayer() {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVEDVARIABLE_STATE_CONTINUOUS_PLAYING, stateContinuousPlaying);
        outState.putInt(SAVEDVARIABLE_PLAY_START_POSITION, playStartPosition);
    }

    /**
     * Always returns true, which lets both slow directions fall back to canSeek.
     */
    private boolean enableSlowSimuration() {
        isDLNAModePlayer();
        return true;
    }

    /**
     * トランスポートボタン押下時の動作
     */
    private class MediaSessionCallbackImpl extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            KeyEvent keyEvent = (KeyEvent) intent
                    .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down events are forwarded, so one button press triggers one action rather
            // than two.
            if (keyEvent == null) {
                return false;
            }
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            return onKeyDown(keyEvent.getKeyCode(), keyEvent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A volume key while muted clears the mute first; the key then still goes through the
        // volume handling below.
        if (muteOn) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (getVolumeControlStream() == AudioManager.STREAM_MUSIC) {
                    muteButton.setBackgroundResource(AppResourceIds.drawable.mute_stateful);
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    muteOn = false;
                }
            }
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
        {
            // Center or Enter only reveals the overlay and is consumed even when the overlay is
            // already shown.
            if (!controlLayout.isShown()) {
                startSeekBarTimer();
                startViewTimer();
                showControlLayout();
                updateProgressBarMode();
            }
            return true;
        }
        case KeyEvent.KEYCODE_MEDIA_PLAY:
        {
            // Play is handled only when not playing, and pause only when playing and pausable.
            // Otherwise the key falls through to the volume handling and then to super.
            if (!isPlaying()) {
                execPlayPause();
                return true;
            }
            break;
        }
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
        {
            if (isPlaying() && canPause()) {
                execPlayPause();
                return true;
            }
            break;
        }
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        {
            execPlayPause();
            return true;
        }
        case KeyEvent.KEYCODE_MEDIA_STOP:
        {
            setResult(RESULT_OK);
            finish();
            return  true;
        }
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        {
            nextContents();
            return true;
        }
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        {
            prevContents();
            return true;
        }
        // RWD/FFは未実装のためここではキーの判定のみ
        case KeyEvent.KEYCODE_MEDIA_REWIND:
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        {
            return true;
        }
        }
        // In volume mode the volume keys are consumed here so the on-screen bar follows them;
        // outside it they go to super, which adjusts the music stream set by
        // setVolumeControlStream.
        if (volumeMode) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                adjustStreamVolumeDisplayedVolBar(AudioManager.ADJUST_RAISE);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                adjustStreamVolumeDisplayedVolBar(AudioManager.ADJUST_LOWER);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch-down stops the hide countdown and restarts seek refresh. A touch on a hidden
        // overlay shows it; a touch on a shown overlay hides it only when it falls between the
        // header's height and the footer's top. Example: display height 1080, header 120 and
        // footer 200 hide on 120 < y < 880.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (viewTimer != null) {
                viewTimer.cancel();
            }
            startSeekBarTimer();
            if (!controlLayout.isShown()) {
                showControlLayout();
                showSystemUi(true);
                updateProgressBarMode();
            } else {
                float y = event.getY();
                View header = findViewById(AppResourceIds.id.LinearLayout_Header);
                View footer = findViewById(AppResourceIds.id.LinearLayout_Footer);

                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (y > header.getHeight() && display.getHeight() - footer.getHeight() > y) {
                    hideControlLayout();
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            startViewTimer();
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResourceIds.id.SkipSetting) {
            showSkipSettingDialog();
            return true;
        }

        if (item.getItemId() == AppResourceIds.id.ContinuousPlayback) {
            showContinuousPlaybackDialog();
            return true;
        }

        if (option.onOptionsItemSelected(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the skip choices into the static arrays that the position lookups read. Each spinner
     * selection stores the chosen seconds value, not its index, under SKIP_PREV or SKIP_NEXT and
     * refreshes the skip button labels.
     */
    private void showSkipSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppResourceIds.string.menu_skip_setting);


        LayoutInflater factory = getLayoutInflater();
        View SkipSetting = factory.inflate(AppResourceIds.layout.skip_setting, null);

        ArrayAdapter<String> adapter_prev = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        arrayPrev = getResources().getIntArray(AppResourceIds.array.skip_prev);
        for (int i = 0; i < arrayPrev.length; i++) {
            adapter_prev.add("" + arrayPrev[i] + getText(AppResourceIds.string.second));
        }

        ArrayAdapter<String> adapter_next = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        arrayNext = getResources().getIntArray(AppResourceIds.array.skip_next);
        for (int i = 0; i < arrayNext.length; i++) {
            adapter_next.add("" + arrayNext[i] + getText(AppResourceIds.string.second));
        }

        adapter_prev.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter_next.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner_prev = (Spinner) SkipSetting.findViewById(AppResourceIds.id.spinner_prev);
        Spinner spinner_next = (Spinner) SkipSetting.findViewById(AppResourceIds.id.spinner_next);

        spinner_prev.setAdapter(adapter_prev);
        spinner_next.setAdapter(adapter_next);

        spinner_prev.setSelection(getPrevSkipSelectedItemPos());
        spinner_next.setSelection(getNextSkipSelectedItemPos());

        spinner_prev.setPromptId(AppResourceIds.string.skip_setting_prev);
        spinner_next.setPromptId(AppResourceIds.string.skip_setting_next);

        spinner_prev.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Spinner spinner = (Spinner)parent;
                int setting = spinner.getSelectedItemPosition();
                settingHelper.setData(getContentResolver(), "SKIP_PREV", arrayPrev[setting]);
                setSkipButtonIndicator();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_next.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Spinner spinner = (Spinner)parent;
                int setting = spinner.getSelectedItemPosition();
                settingHelper.setData(getContentResolver(), "SKIP_NEXT", arrayNext[setting]);
                setSkipButtonIndicator();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        builder.setNegativeButton(AppResourceIds.string.back, null);
        builder.setView(SkipSetting);
        builder.show();

    }

    /**
     * Filled only by showSkipSettingDialog and shared by all instances; getPrevSkipSelectedItemPos
     * and getNextSkipSelectedItemPos index into them.
     */
    private static int[] arrayNext;
    private static int[] arrayPrev;

    /**
     * Returns the spinner index of the stored seconds value. If the value is unset or not in the
     * array, it uses the index of the default, then 0. Example with an array {5, 10, 30}: a stored
     * 30 gives 2, and an unset value gives the index of 10, which is 1.
     */
    private int getPrevSkipSelectedItemPos() {
        int data = settingHelper.getData(getContentResolver(), "SKIP_PREV");
        if (data != -1) {
            for (int i = 0; i < arrayPrev.length; i++) {
                if (data == arrayPrev[i]) {
                    return i;
                }
            }
        }
        for (int i = 0; i < arrayPrev.length; i++) {
            if (PREV_SKIP_DEFAULT_TIME == arrayPrev[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same lookup for the forward skip, with NEXT_SKIP_DEFAULT_TIME as the fallback.
     */
    private int getNextSkipSelectedItemPos() {
        int data = settingHelper.getData(getContentResolver(), "SKIP_NEXT");
        if (data != -1) {
            for (int i = 0; i < arrayNext.length; i++) {
                if (data == arrayNext[i]) {
                    return i;
                }
            }
        }
        for (int i = 0; i < arrayNext.length; i++) {
            if (NEXT_SKIP_DEFAULT_TIME == arrayNext[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns seconds; the runnables multiply by 1000 for milliseconds.
     */
    private int getNextSkipTime() {
        int data = settingHelper.getData(getContentResolver(), "SKIP_NEXT");
        if (data == -1) {
            data = NEXT_SKIP_DEFAULT_TIME;
        }
        return data;
    }

    private int getPrevSkipTime() {
        int data = settingHelper.getData(getContentResolver(), "SKIP_PREV");
        if (data == -1) {
            data = PREV_SKIP_DEFAULT_TIME;
        }
        return data;
    }


    /**
     * Returns the same controller class for every item; the flag passed is the inverse of the
     * static isIgnoreDLNAMode.
     */
    private MediaPlayerController createPlayerController(DidlObjectInfo mediaInfo) {
        return new AndroidMediaPlayerController(this, !isIgnoreDLNAMode);
    }

    /**
     * A missing URL or MIME type throws IOException, which initVideoPlayer turns into an error
     * dialog. Other missing fields default to 0, "0" or false, and the profile is read from the
     * DLNA.ORG_PN key of the additional info. Local files are always marked byte-seekable with
     * connection stalling available.
     */
    private MediaSourceInfo createMediaSourceInfo(DidlObjectInfo mediaInfo) throws IOException {
        String resourceUrl = mediaInfo.getResourceUrl();
        if (resourceUrl == null) {
            throw new IOException("resourceUrl not found");
        }
        Uri uri = Uri.parse(resourceUrl);
        String mimeType = mediaInfo.getMimeType();
        if (mimeType == null) {
            throw new IOException("mimeType not found");
        }
        long size = mediaInfo.getSize() != null ? mediaInfo.getSize() : 0;
        long msec = TimeUtil.getDurationMsec(mediaInfo.getDuration() != null ? mediaInfo.getDuration() : "0");
        int bitrate = mediaInfo.getBitrate() != null ? mediaInfo.getBitrate() : 0;
        boolean byteSeek = mediaInfo.getIsSupportedByteSeek() != null ? mediaInfo.getIsSupportedByteSeek() : false;
        boolean timeSeek = mediaInfo.getIsSupportedTimeSeek() != null ? mediaInfo.getIsSupportedTimeSeek() : false;
        boolean connectionStalling = mediaInfo.getIsAvailableConnectionStalling() != null ? mediaInfo.getIsAvailableConnectionStalling() : false;
        String profile = DidlParseUtil.getValue(mediaInfo.getAdditionalInfo(), "DLNA.ORG_PN");
        if (isLocalFile(mediaInfo)) {
            byteSeek = true;
            connectionStalling = true;
        }

        return new MediaSourceInfo(uri, mimeType, size, msec, bitrate, byteSeek, timeSeek,
                connectionStalling, profile);
    }

    /**
     * Every way out of this dialog finishes the activity with RESULT_CANCELED, because the back
     * button calls cancel, which reaches the cancel listener.
     */
    private void showErrorDialog(final int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppResourceIds.string.about_dialog_title);
        builder.setMessage(messageId);
        builder.setNegativeButton(AppResourceIds.string.back, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        builder.create();
        builder.show();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayerController mp, int width, int height,
            int videoAspectRatioWidth, int videoAspectRatioHeight) {
        setVideoSize(width, height, videoAspectRatioWidth, videoAspectRatioHeight);
    }

    private void setVideoSize(int videoWidth, int videoHeight, int videoAspectRatioWidth, int videoAspectRatioHeight) {
        videoView.setSurfaceSize(videoWidth, videoHeight, videoAspectRatioWidth, videoAspectRatioHeight);
    }

    final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        // surfaceCreated prepares a controller that was waiting for a surface. surfaceDestroyed
        // releases the controller because it cannot render without one, and the next onResume or
        // item change builds a new controller.
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        }

        public void surfaceCreated(SurfaceHolder holder) {
            if (playerController != null) {
                prepareVideoPlayer();
            }
            surfaceCreated = true;
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            if (playerController != null) {
                playerController.release();
                playerController = null;
            }
            surfaceCreated = false;
        }
    };

    /**
     * Only a controller still in INITIALIZED state is prepared, so initVideoPlayer and
     * surfaceCreated cannot both start preparation. The wait dialog is shown unless the item comes
     * from the local server UDN passed in the extras.
     */
    private void prepareVideoPlayer() {
        if (playerController == null) {
            return;
        } else if (playerController.getState() != MediaPlayerController.PlayState.INITIALIZED) {
            return;
        }
        playerController.setDisplay(videoView.getHolder());
        playerController.setScreenOnWhilePlaying(true);
        playerController.prepareAsync();

        if (!isLocalDms()) {
            showProgressDialog(getString(AppResourceIds.string.prepare_dialog_msg));
        }
    }

    private boolean isLocalDms() {
        return currentMediaInfo.getUdn().equals(localDmsUdn);
    }

    /**
     * No dialog during trick play. The show is posted to handler and skipped if the dialog is
     * already showing.
     */
    private void showProgressDialog(final String msg) {
        if (trickPlayMode != TRICKPLAY_MODE.NONE) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    return;
                }
                progressDialog.setMessage(msg);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });
    }

    private void dismissProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Seeks to the saved start position and, if that seek throws, restarts from 0 with a toast. It
     * starts playback for PLAYING or NONE; NOT_PLAYING stays paused and is reset to NONE so the
     * next item starts by itself.
     */
    @Override
    public void onPrepared(MediaPlayerController mp) {
        dismissProgressDialog();

        setVideoSize(mp.getVideoWidth(), mp.getVideoHeight(), mp.getVideoAspectRatioWidth(), mp.getVideoAspectRatioHeight());
        isCompleted = false;
        startRegularUpdateHistory();

        duration.setText(TimeUtil.convertSecToHhmmss((int) (playerController.getDuration() / 1000)));
        if (playerController != null && playerController.getDuration() > 0) {
            seekBar.setMax(playerController.getDuration());
        }
        playerController.setMute(false);
        try {
            if (playStartPosition != 0) {
                playerController.seekTo(playStartPosition);
            }
        } catch (Exception e) {
            if (playStartPosition != 0) {
                replayFirstPosition();
            }
            return;
        }

        if (stateContinuousPlaying == CONTINUOUS_PLAYING_STATE_PLAYING || stateContinuousPlaying == CONTINUOUS_PLAYING_STATE_NONE) {
            playerController.start();
        } else {
            stateContinuousPlaying = CONTINUOUS_PLAYING_STATE_NONE;
        }
        updateTrickModeButtonState();
    }

    /**
     * Clears the stored resume point, tells the user resuming failed, and plays from the start.
     */
    private void replayFirstPosition() {
        updateHistory(currentMediaInfo, 0);
        playStartPosition = 0;
        Toast.makeText(this, AppResourceIds.string.could_not_resume_msg, Toast.LENGTH_SHORT).show();
        playerController.seekTo(0);
        playerController.start();
    }

    /**
     * Resets the resume point to 0 so the item reopens from the start. When the controller says
     * playback continues it simply plays on; otherwise it stops seek refresh, leaves the controls
     * usable, marks completion and, if continuous playback is on, moves to the next playable item.
     */
    @Override
    public void onCompletion(MediaPlayerController mp, boolean willBeContinued) {
        updateSeekBar();
        updateHistory(currentMediaInfo, 0);
        clearTrickPlayState();

        if (willBeContinued) {
            play();
            return;
        }

        if (seekBarTimer != null) {
            playpauseButtonArea.setEnabled(true);
            seekBar.setEnabled(canSeek());
            backSkipButtonArea.setEnabled(canSeek());
            forwardSkipButtonArea.setEnabled(canSeek());
            playpauseButton.setBackgroundResource(AppResourceIds.drawable.play_button);
            seekBarTimer.cancel();
        }
        isCompleted = true;

        if (isContinuousPlaybackON()) {
            setNextPlayListListener();
            next();
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        View view = findViewById(android.R.id.content);

        if (!SUPPORTED_SYSTEM_UI_VISIBILITY) {
            return;
        }
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The system clears HIDE_NAVIGATION when the user touches the screen and the bars
                // return. A change where that bit was set before and is clear now brings back the
                // overlay, the seek refresh and the hide countdown.
                int diff = mLastSystemUiVis ^ visibility;
                mLastSystemUiVis = visibility;
                if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                        && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    if (viewTimer != null) {
                        viewTimer.cancel();
                    }
                    showControlLayout();
                    updateProgressBarMode();
                    startSeekBarTimer();
                    startViewTimer();
                    showSystemUi(true);
                }
            }
        });
    }

    /**
     * Called when the controller leaves trick play on its own; sound and the normal-speed state
     * are restored.
     */
    @Override
    public void onTrickPlayEnd(MediaPlayerController mp) {
        playerController.setMute(false);
        clearTrickPlayState();
        updateTrickModeButtonState();
    }

    /**
     * reloadViews inflates a new overlay, so listeners must be attached again.
     * initOverlayController hides the overlay, so during trick play it is shown again with a
     * running seek bar.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reloadViews();
        initOverlayController();

        if (trickPlayMode != TRICKPLAY_MODE.NONE) {
            showControlLayout();
            startSeekBarTimer();
            showSystemUi(true);
        }

        updateProgressBarMode();
        updatePlayControls();
    }

    /**
     * Replaces any previously inflated controller view and looks up every control again, so older
     * view references no longer point at the displayed overlay. The mute icon is taken from
     * muteOn, and the volume bar range from the music stream's maximum.
     */
    private void reloadViews() {
        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout root = (RelativeLayout) findViewById(AppResourceIds.id.videoroot);
        if (viewController != null) {
            root.removeView(viewController);
        }
        root.addView(viewController = inflater.inflate(AppResourceIds.layout.player_video_controller, root, false));
        viewController.setFocusable(true);
        viewController.requestFocus();

        playpauseButton = findViewById(AppResourceIds.id.PlayPauseButton);
        playpauseButtonArea = findViewById(AppResourceIds.id.PlayPauseButtonArea);
        backSkipButtonArea = findViewById(AppResourceIds.id.backSkipButtonArea);
        forwardSkipButtonArea = findViewById(AppResourceIds.id.forwardSkipButtonArea);
        prevContentsButton = (Button) findViewById(AppResourceIds.id.PrevContentsButton);
        nextContentsButton = (Button) findViewById(AppResourceIds.id.NextContentsButton);
        ffButtonArea = findViewById(AppResourceIds.id.ffButtonArea);
        rewButtonArea = findViewById(AppResourceIds.id.rewButtonArea);

        playSpeedTextView = (TextView) findViewById(AppResourceIds.id.playSpeedTextView);
        playSpeedTextView.setText("");

        muteButton = (Button) findViewById(AppResourceIds.id.MuteButton);
        muteButton.setBackgroundResource(muteOn ? AppResourceIds.drawable.mute_on_stateful : AppResourceIds.drawable.mute_stateful);
        volumeButton = (Button) findViewById(AppResourceIds.id.VolumeButton);
        pagebackButton = (Button) findViewById(AppResourceIds.id.pagebackButton);
        bitrateButton = (Button) findViewById(AppResourceIds.id.BitrateButton);
        skipIndicator = findViewById(AppResourceIds.id.SkipIndicator);

        seekBar = (SeekBar) findViewById(AppResourceIds.id.SeekBar);
        seekBar.setFocusable(false);
        current = (TextView) findViewById(AppResourceIds.id.CurrentPosition);
        duration = (TextView) findViewById(AppResourceIds.id.Duration);
        volBar = (SeekBar) findViewById(AppResourceIds.id.VolBar);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        volBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        findViewById(AppResourceIds.id.PrevChapterArea).setVisibility(View.INVISIBLE);
        findViewById(AppResourceIds.id.NextChapterArea).setVisibility(View.INVISIBLE);

        setTextBitrateButton();
        setSkipButtonIndicator();
    }

    /**
     * Labels the skip buttons with the current back and forward skip seconds.
     */
    private void setSkipButtonIndicator() {
        TextView pr = (TextView) findViewById(AppResourceIds.id.skipPrevTime);
        pr.setText(String.format("%d", getPrevSkipTime()));
        TextView nt = (TextView) findViewById(AppResourceIds.id.skipNextTime);
        nt.setText(String.format("%d", getNextSkipTime()));
    }

    /**
     * Adds up the seconds shown during a burst in one direction, wrapping past five steps to one
     * step; a change of direction restarts at one step. Example with a 15 s forward setting: taps
     * show 15, 30, 45, 60, 75, then 90 exceeds 75 and shows 15, matching the five-tap counter
     * wrap. An unchanged total returns without redrawing or extending the timeout.
     */
    private void showSkipIndicator(boolean nextSkip, int totalTime) {
        int oldSkipSec = skipSec;

        if (!initNextSkip) {
            this.nextSkip = nextSkip;
        }
        initNextSkip = true;

        if (this.nextSkip) {
            if (nextSkip) {
                skipSec = oldSkipSec + totalTime;
                if (skipSec > getNextSkipTime() * 5) {
                    skipSec = getNextSkipTime();
                }
            } else {
                skipSec = totalTime;
            }
        } else {
            if (nextSkip) {
                skipSec = totalTime;
            } else {
                skipSec = oldSkipSec + totalTime;
                if (skipSec > getPrevSkipTime() * 5) {
                    skipSec = getPrevSkipTime();
                }
            }
        }

        if (oldSkipSec == skipSec) {
            return;
        }

        handler.removeCallbacks(disapearIndicator);

        skipIndicator.setBackgroundResource(nextSkip ? AppResourceIds.drawable.view_skip : AppResourceIds.drawable.view_back_skip);
        this.nextSkip = nextSkip;
        String unit = getResources().getString(AppResourceIds.string.player_skip_time_unit);
        String sec = String.valueOf(skipSec) + unit;
        TextView text = (TextView) findViewById(AppResourceIds.id.skiptime);
        text.setText(sec);
        skipIndicator.setVisibility(View.VISIBLE);

        handler.postDelayed(disapearIndicator, 1000);
    }

    /**
     * Runs 1 s after the last indicator change: hides the indicator and ends the burst so the next
     * tap starts from one step.
     */
    private Runnable disapearIndicator = new Runnable() {
        @Override
        public void run() {
            skipIndicator.setVisibility(View.INVISIBLE);
            skipSec = 0;
            initNextSkip = false;
        }
    };

    /**
     * Adds a history entry unless the launching extras disabled recording. Its date is the
     * scheduled start time, or the item date when that is missing.
     */
    private void recordHistory(final DidlObjectInfo mediaInfo, int resumePoint) {
        if (!recordingHistory) {
            return;
        }
        if (mediaInfo == null) {
            return;
        }
        String resume = String.valueOf(resumePoint);
        String parentalRate = mediaInfo.getParentalRate() == null ? null : mediaInfo.getParentalRate().toString();
        String date = mediaInfo.getScheduledStartTime();
        if (date == null) {
            date = mediaInfo.getDate();
        }
        PlaybackHistory.addVideoPlaybackHistory(getContentResolver(), mediaInfo.getUdn(), mediaInfo.getObjectId(), mediaInfo.getTitle(),
                date, mediaInfo.getDuration(), mediaInfo.getAlbum(), mediaInfo.getChannelName(), resume, parentalRate);
    }

    /**
     * Only rewrites the resume point of an existing entry and is not gated by recordingHistory;
     * synchronized so concurrent callers update one at a time.
     */
    private synchronized void updateHistory(final DidlObjectInfo mediaInfo, int resumePoint) {
        if (mediaInfo == null) {
            return;
        }
        String resume = String.valueOf(resumePoint);
        PlaybackHistory.updateResumePointVideoPlaybackHistory(getContentResolver(), mediaInfo.getUdn(), mediaInfo.getObjectId(), resume);
    }

    private void updateTitle() {
        TextView text = (TextView)findViewById(AppResourceIds.id.Title);
        text.setText(AribExternalCharConverter.getConverted(currentMediaInfo.getTitle()));
    }

    /**
     * For unknown and server-died errors it saves the last position, taking the position from the
     * callback's controller when the field reports 0. It marks completion so later pauses do not
     * overwrite it, shows a dialog only in the foreground, and returns true. Code 801 only shows a
     * seek failure toast, and every other code returns false.
     */
    @Override
    public boolean onError(MediaPlayerController mp, int what, int extra) {
        dismissProgressDialog();
        if (seekBarTimer != null) {
            seekBarTimer.cancel();
        }
        switch (what) {
        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
        {
            cancelRegularUpdateHistory();
            if (playerController != null) {
                int position = playerController.getCurrentPosition();
                if (position == 0) {
                    if (mp != null) {
                        position = mp.getCurrentPosition();
                    }
                }
                updateHistory(currentMediaInfo, position);
                isCompleted = true;
            }
            if (!mblOnPaused) {
                showThreadErrorDialog(AppResourceIds.string.could_not_play_video_msg);
            }
            return true;
        }
        case 801:
        {
            Toast.makeText(this, getResources().getText(AppResourceIds.string.seek_video_fail_msg), Toast.LENGTH_SHORT).show();
            break;
        }
        }
        return false;
    }

    /**
     * Builds the error dialog through handler and also stops periodic history saving.
     */
    private void showThreadErrorDialog(final int resId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelRegularUpdateHistory();
                showErrorDialog(resId);
            }
        });
    }

    /**
     * Fast forward and slow forward are refused after completion, while rewind and slow backward
     * may start from the end. The label reads slow when the denominator is larger in magnitude,
     * otherwise a multiplier: 10/1 gives "10x" and -2/1 gives "-2x". Sound is muted during trick
     * play, and playback starts if stopped.
     */
    private void startTrickPlay(TRICKPLAY_MODE trickMode) {
        if (isCompleted && (trickMode == TRICKPLAY_MODE.FF || trickMode == TRICKPLAY_MODE.SLOW)) {
            return;
        }

        if (viewTimer != null) {
            viewTimer.cancel();
        }
        cancelPrevSkip();
        cancelNextSkip();
        isCompleted = false;

        playpauseButton.setBackgroundResource(AppResourceIds.drawable.play_button);
        stateContinuousPlaying = CONTINUOUS_PLAYING_STATE_PLAYING;
        PlaySpeed playSpeed = getNextPlaySpeed(trickMode);

        int numerator = playSpeed.numerator;
        int denominator = playSpeed.denominator;
        if (Math.abs(denominator) > Math.abs(playSpeed.numerator)) {
            playSpeedTextView.setText(AppResourceIds.string.player_playspeed_slow);
        } else {
            if (playSpeed.denominator == 1) {
                playSpeedTextView.setText(Integer.toString(numerator) + "x");
            } else {
                playSpeedTextView.setText(Float.toString((float)numerator / denominator) + "x");
            }
        }

        playerController.setMute(true);
        playerController.setPlaySpeed(numerator, denominator);
        if (!isPlaying()) {
            playerController.start();
        }
        startSeekBarTimer();
    }

    /**
     * Pressing the same mode again steps through PLAYSPEEDS, 2x, 10x and 50x, then back to 2x,
     * while a new mode starts at 2x. Slow is always 1/2 here because the 1/16 branch needs DLNA
     * mode. The entry is copied before negation so rewind, giving -2, -10 and -50, does not alter
     * the shared table.
     */
    private PlaySpeed getNextPlaySpeed(TRICKPLAY_MODE trickMode) {
        if (trickPlayMode != trickMode) {
            trickPlayMode = trickMode;
            playSpeedIndex = 0;
        } else if (++playSpeedIndex >= PLAYSPEEDS.length) {
            playSpeedIndex = 0;
        }
        PlaySpeed ps;
        if (trickMode == TRICKPLAY_MODE.FF || trickMode == TRICKPLAY_MODE.REW) {
            ps = PLAYSPEEDS[playSpeedIndex];
            ps = new PlaySpeed(ps.numerator, ps.denominator);
        } else {
            if (trickMode == TRICKPLAY_MODE.SLOW && isDLNAModePlayer() && currentMediaInfo.getIsAvailableConnectionStalling()) {
                ps = new PlaySpeed(1, 16);
            } else {
                ps = new PlaySpeed(1, 2);
            }
        }
        if (trickMode == TRICKPLAY_MODE.REW || trickMode == TRICKPLAY_MODE.SLOWBACKWARD) {
            ps.numerator = -ps.numerator;
        }
        return ps;
    }

    /**
     * The mode must be NONE before startViewTimer runs; otherwise that call would return without
     * arming the hide countdown.
     */
    public void clearTrickPlayState() {
        playSpeedTextView.setText("");
        trickPlayMode = TRICKPLAY_MODE.NONE;
        startViewTimer();
    }

    private void setResultAndFinish(int resCode) {
        setResult(resCode);
        finish();
    }

    /**
     * Fast-forward and rewind multipliers, indexed by playSpeedIndex and cycled by
     * getNextPlaySpeed.
     */
    private static final PlaySpeed[] PLAYSPEEDS = new PlaySpeed[] {
        new PlaySpeed(2, 1),
        new PlaySpeed(10, 1),
        new PlaySpeed(50, 1)
    };
    private int playSpeedIndex;

    private static boolean isIgnoreDLNAMode = true;

    /**
     * Finds the first resource entry whose URL equals the current resource URL and shows its
     * bitrate after the prefix, or "---" when there is no match or that entry lacks a bitrate.
     * With no current item the label is left unchanged.
     */
    private void setTextBitrateButton() {
        final String pre = getString(AppResourceIds.string.res_selector_dialog_item_about) + " ";
        String bitrate = "---";

        if (currentMediaInfo == null) {
            return;
        }
        String resourceUrl = currentMediaInfo.getResourceUrl();
        Uri src = resourceUrl == null ? null : Uri.parse(resourceUrl);

        boolean findBitrate = false;
        if (currentMediaInfo.getResInfoList() != null) {
            for (ResInfo info : currentMediaInfo.getResInfoList()) {
                if (findBitrate || src == null || src.toString() == null || !src.toString().equals(info.getResourceUrl())) {
                    continue;
                }
                findBitrate = true;
                if (info.getBitrateMbpsWithUnit() != null) {
                    bitrate = pre + info.getBitrateMbpsWithUnit();
                    break;
                }
            }
        }
        if (bitrateButton == null) {
            bitrateButton = (Button)findViewById(AppResourceIds.id.BitrateButton);
        }
        bitrateButton.setText(bitrate);
    }
}
