/*
 * Base for playlist screens whose playback advances over time. A 2-second Timer, started only when
 * invalidActionToastEnabled or retryOnInvalidAction is set, posts position and transport info
 * requests to the handler while the renderer has media. Seek state and position arriving through
 * the overridden setters redraw the toggle button and seek bar. Subclasses supply the layout,
 * since initContentView here is empty.
 */
package com.belrobex.dixim.android.dmp;

import android.widget.Button;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 時間の進行があるプレイリスト再生画面を実装します.
 */
public class DmcTimedControllerActivity extends DmcControllerActivity
{
  /** シークバー. */
  protected SeekBar seekBar;

  protected Button firstButton;

  /** 再生・一時停止ボタン. */
  protected Button toggleButton;

  /** 状態取得タイマ. */
  private Timer progressTimer = null;

  /** 状態を受け取り、ボタンとシークバーの表示を更新します. */
  @Override
  public void setSeekDisabled(boolean disabled)
  {
    super.setSeekDisabled(disabled);
    // Nothing is drawn until toggleButton exists. The first such call sets retryOnInvalidAction,
    // which enables the toggle button, and the seek bar is redrawn only while the progress timer
    // runs. autoPlayed is cleared on every call.
    if (toggleButton != null)
    {
      if (!retryOnInvalidAction)
      {
        retryOnInvalidAction = true;
      }
      updateToggleButton(seekDisabled);
      if (progressTimer != null)
      {
        updateSeekBar();
      }
    }
    autoPlayed = false;
  }

  /**
   * 再生の時間進行を可視化するview更新を行います.
   */
  @Override
  public void setSeekPosition(int duration)
  {
    // Ignored entirely unless the progress timer runs. The first call after firstButton exists
    // sets invalidActionToastEnabled and calls onPlayListReset once.
    if (progressTimer == null)
      return;
    super.setSeekPosition(duration);

    if (firstButton != null)
    {
      if (!invalidActionToastEnabled)
      {
        invalidActionToastEnabled = true;
        onPlayListReset();
      }
      updateSeekBar();
    }
  }

  /** プログレスタイマーを停止します. */
  protected void stopProgressTimer()
  {
    if (progressTimer != null)
    {
      progressTimer.cancel();
      progressTimer = null;
    }
  }

  /** プログレスタイマーを開始します. */
  protected void startProgressTimer()
  {
    stopProgressTimer();
    // With both flags false no timer starts, though any earlier one has already been cancelled
    // above.
    if (!retryOnInvalidAction && !invalidActionToastEnabled)
      return;

    progressTimer = new Timer(false);
    progressTimer.schedule(new TimerTask()
    {
      @Override
      public void run()
      {
        getHandler().post(new Runnable()
        {
          public void run()
          {
            // Each tick skips its requests when there is no transport state or no media.
            if (transportState == null || transportState.equals("NO_MEDIA_PRESENT"))
              return;

            if (invalidActionToastEnabled)
            {
              controlPoint.requestPositionInfo();
            }
            if (retryOnInvalidAction)
            {
              controlPoint.requestTransportInfo();
            }
          }
        });
      }
    }, 2000L, 2000L);
  }

  /**
   * 再生⇔一時停止ボタン表示を更新します.
   */
  protected void updateToggleButton(boolean playing)
  {
    // While retryOnInvalidAction is false the button is disabled whatever playing says; otherwise
    // the icon follows playing and seekDisabled is set to it.
    if (!retryOnInvalidAction)
    {
      toggleButton.setBackgroundResource(AppResources.drawable.button_toggle_disabled);
      toggleButton.setEnabled(false);
    } else
    {
      toggleButton.setEnabled(true);
      if (playing)
        toggleButton.setBackgroundResource(AppResources.drawable.button_toggle_pause);
      else
        toggleButton.setBackgroundResource(AppResources.drawable.button_toggle_play);
      seekDisabled = playing;
    }
  }

  /** シークバーの位置を更新します. */
  protected void updateSeekBar()
  {
    seekBar.setProgress(getSeekPosition());
  }

  /**
   * デフォルト処理は何もしません。
   */
  @Override
  protected void initContentView()
  {
  }
}
