/*
 * Drives audio playback on a remote renderer through the PlaybackControlPoint and mirrors its
 * state in a music controller screen. Control-point callbacks (transport state, position events,
 * track changes, action failures) update shared fields and post view work to the activity's
 * handler. setPlaybackUi(false) puts the screen in a waiting mode that disables controls until a
 * state update, or a 1000 ms fallback for a matching device, releases it. Auto-advance to the next
 * playlist entry starts when playback stops after PLAYING or comes within 3000 ms of the end, and
 * isTrackSwitchPending keeps it from firing twice. A 200 ms timer polls position while resumed, a
 * 2000 ms timer hides the volume panel, and onPause/onDestroy cancel both.
 */
package com.belrobex.dixim.android.dmp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.upnp.controlpoint.PlaybackControlPoint;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.AribExternalCharConverter;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.ErrorType;
import com.belrobex.dixim.android.util.LoadImageAsyncTask;
import com.belrobex.dixim.android.util.MediaInfo;
import com.belrobex.dixim.android.util.PlaybackHistory;
import com.belrobex.dixim.android.util.TimeUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * DMR で音楽を再生するコントローラ画面
 */
public class DmcMusicControllerActivity extends DmcTimedControllerActivity {
  /** 
   * 再生位置がこの値より小さい場合、前のトラックに戻る、大きい場合、再生位置を0秒に戻す
   */
  private static final int NEAR_END_THRESHOLD_MSEC = 3000;
  /** アニメータ */
  private MediaController animator;
  /**
   * Captures the value the inherited controlPoint holds when this object is constructed; every
   * play, pause, stop, media, volume, mute and position request here goes through it.
   */
  private final PlaybackControlPoint dmrController = controlPoint;
  /**
   * These buttons get disabled icons while setPlaybackUi(false) is in effect and normal icons
   * again on setPlaybackUi(true).
   */
  private Button previousButton;
  private Button nextButton;
  /** 再生/一時停止アイコンを設定する Button */
  private Button playPauseButton;
  private Button stopButton;
  /** 再生位置の SeekBar */
  private SeekBar seekBar2;
  /** 操作用パネル */
  private LinearLayout controlsLayout = null;
  /** 音量操作用パネル */
  private LinearLayout volumeLayout = null;
  /** Audioタイトルを表示する Viewer */
  private TextView titleText = null;
  /** Audio artist を表示する Viewer */
  private TextView artistText = null;
  /** Audio album を表示する Viewer */
  private TextView albumText = null;
  /** 再生位置を表示する viewer */
  private TextView elapsedTimeText = null;
  /** 再生時間を表示する viewer */
  private TextView durationText = null;
  /** サムネイル表示用画像 */
  private ImageView albumArtView = null;
  /**
   * True while volumeLayout replaces controlsLayout; cleared by the volume button and by the
   * volumeBarTimer task.
   */
  private boolean isVolumePanelVisible = false;
  private String positionTimeString;
  /** 再生位置を取得するタイマー */
  private Timer seekBarTimer = null;
  /** 音量パネルを閉じるタイマー */
  private Timer volumeBarTimer = null;

  /**
   * Caches the thumbnail from LoadImageAsyncTask so a rebuilt layout reuses it; reset to null when
   * the current track changes.
   */
  private Bitmap albumArtBitmap = null;
  /**
   * Compared with dmrUdn in setPlaybackUi to decide whether the 1000 ms assumed-playing fallback
   * applies.
   */
  private String currentDeviceUdn = null;
  private String dmrUdn = null;
  /** コマンド応答待ちで操作を無効にしている間 true */
  private boolean isPlaybackPaused = false;
  /** 自動再生フラグ */
  private boolean isAutoPlayPending = true;
  /** 次のトラックでも再生を続けるかのフラグ */
  private boolean isResumePending = false;
  /** SeekBar操作中は再生位置表示を更新しない */
  private boolean isUserSeeking = false;
  /** SeekBar変更中であるかのフラグ */
  private boolean isTrackingTouch = false;
  /** SeekBarのドラッグ中の値を保持するメンバ変数 */
  private int pendingSeekPosition = -1;
  /**
   * Start position from the "seekToMSec" intent extra; used on the first PLAYING state only and
   * then zeroed.
   */
  private int initialSeekMsec = 0;
  /** 停止前に再生中であったかの状態を保持するメンバ変数 */
  private boolean wasPlayingBeforeStop = false;
  /** next, previous 操作によるトラックスキップが実行されたかのフラグ */
  private boolean isTrackSwitchPending = false;
  /** 再生履歴追加フラグ false の場合には再生履歴の記録を行わない */
  private boolean recordPlaybackHistory = true;
  /**
   * objectId most recently reported by onEventReceived; a change outside a track switch closes the
   * screen.
   */
  private String currentObjectId = null;
  /**
   * Set when this screen loads a new track itself, so the next differing objectId is adopted
   * instead of treated as an outside change.
   */
  private boolean isTrackChanging = false;
  /** 直前の操作が再生要求であったかのフラグ */
  private boolean isPlayRequested = false;

  /**
   * Accepts only media with a resource URL and a MIME type starting with "audio/"; "audio/mpeg"
   * passes, while "video/mp4" or a null MIME type is rejected.
   */
  @Override
  public boolean isPlayableMedia(MediaInfo mediaInfo) {
    if (mediaInfo == null) return false;
    if (mediaInfo.getResourceUrl() == null) return false;
    if (mediaInfo.getResourceMimetype() == null) return false;
    return mediaInfo.getResourceMimetype().startsWith("audio/");
  }

  /***************************************************************************
   ** 再生処理のためのメソッド群
   **************************************************************************/

  private void scheduleAutoNext(int delayMillis) {
    // Makes auto-advance one-shot: repeated near-end events do nothing until isTrackSwitchPending
    // is cleared on STOPPED or on resume.
    if (isTrackSwitchPending) return;
    isTrackSwitchPending = true;
    // The earlier inherited timer is stopped before being replaced; timerActive lets the stop
    // button, seek touch and play/pause call stopTimer on this countdown.
    stopTimer();
    timerActive = true;
    timer = new Timer(false);
    timer.schedule(new TimerTask() {
      public void run() {
        // The task runs on the Timer's thread, so the playlist and history work is posted to the
        // activity's handler.
        getHandler().post(new Runnable() {
          public void run() {
            // The finishing track is recorded before playList.next() changes the current info.
            recordHistory(getCurrentInfo()); //再生履歴に登録
            if (playList == null) return;
            // Makes onChangeCurrentDidlObjectInfo send play for the new track.
            isResumePending = true;
            playList.next();
          }
        });
      }
    }, delayMillis);
  }

  /**
   * Picks the play/pause icon from transportState, using the disabled variants while a command is
   * awaited. It also records wasPlayingBeforeStop: true on PLAYING, false on PAUSED_PLAYBACK and
   * unchanged otherwise, so a later STOPPED can tell whether playback ended on its own.
   */
  private void updatePlayButtonIcon() {
    if (transportState == null) {
      playPauseButton.setBackgroundResource(R.drawable.ic_play);
    } else if (transportState.equals("PLAYING")) {
      setPlaybackUi(true);
      if (isPlaybackPaused || !enabled) {
        playPauseButton.setBackgroundResource(R.drawable.ic_pause_disabled);
      } else {
        playPauseButton.setBackgroundResource(R.drawable.ic_pause);
      }
      wasPlayingBeforeStop = true;
    } else if (transportState.equals("PAUSED_PLAYBACK")) {
      setPlaybackUi(true);
      wasPlayingBeforeStop = false;
      if (isPlaybackPaused) {
        playPauseButton.setBackgroundResource(R.drawable.ic_play_disabled);
      } else {
        playPauseButton.setBackgroundResource(R.drawable.ic_play);
      }
    } else {
      // Other states such as STOPPED or NO_MEDIA_PRESENT show the play icon and leave
      // wasPlayingBeforeStop untouched.
      if (isPlaybackPaused) {
        playPauseButton.setBackgroundResource(R.drawable.ic_play_disabled);
      } else {
        playPauseButton.setBackgroundResource(R.drawable.ic_play);
      }
    }
  }

  /**
   * playCount holds the track length in milliseconds and a negative value skips the update; 185000
   * sets the bar maximum to 185000 and gives the formatter 185 seconds.
   */
  private void updateDurationDisplay() {
    if (playCount < 0) return;
    seekBar2.setMax(playCount);
    String duration = TimeUtil.convertSecToHhmmss(playCount / 1000);
    durationText.setText(duration);
  }

  /**
   * Skipped while the user drags so polled positions do not overwrite the drag. STOPPED disables
   * seeking, PLAYING enables it, other states keep the current setting, and waiting mode disables
   * it in every case.
   */
  private void updatePositionDisplay() {
    if (transportState == null) return;
    if (isUserSeeking) return;

    seekBar2.setProgress(seekToMSec);
    String reltime = TimeUtil.convertSecToHhmmss(seekToMSec / 1000);
    elapsedTimeText.setText(reltime);

    if (transportState.equals("STOPPED")) {
      seekBar2.setEnabled(false);
    } else if (transportState.equals("PLAYING")) {
      seekBar2.setEnabled(true);
    }
    if (isPlaybackPaused) seekBar2.setEnabled(false);
  }

  /**
   * Runs once the service is bound: builds the playlist and views, creates the animator that
   * setPlaybackUi starts and stops, resets the state flags, then binds the control point to the
   * current DIDL entry.
   */
  @Override
  protected void onWithServiceConnected() {
    super.onWithServiceConnected();
    // The two UDNs feed the device check in setPlaybackUi.
    currentDeviceUdn = getCurrentInfo().getUdn();
    dmrUdn = DmpHelper.getDmr();

    // 再生待ち行列、モード関連を初期化
    Bundle extras = getIntent().getExtras();
    initPlayList( extras );

    // トランスポートUIを初期化
    initContentView();

    isTrackChanging = false;

    // アニメータ初期化
    animator = DmpHelper2.createDefaultProvider();
    animator.setActivity(this);

    // 各種フラグ初期化
    transportState = null;
    wasPlayingBeforeStop = false;

    // DMR を設定して再生リスナを設定する
    if (!dmrController.initialize(this,
        this,
        this,
        getCurrentInfo().getDidlXml(),
        getCurrentInfo().getIndexInXml()
        )) {
      // A failed initialize shows the error dialog, but the intent extras are still read below.
      showErrorDialog();
    }

    // 自動再生
    initialSeekMsec = getIntent().getIntExtra("seekToMSec", 0);
    // The extras "seekToMSec" and "autoPlay" default to 0 and true when absent.
    isAutoPlayPending = getIntent().getBooleanExtra("autoPlay", true);

    // 再生履歴への追加有無を設定 
    recordPlaybackHistory = extras.getBoolean("recordingPlaybackHistory");
  }

  /**
   * After the base handling, once the layout exists (firstButton set), turns off the
   * invalid-action toast and resets the playlist; always reports handled.
   */
  @Override
  public boolean isInvalidActionReported(ErrorType error) {
    super.isInvalidActionReported(error);
    // 画面が表示中の場合は処理完了
    if (firstButton != null) {
      invalidActionToastEnabled = false;
      onPlayListReset();
    }
    return true;
  }

  /**
   * When retryOnInvalidAction is set, the retry is dropped, the mute button is redrawn if it
   * exists, and autoPlayed is cleared so the mute button accepts clicks again.
   */
  @Override
  public boolean isInvalidAction(ErrorType error) {
    super.isInvalidAction(error);
    if (retryOnInvalidAction) {
      if (toggleButton != null) {
        retryOnInvalidAction = false;
        updateToggleButton(seekDisabled);
      }
      autoPlayed = false;
    }
    return true;
  }

  /**
   * Only when the base agrees: stops retrying, redraws the mute button and shows the
   * mute-not-available toast.
   */
  @Override
  public boolean shouldRetryInvalidAction(ErrorType error) {
    if (!super.shouldRetryInvalidAction(error)) return false;
    retryOnInvalidAction = false;
    updateToggleButton(seekDisabled);
    Toast.makeText(this, R.string.mute_not_available, Toast.LENGTH_SHORT).show();
    return true;
  }

  /**
   * The base handler gets the first chance; only errors it does not take show the dialog and
   * return false.
   */
  @Override
  public boolean onErrorOccurred(ErrorType error) {
    if (super.onErrorOccurred(error)) return true;
    showErrorDialog();
    return false;
  }


  /**
   * 再生状態の変化を通知する。
   * @param state 再生状態
   */
  @Override
  public boolean onTransportStateChanged(final String state) {
    // When the base rejects the state, nothing here runs. On PLAYING, the start position is
    // applied once and timerActive is cleared.
    if (!super.onTransportStateChanged(state)) return false;
    if (state.equals("PLAYING")) {
      // 自動再生 1度だけ
      if (isAutoPlayPending) {
        if (initialSeekMsec > 0) { // 指定された位置にシークする
          setVolume(initialSeekMsec);
        }
        initialSeekMsec = 0;
        isAutoPlayPending = false;     
      }
      // 再生開始時点で、タイマ再生中フラグを解除
      timerActive = false;
    }
    // The posted work reads the transportState field rather than the state parameter.
    getHandler().post( new Runnable() {
      public void run() {
        if (transportState.equals("STOPPED")) {
          // On STOPPED, the position display returns to zero, and controls leave waiting mode if
          // the renderer is not playing.
          seekToMSec = 0;
          updatePositionDisplay();
          if (!dmrController.isPlaying()) {
            setPlaybackUi(true);
          }

          // トラック切替操作中でなく、直前の状態が PLAYING の場合のみ
          // 次のトラックへ移行
          if (!isTrackSwitchPending && wasPlayingBeforeStop) {
            wasPlayingBeforeStop = false;
            scheduleAutoNext(0);
          }
          // Clearing here re-arms auto-advance; after Next, the pending flag swallows the STOPPED
          // that setMedia causes, then resets.
          isTrackSwitchPending = false;
        }
        // The icon is recomputed for every state, after the STOPPED handling has read
        // wasPlayingBeforeStop.
        updatePlayButtonIcon();
      }});
    return true;
  }

  /**
   * Only a failed PAUSE is handled: controls are released, but enabled becomes false, so
   * togglePlayPause ignores taps afterwards, and isResumePending stays true.
   */
  @Override
  public void onActionFailed(String action) {
    if (action != null &&
        action.equals("PAUSE")) {
      getHandler().post(new Runnable() {
        public void run() {

          // 一時停止のUI表示及びフラグ変更
          setPlaybackUi(true);
          playPauseButton.setBackgroundResource(R.drawable.ic_pause_disabled);
          enabled = false;
          isResumePending = true;
        }
      });
    }
  }

  /**
   * isUserSeeking is cleared only when no finger is on the position bar, so display updates resume
   * after the seek.
   */
  @Override
  public void onPlaybackFinished() {
    if (!isTrackingTouch) {
      isUserSeeking = false;
    }
  }

  // 音量パネル表示中はキー操作のたびにパネルを消去するタイマーを更新
  @Override
  @SuppressLint("RestrictedApi")
  public boolean dispatchKeyEvent(KeyEvent event) {
    // A null timer means the panel is not on an auto-hide countdown, so keys do not restart one.
    if (volumeBarTimer != null) {
      startVolumeBarTimer();
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void onEventReceived(int relTime, String relTimeStr, String duration, String eventContent, String objectId) {
    positionTimeString = relTimeStr;

    // 再生位置をミリ秒に変換する。
    seekToMSec = TimeUtil.getDurationMsec(relTimeStr);

    // duration が取得できる場合は、その値をセットし、
    // 再生時間を更新。
    if (duration != null) {
      // The duration is only updated when the event carries one; the view update is posted like
      // the other updates here.
      playCount = TimeUtil.getDurationMsec(duration);
      getHandler().post( new Runnable() {
        public void run() {
          updateDurationDisplay();
        }});
    }

    if (dmrController.isPlaying()) {
      // Example: playCount 200000 and seekToMSec 198000 leave 2000 < 3000, so the next track is
      // scheduled 3000 ms later and wasPlayingBeforeStop is cleared to stop the STOPPED path from
      // advancing again. Tracks shorter than 3000 ms never take this path.
      if (playCount >= NEAR_END_THRESHOLD_MSEC &&
          playCount - seekToMSec < NEAR_END_THRESHOLD_MSEC &&
          !timerActive) {
        wasPlayingBeforeStop = false;
        scheduleAutoNext(NEAR_END_THRESHOLD_MSEC);
      }
    }

    getHandler().post( new Runnable() {
      public void run() {
        updatePositionDisplay();
      }});

    // トラック切替中でないのに再生対象が変わった場合は画面を閉じる
    if (isTrackChanging) {
      // During this screen's own switch, the first null or different objectId is adopted and ends
      // switch mode; the same id keeps waiting.
      if (objectId == null || !objectId.equals(currentObjectId)) {
        isTrackChanging = false;
        currentObjectId = objectId;
      }
    } else {
      if (currentObjectId == null) {
        currentObjectId = objectId;
      } else if (!currentObjectId.equals(objectId)) {
        // Outside a switch, any differing objectId, null included, shows a toast and closes the
        // screen.
        getHandler().post( new Runnable() {
          public void run() {
            Toast.makeText(DmcMusicControllerActivity.this, R.string.playing_media_changed, Toast.LENGTH_SHORT).show();
            finish();
          }});
      }
    } 
  }

  /**
   * UI パーツを接続する。
   */
  @Override
  protected void initContentView() {
    // Called on service connection and again on every resume, so views and listeners are rebuilt
    // each time; the layout is set first so the findViewById calls below find its views.
    setContentView(R.layout.dmc_music_controller);
    super.initContentView();

    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setCustomView(R.layout.action_bar_controller);
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayUseLogoEnabled(false);
      
    }

    TextView deviceName = (TextView)findViewById(R.id.device_name);
    deviceName.setText(friendlyName);

    Button bottomChannelListButton = (Button)findViewById(R.id.back_button);
    bottomChannelListButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        //一覧に戻る処理
        finish();
      }
    });
    // The back button takes initial focus.
    bottomChannelListButton.requestFocus();

    // SKIP P
    previousButton = (Button)findViewById(R.id.previous_button);
    previousButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        playPrevious();
      }
    }); 

    // PLAY/PAUSE
    playPauseButton = (Button)findViewById(R.id.play_pause_button);
    playPauseButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        togglePlayPause();
      }
    });

    // SKIP N
    nextButton = (Button)findViewById(R.id.next_button);
    nextButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        playNext();
      }
    });

    // ミュート切替 Button
    toggleButton = (Button)findViewById(R.id.mute_button);
    toggleButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // autoPlayed blocks further mute clicks while one is in flight until it is cleared, as
        // isInvalidAction does.
        if (autoPlayed) return;
        autoPlayed = true;
        // seekDisabled is treated as the current mute state: the request asks for its opposite,
        // then the volume is re-requested.
        dmrController.setMute(!seekDisabled);
        dmrController.requestVolume();
      }
    });

    // STOP
    stopButton = (Button)findViewById(R.id.stop_button);
    stopButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Stop cancels any pending auto-advance, enters waiting mode if something was playing or
        // paused, and clears wasPlayingBeforeStop so the resulting STOPPED does not advance.
        if (timerActive) stopTimer();
        if (!dmrController.isPlaying()) {
          if (transportState != null && transportState.equals("PAUSED_PLAYBACK")) {
            setPlaybackUi(false);
          }
        } else {
          setPlaybackUi(false);
        }
        wasPlayingBeforeStop = false;
        isPlayRequested = false;
        dmrController.stop();
      }
    });

    // 音量パネル表示切替ボタン
    firstButton = (Button)findViewById(R.id.volume_button);
    firstButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Opening the panel swaps the layouts and starts the 2000 ms auto-hide; closing it cancels
        // the timer.
        if(!isVolumePanelVisible) {
          firstButton.setBackgroundResource(R.drawable.ic_volume_selected);
          controlsLayout.setVisibility(View.GONE);
          volumeLayout.setVisibility(View.VISIBLE);
          isVolumePanelVisible = true;
          startVolumeBarTimer();
        } else {
          firstButton.setBackgroundResource(R.drawable.ic_volume);
          volumeLayout.setVisibility(View.GONE);
          controlsLayout.setVisibility(View.VISIBLE);
          isVolumePanelVisible = false;
          cancelVolumeBarTimer();
        }
      }
    });

    // 再生位置表示 SeekBar
    seekBar2 = (SeekBar)findViewById(R.id.position_seek_bar);
    // 値の変更通知設定
    seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // During a drag, only the text and pendingSeekPosition follow the finger; nothing is sent
        // until release.
        if (fromUser) { // ユーザー操作による変更のみ処理
          pendingSeekPosition = progress;
          String reltime = TimeUtil.convertSecToHhmmss(progress / 1000);
          elapsedTimeText.setText(reltime);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // -1 means no movement, so a tap without a drag sends nothing; polling and any
        // auto-advance countdown stop for the drag.
        pendingSeekPosition = -1;
        isUserSeeking = true;
        isTrackingTouch = true;
        cancelSeekBarTimer();
        if (timerActive) {
          stopTimer();
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // On release, a moved position is passed to setVolume and 200 ms polling restarts;
        // isUserSeeking stays true until onPlaybackFinished.
        if (pendingSeekPosition >= 0) {
          setVolume(pendingSeekPosition);
        }
        startSeekBarTimer();
        isTrackingTouch = false;
      }
    });

    // 音量調整 SeekBar
    seekBar = (SeekBar)findViewById(R.id.volume_seek_bar);
    // The volume range is 0 to 100.
    seekBar.setMax(100);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromUser) {
        if (fromUser) {
          // Changing the volume while muted unmutes first.
          if (seekDisabled) {
            dmrController.setMute(false);
          }
          dmrController.changeVolume(progress);
        }
      }

      // The drag pauses panel auto-hide and the progress timer; touching the bar while muted
      // unmutes and resends the current level.
      public void onStartTrackingTouch(SeekBar bar) {
        cancelVolumeBarTimer();
        stopProgressTimer();
        if (seekDisabled) {
          dmrController.setMute(false);
          dmrController.changeVolume(bar.getProgress());
        }
      }

      public void onStopTrackingTouch(SeekBar bar) {
        startVolumeBarTimer();
        startProgressTimer();
      }
    });

    Button topChannelListButton = (Button)findViewById(R.id.top_channel_list_button);
    topChannelListButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startRelayActivity(false, getCurrentInfo());
      }
    });

    Button backwardButton = (Button)findViewById(R.id.backward_button);
    backwardButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startRelayActivity(true, getCurrentInfo());
      }
    });

    controlsLayout = (LinearLayout)findViewById(R.id.controls_layout);
    volumeLayout = (LinearLayout)findViewById(R.id.volume_layout);
    titleText = (TextView)findViewById(R.id.title_text);
    artistText = (TextView)findViewById(R.id.artist_text);
    albumText = (TextView)findViewById(R.id.album_text);
    elapsedTimeText = (TextView)findViewById(R.id.elapsed_time_text);
    durationText = (TextView)findViewById(R.id.duration_text);
    // The volume panel starts hidden, and the default art shows until refreshNowPlayingUi loads
    // the thumbnail.
    volumeLayout.setVisibility(View.GONE);
    albumArtView = (ImageView)findViewById(R.id.album_art_image);
    Bitmap albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.default_album_art);
    albumArtView.setImageBitmap(albumArt);
    albumArtView.invalidate();

    refreshNowPlayingUi();
  }

  /**
   * Marks a switch as pending so the STOPPED caused by the track change does not auto-advance too,
   * and cancels any countdown already running.
   */
  private void playNext() {
    if (playList == null) return;
    if (timerActive) {
      stopTimer();
    }
    isTrackSwitchPending = true;
    playList.next();
  }

  /**
   * Ignored when the state is null or NO_MEDIA_PRESENT, or after a failed PAUSE cleared enabled.
   * PLAYING pauses; any other state plays, first scheduling auto-advance when near the end, as
   * onEventReceived does.
   */
  private void togglePlayPause() {
    if (transportState != null && 
        !transportState.equals("NO_MEDIA_PRESENT")) {
      if (!enabled) return;
      setPlaybackUi(false);
      if (transportState.equals("PLAYING")) {
        if (timerActive) stopTimer();
        dmrController.pause();
        isResumePending = false;
        isPlayRequested = false;
      } else {
        if (playCount >= NEAR_END_THRESHOLD_MSEC &&
            playCount - seekToMSec < NEAR_END_THRESHOLD_MSEC &&
            !timerActive) {
          wasPlayingBeforeStop = false;
          scheduleAutoNext(NEAR_END_THRESHOLD_MSEC);
        }
        dmrController.play();
        isResumePending = true;
        isPlayRequested = true;
      }
    }
  }

  /**
   * Example: at seekToMSec 4500, above 3000, setVolume(0) is called; at 2000 with index 2, the
   * playlist goes back one entry; at index 0, setVolume(0) is called again.
   */
  private void playPrevious() {
    if (playList == null) return;
    if (timerActive) stopTimer();
    if (seekToMSec > NEAR_END_THRESHOLD_MSEC) {
      setVolume(0);
    } else if (playList.getCurrentIndex() > 0) {
      isTrackSwitchPending = true;
      playList.previous();
    } else {
      setVolume(0);
    }
  }

  /**
   * false enters waiting mode: starts the animator and disables the controls with their disabled
   * icons. true leaves it. Only the false branch posts the device fallback, so the true calls
   * inside it do not repeat.
   */
  private void setPlaybackUi(boolean playing) {
    if (playing) {
      isPlaybackPaused = false;
      animator.stop();
      nextButton.setBackgroundResource(R.drawable.ic_next);
      previousButton.setBackgroundResource(R.drawable.ic_previous);
    } else {
      isPlaybackPaused = true;
      animator.start();
      nextButton.setBackgroundResource(R.drawable.ic_next_disabled);
      previousButton.setBackgroundResource(R.drawable.ic_previous_disabled);
      if (dmrController.isPlaying()) {
        playPauseButton.setBackgroundResource(R.drawable.ic_pause_disabled);
      } else {
        playPauseButton.setBackgroundResource(R.drawable.ic_play_disabled);
      }
      // 対象の機器では、再生要求から1000ミリ秒後に再生状態になったとみなす
      if (dmrController.isSameDevice(currentDeviceUdn, dmrUdn)) {
        // After 1000 ms, a pending play request forces transportState to PLAYING with the
        // alternate pause icon; otherwise the icon is recomputed from the real state.
        getHandler().postDelayed(new Runnable(){
          public void run(){
            if (isPlayRequested) {
              transportState = "PLAYING";
              playPauseButton.setBackgroundResource(R.drawable.ic_pause_alt);
              setPlaybackUi(true);
            } else {
              setPlaybackUi(true);
              updatePlayButtonIcon();
            }
          }}, 1000);
     }
   }
    // The controls' enabled state follows the argument in both modes.
    playPauseButton.setEnabled(playing);
    nextButton.setEnabled(playing);
    previousButton.setEnabled(playing);
    seekBar2.setEnabled(playing);
  }

  /**
   * Fills the metadata, reuses the cached art or loads the thumbnail asynchronously, with the
   * effector storing the bitmap for later rebuilds; a thumbnail URL that fails to parse keeps the
   * default art.
   */
  private void refreshNowPlayingUi() {
    titleText.setText (AribExternalCharConverter.getConverted(getCurrentInfo().getTitle()));
    artistText.setText(getCurrentInfo().getArtist());
    albumText.setText (getCurrentInfo().getAlbum());

    if (albumArtBitmap != null) {
      albumArtView.setImageBitmap(albumArtBitmap);
      albumArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      albumArtView.invalidate();
    } else {
      try {
        URL urlAlbumArt = new URL(getCurrentInfo().getThumbnailUrl());
        LoadImageAsyncTask loadImageAsyncTask = new LoadImageAsyncTask(urlAlbumArt, albumArtView);
        loadImageAsyncTask.setBitmapEffectorInterface(new LoadImageAsyncTask.BitmapEffector() {
          @Override
          public Bitmap effect(Bitmap bitmap) {
            albumArtBitmap = bitmap;
            return albumArtBitmap;
          }});
        loadImageAsyncTask.execute();
      } catch (MalformedURLException e) {
        Bitmap albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.default_album_art);
        albumArtView.setImageBitmap(albumArt);
        albumArtView.invalidate();
      }
    }

    // The duration comes from metadata here and is overwritten by events that carry one.
    playCount = TimeUtil.getDurationMsec(getCurrentInfo().getDuration());
    seekBar2.setMax(playCount);
    durationText.setText(TimeUtil.convertSecToHhmmss(playCount / 1000));

    updatePlayButtonIcon();
    // Volume and transport info are requested so the screen catches up with the renderer's current
    // state.
    dmrController.requestVolume();
    dmrController.requestTransportInfo();
  }

  /**
   * A single 2000 ms hide task that replaces any earlier one; key events and volume drags restart
   * it.
   */
  private void startVolumeBarTimer() {
    cancelVolumeBarTimer();
    volumeBarTimer = new Timer(false);
    volumeBarTimer.schedule(new TimerTask() {
      public void run() {
        getHandler().post(new Runnable() {
          public void run() {
            isVolumePanelVisible = false;
            firstButton.setBackgroundResource(R.drawable.ic_volume);
            volumeLayout.setVisibility(View.GONE);
            controlsLayout.setVisibility(View.VISIBLE);
          }
        });
      }
    }, 2000);
  }

  private void cancelVolumeBarTimer() {
    if (volumeBarTimer != null) {
      volumeBarTimer.cancel();
      volumeBarTimer = null;
    }
  }

  /**
   * 再生位置を定期的に取得するタイマを開始する。
   */
  private void startSeekBarTimer() {
    // Runs immediately, then every 200 ms, requesting position info only while the control point
    // reports a connection.
    cancelSeekBarTimer();
    seekBarTimer = new Timer(false);
    seekBarTimer.schedule(new TimerTask() {
      public void run() {
        getHandler().post(new Runnable() {
          public void run() {
            if (!dmrController.isConnected()) return;
            dmrController.requestPositionInfo();
          }
        });
      }
    }, 0, 200);
  }

  /**
   * Safe to call repeatedly: a null timer is skipped and the field is nulled after cancel.
   */
  private void cancelSeekBarTimer() {
    if (seekBarTimer != null) {
      seekBarTimer.cancel();
      seekBarTimer = null;
    }
  }

  /**
   * The mediaInfo argument is unused; the playlist's current object is read. isTrackChanging is
   * set before stop and setMedia so the new objectId is not treated as an outside change.
   */
  @Override
  public void onChangeCurrentDidlObjectInfo(MediaInfo mediaInfo) throws RemoteException {
    // 再生中のオブジェクトが変更されたことを通知する。
    if (playList == null) return;
    setCurrentInfo(playList.getCurrentObject());
    if (getCurrentInfo() == null) return;
    getHandler().post(new Runnable() {
      public void run() {
        isTrackChanging = true;
        dmrController.stop();
        dmrController.setMedia(getCurrentInfo().getDidlXml(), getCurrentInfo().getIndexInXml());

        if (isResumePending) {
          setPlaybackUi(false);
          isPlayRequested = true;
          // Play is sent only when isResumePending is set; the art cache is cleared so the new
          // track's thumbnail loads.
          dmrController.play();
        }
        albumArtBitmap = null;
        refreshNowPlayingUi();
      }});
  }

  /**
   * Skipped when history recording is off or there is no object; the extra defaults to false when
   * absent.
   */
  private void recordHistory(DidlObjectInfo objectInfo) {
    // 再生履歴の記録が無効な場合は追加しない
    if (!recordPlaybackHistory) return;
    if (objectInfo == null) return;

    PlaybackHistory.addMusicPlaybackHistory(
      this.getContentResolver(),
      objectInfo.getUdn(),
      objectInfo.getObjectId(),
      objectInfo.getTitle(), 
      objectInfo.getAlbum(),
      objectInfo.getArtist(),
      objectInfo.getGenre(), 
      objectInfo.getDuration());
  }

  /**************************************************************************
   ** ライフサイクルメソッド
   **************************************************************************/

  @Override
  protected void onResumeWithServiceConnected() {
    // Polling restarts here after onPause cancelled it. isAutoPlayPending clears only on the first
    // PLAYING, so until then each resume sends play again.
    initContentView();

    startSeekBarTimer();
    startProgressTimer();

    isTrackSwitchPending = false;
    if (isAutoPlayPending) {
      setPlaybackUi(false);
      dmrController.play();
      isResumePending = true;
      isPlayRequested = true;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // A waiting state survives the rotation by restarting the animator and waiting mode;
      // otherwise a non-playing renderer has its position redrawn.
      if (isPlaybackPaused) {
        animator.start();
        setPlaybackUi(false);
      }
      else if (!dmrController.isPlaying()) {
        updatePositionDisplay();
      }
  }

  @Override 
  public void onContentChanged() {
      super.onContentChanged();
      // The inset handling is reattached each time the content view is set.
      applySystemBarsInsets();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Timers are cancelled here so nothing polls while the screen is hidden.
    cancelSeekBarTimer();
    stopProgressTimer();
    cancelVolumeBarTimer();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Timers stop before the view references are dropped.
    cancelSeekBarTimer();
    stopProgressTimer();
    cancelVolumeBarTimer();

    previousButton = null;
    playPauseButton = null;
    nextButton = null;
    toggleButton = null;
    stopButton = null;
    firstButton = null;
    seekBar2 = null;
    seekBar = null;
    controlsLayout = null;
    volumeLayout = null;
    titleText = null;
    artistText = null;
    albumText = null;
    elapsedTimeText = null;
    durationText = null;
    albumArtView = null;
  }

  private void applySystemBarsInsets() {
    // Only on Android 15 and later, pads the content root by the system bar insets and returns the
    // insets unconsumed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
    View contentRoot = findViewById(android.R.id.content);
    if (contentRoot == null) return;
    contentRoot.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @NonNull @Override
      public WindowInsets onApplyWindowInsets(@NonNull View v,
                                              @NonNull WindowInsets insets) {
        Insets inset = insets.getInsets(WindowInsets.Type.systemBars());
        v.setPadding(inset.left, inset.top, inset.right, inset.bottom);
        return insets;
      }});
  }

}
