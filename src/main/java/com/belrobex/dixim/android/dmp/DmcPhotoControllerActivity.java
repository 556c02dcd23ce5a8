/*
 * Drives a photo playlist on a remote renderer. Each playlist change clears the cached bitmap and
 * redraws title, album, date and image, then stops the renderer, sends the new item's DIDL with
 * setMedia and records history. A local Timer advances the playlist every 20 seconds for the
 * slideshow, and the slideshowRunning and slideshowPaused flags decide the play/pause icon.
 * Renderer events are watched for a change of source key, which closes the screen unless a change
 * started here is still awaited. Setup runs in onWithServiceConnected, which must build the
 * playlist before the layout because refreshContent reads the current object.
 */
package com.belrobex.dixim.android.dmp;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.belrobex.dixim.android.util.AribExternalCharConverter;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.ErrorType;
import com.belrobex.dixim.android.util.LoadImageAsyncTask;
import com.belrobex.dixim.android.util.MediaInfo;
import com.belrobex.dixim.android.util.MediaPlayList;
import com.belrobex.dixim.android.util.PlaybackHistory;
import com.belrobex.dixim.android.util.TimeUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 写真プレイリスト再生画面を実装します.
 */
public class DmcPhotoControllerActivity extends DmcControllerActivity
{
  /** 現在の写真イメージ. */
  private Bitmap currentBitmap = null;

  /** リモートイメージView. */
  private ImageView photoView;

  /** スライドショータイマ. */
  private Timer slideshowTimer = null;

  /** スライドショー実行中状態. */
  private boolean slideshowRunning = false;

  /** スライドショー一時停止状態. */
  private boolean slideshowPaused = false;

  /** 一定間隔(ms) */
  static private final int SLIDE_INTERVAL_MS = 20000; // 20秒

  /** 再生履歴を記録するか. */
  private boolean recordingPlaybackHistory = true;

  /** 再生対象の変更後、ソースキーの更新を待っているか. */
  private boolean awaitingObjectChange = false;

  /**
   * Source key last accepted from a renderer event; it is null until the first event, whose key is
   * adopted without comparison.
   */
  private String currentSourceKey = null;

  /** 次の写真を開始します. */
  private void skipToNext()
  {
    // Moving through the playlist by hand ends the slideshow and cancels its timer; the icon
    // redraw is posted to the handler rather than run inline.
    playList.next();
    if (slideshowRunning)
    {
      slideshowRunning = false;
      slideshowPaused = false;
      stopSlideshow();
      getHandler().post(new Runnable()
      {
        public void run()
        {
          updatePlayPauseButton();
        }
      });
    }
  }

  /** 再生⇔一時停止をトグルします. */
  private void togglePlayPause()
  {
    // With no transport state yet, or when the renderer reports NO_MEDIA_PRESENT, the toggle does
    // nothing.
    if (transportState == null || transportState.equals("NO_MEDIA_PRESENT"))
      return;
    // Three states: stopped starts a timer, running unpaused pauses by cancelling it, and paused
    // resumes with a fresh timer, so the next advance again waits a full 20000 ms.
    if (slideshowRunning)
    {
      if (slideshowPaused)
      {
        slideshowPaused = false;
        startSlideshow();
      } else
      {
        slideshowPaused = true;
        stopSlideshow();
      }
    } else
    {
      slideshowRunning = true;
      slideshowPaused = false;
      startSlideshow();
    }
    updatePlayPauseButton();
  }

  /** 前の写真を開始します. */
  private void skipToPrevious()
  {
    playList.previous();
    if (slideshowRunning)
    {
      slideshowRunning = false;
      slideshowPaused = false;
      stopSlideshow();
      getHandler().post(new Runnable()
      {
        public void run()
        {
          updatePlayPauseButton();
        }
      });
    }
  }

  /** 次・前ボタンを有効/無効にします. */
  private void setNavigationEnabled(boolean isEnabled)
  {
    nextButton.setEnabled(isEnabled);
    previousButton.setEnabled(isEnabled);
  }

  private Button playPauseButton;
  private Button nextButton;
  private Button previousButton;

  /** デフォルト画像を表示します. */
  private void showDefaultImage()
  {
    // The default drawable is stored in currentBitmap, so a later refreshContent for the same item
    // reuses it with CENTER_CROP instead of loading the thumbnail again.
    currentBitmap = BitmapFactory.decodeResource(getResources(), AppResources.drawable.default_photo);
    photoView.setVisibility(View.VISIBLE);
    photoView.setImageBitmap(currentBitmap);
    photoView.invalidate();
  }

  /** オブジェクト情報表示を更新します. */
  private void refreshContent()
  {
    TextView titleView = (TextView) findViewById(AppResources.id.photo_title);
    TextView albumView = (TextView) findViewById(AppResources.id.photo_album);
    TextView dateView = (TextView) findViewById(AppResources.id.photo_date);
    // photoView is assigned only here, so showDefaultImage and the loader callback depend on
    // refreshContent having run at least once.
    photoView = (ImageView) findViewById(AppResources.id.photo_image);

    DidlObjectInfo curObj = playList.getCurrentObject();
    // With no current object all three texts are cleared and the default image is shown.
    if (curObj == null)
    {
      titleView.setText("");
      albumView.setText("");
      dateView.setText("");

      showDefaultImage();
      updatePlayPauseButton();
      return;
    }

    titleView.setText(AribExternalCharConverter.getConverted(curObj.getTitle()));
    albumView.setText(curObj.getAlbum());
    dateView.setText((curObj.getDate() != null) ? TimeUtil.formatDcDateTime(curObj.getDate()) : "");


    // Image source order: the cached bitmap first, then the default image when there is no
    // thumbnail URL, otherwise an asynchronous thumbnail load; a malformed URL also falls back to
    // the default.
    if (currentBitmap != null)
    {
      photoView.setVisibility(View.VISIBLE);
      photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      photoView.setImageBitmap(currentBitmap);
      photoView.invalidate();
    } else if (curObj.getThumbnailUrl() == null)
    {
      showDefaultImage();
    } else
    {
      try
      {
        // The view stays hidden while the image loads; the effector makes it visible again and
        // caches the loaded bitmap in currentBitmap, so later refreshes skip the download.
        photoView.setVisibility(View.INVISIBLE);
        URL url = new URL(curObj.getThumbnailUrl());
        LoadImageAsyncTask task = new LoadImageAsyncTask(url, photoView);
        task.setBitmapEffectorInterface(new LoadImageAsyncTask.BitmapEffector()
        {
          @Override
          public Bitmap effect(Bitmap bitmap)
          {
            photoView.setVisibility(View.VISIBLE);
            currentBitmap = bitmap;
            return currentBitmap;
          }
        });
        task.execute();
      } catch (MalformedURLException e)
      {
        showDefaultImage();
      }
    }

    updatePlayPauseButton();
  }

  /** スライドショーを開始します. */
  private void startSlideshow()
  {
    // Any earlier timer is cancelled first, so at most one is scheduled. The first advance comes
    // after 20000 ms and then every 20000 ms. The TimerTask runs on the timer thread, so
    // playList.next() is posted to the handler.
    stopSlideshow();
    slideshowTimer = new Timer(false);
    slideshowTimer.schedule(new TimerTask()
    {
      @Override
      public void run()
      {
        getHandler().post(new Runnable()
        {
          public void run()
          {
            playList.next();
          }
        });
      }
    }, SLIDE_INTERVAL_MS, SLIDE_INTERVAL_MS);
  }

  /** スライドショーを停止します. */
  private void stopSlideshow()
  {
    if (slideshowTimer != null)
    {
      // Nulling the field makes repeated calls harmless, which startSlideshow, skipToNext and
      // onDestroy rely on.
      slideshowTimer.cancel();
      slideshowTimer = null;
    }
  }

  /** 再生履歴を記録します. */
  private void recordHistory(DidlObjectInfo info)
  {
    // The flag is true until onWithServiceConnected replaces it with the intent's
    // recordingPlaybackHistory extra.
    if (recordingPlaybackHistory)
    {
      PlaybackHistory.addPhotoPlaybackHistory(getContentResolver(), info.getUdn(), info.getObjectId(), info.getTitle(), info.getDate(),
          info.getAlbum());
    }
  }

  /**
   * Play / Pause ボタンの表示状態を更新します。
   */
  private void updatePlayPauseButton()
  {
    // The pause icon shows only while the slideshow is running and not paused; stopped and paused
    // both show play.
    if (slideshowRunning)
    {
      if (slideshowPaused)
      {
        playPauseButton.setBackgroundResource(AppResources.drawable.button_play);
      } else
      {
        playPauseButton.setBackgroundResource(AppResources.drawable.button_pause);
      }
    } else
    {
      playPauseButton.setBackgroundResource(AppResources.drawable.button_play);
    }
  }

  /**
   * エラー復帰後処理を実装します.
   */
  @Override
  public boolean onErrorOccurred(ErrorType errorType)
  {
    // Processing continues only when the parent accepts the error. Past that check the navigation
    // buttons are always re-enabled after 200 ms. With ErrorType.NONE the renderer is told to
    // play; any other type shows an error dialog and returns false.
    if (!super.onErrorOccurred(errorType))
      return false;

    getHandler().postDelayed(new Runnable()
    {
      public void run()
      {
        setNavigationEnabled(true);
      }
    }, 200);

    if (errorType == ErrorType.NONE)
    {
      controlPoint.play();
      return true;
    }
    showErrorDialog();
    return false;
  }

  /** 再生状態の変化を処理します. */
  @Override
  public boolean onTransportStateChanged(String state)
  {
    if (!super.onTransportStateChanged(state))
      return false;

    // Reads the transportState field on the handler thread. NO_MEDIA_PRESENT disables play/pause
    // and every other state enables it; PLAYING with no bitmap loaded yet also shows the default
    // image.
    getHandler().post(new Runnable()
    {
      public void run()
      {
        if (transportState.equals("NO_MEDIA_PRESENT"))
        {
          playPauseButton.setEnabled(false);
        } else
        {
          if (transportState.equals("PLAYING"))
          {
            if (currentBitmap == null)
            {
              showDefaultImage();
            }
          }
          playPauseButton.setEnabled(true);
        }
      }
    });
    return true;
  }

  /** DMRイベント受信時の処理. */
  @Override
  public void onEventReceived(int id, String transportState, String currentTrackUri, String avTransportUri, String sourcekey)
  {
    // After this screen changes the item, events are dropped until one carries a null key or a key
    // different from the stored one; that key is stored and normal checking resumes. Example:
    // stored key A, so events with A are dropped, and an event with B stores B and ends the wait.
    if (awaitingObjectChange)
    {
      if (sourcekey == null || !sourcekey.equals(currentSourceKey))
      {
        awaitingObjectChange = false;
        currentSourceKey = sourcekey;
      }
      return;
    }
    // Outside that wait the first key is adopted. Any later key that differs, null included, shows
    // a toast and closes the screen.
    if (currentSourceKey == null)
    {
      currentSourceKey = sourcekey;
    } else if (!currentSourceKey.equals(sourcekey))
    {  // ソースキーが変わったら画面を閉じる。
      getHandler().post(new Runnable()
      {
        public void run()
        {
          Toast.makeText(DmcPhotoControllerActivity.this, AppResources.string.msg_renderer_changed, Toast.LENGTH_SHORT).show();
          finish();
        }
      });
    }
  }

  /**
   * Builds the layout, sets up the custom action bar when one exists, shows the renderer name,
   * wires every button and finally fills in the current item through refreshContent.
   */
  @Override
  protected void initContentView()
  {
    setContentView(AppResources.layout.photo_controller);
    ActionBar actionBar = getActionBar();
    if (actionBar != null)
    {
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setCustomView(AppResources.layout.controller_action_bar);
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayUseLogoEnabled(false);
    }

    View logo = findViewById(AppResources.id.renderer_name);
    TextView tv = (TextView) logo;
    tv.setText(friendlyName);

    Button closeBtn = (Button) findViewById(AppResources.id.close_button);
    closeBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        finish();
      }
    });
    closeBtn.requestFocus();

    previousButton = (Button) findViewById(AppResources.id.previous_button);
    previousButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        skipToPrevious();
      }
    });

    playPauseButton = (Button) findViewById(AppResources.id.play_pause_button);
    playPauseButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        togglePlayPause();
      }
    });

    nextButton = (Button) findViewById(AppResources.id.next_button);
    nextButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        skipToNext();
      }
    });

    // Stop ends only the local slideshow and sends nothing to the renderer; it does nothing when
    // no slideshow is running.
    Button stopBtn = (Button) findViewById(AppResources.id.stop_button);
    stopBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        if (!slideshowRunning)
          return;
        slideshowRunning = false;
        slideshowPaused = false;
        stopSlideshow();
        updatePlayPauseButton();
      }
    });

    Button contentBtn = (Button) findViewById(AppResources.id.content_button);
    contentBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // The content and assistant buttons both pass the current item to startRelayActivity and
        // differ only in the boolean flag.
        MediaInfo info = playList.getCurrentObject();
        startRelayActivity(false, info);
      }
    });

    Button assistantBtn = (Button) findViewById(AppResources.id.assistant_button);
    assistantBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        MediaInfo info = playList.getCurrentObject();
        startRelayActivity(true, info);
      }
    });

    refreshContent();
  }

  @Override
  public void onChangeCurrentDidlObjectInfo(final MediaInfo info) throws RemoteException
  {
    // Runs on the handler. awaitingObjectChange is set before the renderer is stopped and given
    // new media, so the events that follow are not taken as a renderer change. Within this file
    // only onErrorOccurred re-enables the navigation buttons.
    getHandler().post(new Runnable()
    {
      public void run()
      {
        awaitingObjectChange = true;
        currentBitmap = null;
        refreshContent();
        setNavigationEnabled(false);
        controlPoint.stop();
        controlPoint.setMedia(info.getDidlXml(), info.getIndexInXml());
        recordHistory(info);
      }
    });
  }

  @Override
  public void onCompletePlayList()
  {
    // At the end of the playlist the slideshow flags are reset and the timer is cancelled
    // directly; only the icon update is posted.
    slideshowRunning = false;
    slideshowPaused = false;
    stopSlideshow();
    getHandler().post(new Runnable()
    {
      public void run()
      {
        updatePlayPauseButton();
      }
    });
  }

  @Override
  public void onContentChanged()
  {
    super.onContentChanged();
    // onContentChanged follows each setContentView, so the insets listener is attached to the
    // newly set content.
    applySystemBarsInsets();
  }

  /**
   * Android 15 以降で、システムバーの領域分の余白をコンテンツに設定するリスナを登録します。
   */
  private void applySystemBarsInsets()
  {
    // Below API 35 nothing is registered. The listener pads the content view by the system bar
    // insets and returns the insets unchanged.
    if (Build.VERSION.SDK_INT < 35)
      return;
    final View root = findViewById(android.R.id.content);
    if (root == null)
      return;
    root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
    {
      @Override
      @NonNull
      public WindowInsets onApplyWindowInsets(@NonNull View v, @NonNull WindowInsets insets)
      {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
      }
    });
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // The slideshow timer was created as a non-daemon Timer, so it is cancelled here with the
    // screen.
    stopSlideshow();
  }

  @Override
  protected void onWithServiceConnected()
  {
    super.onWithServiceConnected();

    Bundle extras = this.getIntent().getExtras();

    // プレイリストを初期化する.
    initPlayList(extras);
    playList.setIsPlayableMedia(new MediaPlayList.MediaInfoValidator()
    {
      @Override
      public boolean isPlayableMedia(MediaInfo i)
      {
        // Only items with a resource URL and a MIME type starting with image/ count as playable.
        return i != null && i.getResourceUrl() != null && i.getResourceMimetype() != null && i.getResourceMimetype().startsWith("image/");
      }
    });

    playList.setPlayListListener(this);

    // レイアウトを現在のプレイリストに従って初期化する.
    initContentView();

    // Cleared after initContentView, so handling of the first events starts with no pending wait
    // and no transport state.
    awaitingObjectChange = false;
    transportState = null;

    DidlObjectInfo initialInfo = playList.getCurrentObject();
    // initialInfo is used without a null check, so the playlist must have a current object at this
    // point.
    if (!controlPoint.initialize(this, this, this, initialInfo.getDidlXml(), initialInfo.getIndexInXml()))
    {
      showErrorDialog();
    }

    // Read after initialize but before the first record, so the starting item follows the intent's
    // setting; getBoolean yields false when the extra is absent.
    recordingPlaybackHistory = extras.getBoolean("recordingPlaybackHistory");

    // 最初の再生を履歴に記録する.
    recordHistory(playList.getCurrentObject());
  }
}
