/*
 * Drives a remote renderer from a video controller screen. It loads the current playlist item into
 * controlPoint, sends play, pause, stop, mute and volume requests, and hands the target positions
 * of seeks, skips and chapter jumps to setVolume. While seekBarTimer runs it requests position
 * info every 200 ms, and the replies reach onEventReceived, which updates seekToMSec and
 * playCount. Those two values drive the skip targets, chapter navigation, the auto-advance near
 * the end of an item and the resume points written to PlaybackHistory. Transport changes arrive in
 * onTransportStateChanged, whose STOPPED branch either advances the playlist, replays the item for
 * a chapter jump or resets the display. Timer and callback work on the views is posted to
 * getHandler(), and the views exist only after initContentView has run from onWithServiceConnected
 * or onResumeWithServiceConnected.
 */
package com.belrobex.dixim.android.dmp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.AribExternalCharConverter;
import com.belrobex.dixim.android.util.AvChapterInfoUtil;
import com.belrobex.dixim.android.util.ChapterItem;
import com.belrobex.dixim.android.util.ChapterListUtil;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlObjectInfoIntent;
import com.belrobex.dixim.android.util.DigaChapterListUtil;
import com.belrobex.dixim.android.util.ErrorType;
import com.belrobex.dixim.android.util.LoadImageAsyncTask;
import com.belrobex.dixim.android.util.MediaInfo;
import com.belrobex.dixim.android.util.MediaPlayList;
import com.belrobex.dixim.android.util.PlaybackHistory;
import com.belrobex.dixim.android.util.ResInfo;
import com.belrobex.dixim.android.util.SafetyRunnable;
import com.belrobex.dixim.android.util.SettingHelper;
import com.belrobex.dixim.android.util.TimeUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class realizes DLNA DMC (Video).
 */
public class DmcVideoControllerActivity extends DmcTimedControllerActivity
		implements ChapterListUtil.GetChapterListXmlListener {
	/** Parental rating limit (17 allows every rating) */
	private int parentalRating;
	/** seek-bar */
	private SeekBar seekBar3;
	/** play-pause */
	private Button playPauseButton;
	/** time-now */
	private TextView currentTimeView;
	/** time-total */
	private TextView durationView;
	/** skip-prev */
	private Button prevSkipButton;
	/** skip-next */
	private Button nextSkipButton;
	/** prev-skip-button text */
	private TextView prevSkipLabel;
	/** next-skip-button text */
	private TextView nextSkipLabel;
	/** previous-track button */
	private Button prevTrackButton;
	/** next-track button */
	private Button nextTrackButton;
	/** skip indicator */
	private View skipIndicatorView;
	/** prev-chapter button */
	private Button prevChapterButton;
	/** next-chapter button */
	private Button nextChapterButton;
	/** last reported position string */
	private String currentDuration;
	/** detail-info pane */
	private ScrollView detailScrollView;
	/** content thumbnail */
	private ImageView thumbnailView;
	/** thumbnail bitmap */
	private Bitmap thumbnailBitmap;
	/** status ticker */
	private MediaController positionTicker;
	/**
	 * Service id (the snum of onEventReceived) last accepted for this screen; a different value
	 * outside a content check finishes the activity.
	 */
	private String lastServiceId;
	/**
	 * Fetcher chosen by setChapterListButtons; it reports to getDocumentCompleted or onError and
	 * is cancelled in onDestroy.
	 */
	private ChapterListUtil chapterListUtil;
	/**
	 * Chapters parsed for the current item; the chapter buttons search it by timeCodeMsec and are
	 * shown only when it holds at least one entry.
	 */
	List<ChapterItem> chapterItems = new ArrayList<ChapterItem>();
	/**
	 * Remaining chapter-list retries for onError; reset to 5 whenever
	 * onChangeCurrentDidlObjectInfo loads a new item.
	 */
	int chapterRetriesLeft = 5;

	/** 前スキップの指定終場を設定するポップアップを表示するための時間配列 */
	private static int[] prevSkipOptions;

	/** 次スキップの指定終場を設定するポップアップを表示するための時間配列 */
	private static int[] nextSkipOptions;

	/**
	 * Whether the volume area currently replaces the progress area; toggled by the volume button
	 * and cleared by the volume bar's auto-hide timer.
	 */
	private boolean volumeBarShown = false;

	/** 設定画面の項目入力のヘルパー */
	private SettingHelper settingHelper = new SettingHelper(SettingProvider.PlayerSettingsColumns.CONTENT_URI);

	/** polls the playback position */
	private Timer seekBarTimer = null;

	/** 音量シークバーの表示時間用 */
	private Timer volumeBarTimer = null;

	/**
	 * UDN of the current item, compared with rendererUdn in setPlaybackControlsState.
	 */
	private String deviceUdn = null;

	/**
	 * Value of DmpHelper.getDmr() taken when the service connects.
	 */
	private String rendererUdn = null;

	/** Default previous skip time in seconds. */
	public static final int DEFAULT_PREV_SKIP_SEC = 10;

	/** Default next skip time in seconds. */
	public static final int DEFAULT_NEXT_SKIP_SEC = 15;

	private static final int SKIP_INDICATOR_DELAY_MSEC = 3000;

	/**
	 * Period of historyUpdater, so a resume point is saved at most once a minute while it runs.
	 */
	private static final int HISTORY_INTERVAL_MSEC = 60000;

	/**
	 * historyUpdater saves only while more than this much playback remains, so a position near the
	 * end does not become a resume point.
	 */
	private static final int RESUME_THRESHOLD_MSEC = 10000;

	/**
	 * Start position in msec from the launching intent; handed to setVolume on the first PLAYING
	 * state and then zeroed.
	 */
	private int startSeekMsec = 0;

	/**
	 * True until the first PLAYING state; while set, each resume sends play and the start position
	 * is still to be applied.
	 */
	private boolean autoPlay = true;

	/**
	 * True between a control request and the call that re-enables the controls; the seek bar stays
	 * disabled and the play/pause drawable greyed while it is set.
	 */
	private boolean paused = false;

	/** ユーザーがシークバーを操作してる状態かどうかの判断用 */
	private boolean userSeeking = false;
	
	/**
	 * Set when the seek bar is released and cleared by the poll timer once
	 * controlPoint.isSeeking() turns false.
	 */
	private boolean seekPending = false;

	/** シークバーのツマミを最後にリリースした値を保持 */
	private int seekTargetMsec = -1;

	/**
	 * Seconds shown on the skip indicator; it grows with each press and is zeroed when the skip is
	 * performed or the indicator hides.
	 */
	private int pendingSkipSec = 0;
	
	/**
	 * Direction of the current indicator run, true for forward.
	 */
	private boolean skipForward = false;
	
	/**
	 * True from the first skip press until hideSkipRunnable runs, so later presses add to
	 * pendingSkipSec instead of starting afresh.
	 */
	private boolean skipIndicatorActive = false;
	
	/** 設定変更＆スキップのタイムの設定変更ダイアログ */
	private Dialog settingsDialog = null;

	private Runnable pendingRunnable = null;

	/**
	 * True when the renderer was last seen PLAYING rather than PAUSED_PLAYBACK. A STOPPED state
	 * while it is set triggers auto-advance, and a newly loaded item is played at once only while
	 * it is set.
	 */
	private boolean wasPlaying = false;

	/**
	 * Blocks a second track change while one is pending. Set by the track buttons and
	 * scheduleAutoAdvance; cleared on PLAYING or PAUSED_PLAYBACK, on resume, or when continuous
	 * playback turns out to be off.
	 */
	private boolean trackChanging = false;

	/**
	 * True when the intent carried a rating limit; otherwise isPlayableMedia ignores
	 * parentalRating.
	 */
	private boolean hasParentalRating = false;

	/** 再生経過状況の記録をするか否か */
	private boolean recordHistoryEnabled = true;
	
	/** Skips saving the resume point in onPause */
	private boolean playbackFinished = false;

	/**
	 * Direction handed to startRelayActivity when a chapter jump replays the item; true for the
	 * skip-back button.
	 */
	private boolean backwardChapterMode = false;
	
	/**
	 * Set by the chapter skip buttons. While it is set, STOPPED keeps the position, position
	 * events leave seekToMSec alone, and the item is replayed through replayCurrentItem.
	 */
	private boolean chapterNavRequested = false;

	/**
	 * Set while a new item loads, so the first changed service id is adopted as the new baseline
	 * instead of closing the screen.
	 */
	private boolean checkingSameContent = false;
	/**
	 * True while new content is being loaded, until playback starts.
	 */
	private boolean loadingNewContent = false;

	/**
	 * Chapter time picked by the chapter buttons but not yet sent; -1 when none is pending.
	 */
	protected int chapterSeekMsec = -1;
	/**
	 * Keeps refreshProgressUi from overwriting the chapter preview until 3 s after the chapter
	 * target has been sent.
	 */
	private boolean chapterSeekActive = false;

	/**
	 * Toggles between pause and play. Ignored with no media, while PLAYING with enabled false (as
	 * after a failed PAUSE), or for a live item that is already playing. Controls are disabled
	 * first and come back with the next transport state.
	 */
	private void togglePlayPause() {
		if ((transportState == null) || transportState.equals("NO_MEDIA_PRESENT"))
			return;
		if (transportState.equals("PLAYING") && !enabled)
			return;
		if (isLiveMode() && controlPoint.isPlaying())
			return;

		setPlaybackControlsState(false);
		if (transportState.equals("PLAYING")) {
			if (timerActive)
				stopTimer();
			controlPoint.pause();
		} else {
			playbackFinished = false;
			// Resuming within the last 3 s of an item at least 3 s long schedules the advance
			// here. E.g. playCount 120000 and seekToMSec 118500 leave 1500 ms, so the next item
			// follows 3 s later if continuous playback is on.
			if (playCount >= 3000 && playCount - seekToMSec < 3000 && !timerActive) {
				wasPlaying = false;
				scheduleAutoAdvance(3000);
			}
			controlPoint.play();
		}
	}

	/**
	 * Moves to the next playlist item after saving the current position as its resume point; does
	 * nothing at the end of the list. trackChanging stops scheduleAutoAdvance from queuing a
	 * second change meanwhile.
	 */
	private void playNextTrack() {
		if (playList == null || !playList.hasNext()) {
			return;
		}

		updateHistory(getCurrentInfo(), seekToMSec);

		if (timerActive) {
			stopTimer();
		}
		trackChanging = true;
		playList.next();
	}

	/** Pads the content view by the system bar insets. */
	private void applySystemBarsInsets() {
		// Only from API 35 on, where layouts are drawn edge to edge; older versions keep the
		// default inset handling.
		if (Build.VERSION.SDK_INT < 35) { // Build.VERSION_CODES.VANILLA_ICE_CREAM
			return;
		}
		View contentView = findViewById(android.R.id.content);
		if (contentView == null) {
			return;
		}
		contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			@NonNull
			public WindowInsets onApplyWindowInsets(@NonNull View v, @NonNull WindowInsets insets) {
				Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars());
				v.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
				// The insets are returned unconsumed, so child views still receive them.
				return insets;
			}
		});
	}

	/**
	 * The flag is cleared before the relay activity starts, so the next STOPPED state is handled
	 * as a normal stop.
	 */
	private void replayCurrentItem() {
		chapterNavRequested = false;
		startRelayActivity(backwardChapterMode, getCurrentInfo());
	}

	/**
	 * Saves the resume point, then goes to the previous item. When more than 3 s of the current
	 * item have played, or it is the first item, it hands 0 to setVolume instead. E.g. at 45 s the
	 * first press gives setVolume(0), and a press within the first 3 s moves back.
	 */
	private void playPreviousTrack() {
		if (playList == null) {
			return;
		}
		updateHistory(getCurrentInfo(), seekToMSec);
		if (timerActive) {
			stopTimer();
		}
		if (playCount > 0 && seekToMSec > 3000) {
			setVolume(0);
			return;
		}
		if (playList.getCurrentIndex() <= 0) {
			setVolume(0);
			return;
		}
		trackChanging = true;
		playList.previous();
	}

	/**
	 * startRegularUpdateHistory calls this before reposting, so only one chain of historyUpdater
	 * runs exists.
	 */
	private void cancelRegularUpdateHistory() {
		getHandler().removeCallbacks(historyUpdater);
	}

	/**
	 * Player controls control.
	 * @param enabled whether the player controls are enabled.
	 */
	private void setPlaybackControlsState(boolean enabled) {
		// Enabling ends the paused state and stops positionTicker, while disabling starts it. The
		// shared tail applies the same flag to every control, so only the live branch, which
		// returns early, leaves play/pause and the seek bar off while the track buttons are on.
		if (enabled) {
			paused = false;
			positionTicker.stop();
			
			if (isLiveMode()) {	// Live broadcast mode: seek-bar insensitive
				nextSkipButton.setEnabled(false);
				nextSkipLabel.setVisibility(View.INVISIBLE);
				prevSkipButton.setEnabled(false);
				prevSkipLabel.setVisibility(View.INVISIBLE);
				
				playPauseButton.setEnabled(false);
				seekBar3.setEnabled(false);
				prevTrackButton.setEnabled(enabled);
				nextTrackButton.setEnabled(enabled);
				return;
			}
			nextSkipButton.setEnabled(true);
			nextSkipLabel.setVisibility(View.VISIBLE);
			prevSkipButton.setEnabled(true);
			prevSkipLabel.setVisibility(View.VISIBLE);
		} else {
			paused = true;
			positionTicker.start();

			nextSkipButton.setEnabled(false);
			nextSkipLabel.setVisibility(View.INVISIBLE);
			prevSkipButton.setEnabled(false);
			prevSkipLabel.setVisibility(View.INVISIBLE);
			// The greyed drawable matches what the renderer is doing when the request is sent.
			if (controlPoint.isPlaying()) {
				playPauseButton.setBackgroundResource(AppResources.drawable.pause_disabled);
			} else {
				playPauseButton.setBackgroundResource(AppResources.drawable.play_disabled);
			}
			
			// For a matching item and renderer UDN pair no transport event is waited for: the
			// delayed runnable forces PLAYING and re-enables the controls, and nothing removes it
			// once posted.
			if (controlPoint.isSameDevice(deviceUdn,rendererUdn)) {
				// Assume playback has started after a second
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						transportState = "PLAYING";
						playPauseButton.setBackgroundResource(AppResources.drawable.pause_assumed);
						DmcVideoControllerActivity.this.setPlaybackControlsState(true);
					}
				} , 1000);
			}
		}		
		playPauseButton.setEnabled(enabled);

		nextSkipButton.setEnabled(enabled);
		nextSkipLabel.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		prevSkipButton.setEnabled(enabled);
		prevSkipLabel.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);

		prevTrackButton.setEnabled(enabled);
		nextTrackButton.setEnabled(enabled);

		seekBar3.setEnabled(enabled);
	}

	/**
	 * Display the contents details.
	 */
	private void populateItemDetails() {
		// currentTimeView and durationView are looked up here, so this must run before
		// refreshProgressUi or updateDurationDisplay uses them.
		TextView title = (TextView) findViewById(AppResources.id.title);
		currentTimeView = (TextView) findViewById(AppResources.id.time_current);
		durationView = (TextView) findViewById(AppResources.id.time_total);
		title.setText(AribExternalCharConverter.getConverted(getCurrentInfo().getTitle()));

		TextView creator = (TextView) findViewById(AppResources.id.date);
		// A recorded program's scheduled start time takes precedence over its date; with neither,
		// the label is blank.
		String textDate = getCurrentInfo().getScheduledStartTime();
		if (textDate == null) {
			textDate = getCurrentInfo().getDate();
		}
		creator.setText(textDate != null ? TimeUtil.formatDcDateTime(textDate) : "");
		
		TextView producer = (TextView) findViewById(AppResources.id.genre);
		String textGenre = getCurrentInfo().getGenre();
		if (textGenre != null) {
			producer.setText(AribExternalCharConverter.getConverted(textGenre));
		} else {
			producer.setText("");
		}

		// showDescriptionText fills the description view as a side effect, and through
		// short-circuiting it runs only for the two encrypted MIME types. The result decides what
		// the pane shows when the thumbnail URL cannot be parsed.
		boolean showDescription =
				(getCurrentInfo().getMimeType() != null)
				&& (getCurrentInfo().getMimeType().equals("application/x-dtcp1")
						|| (getCurrentInfo().getMimeType().equals("application/x-dixim-encrypted-dl-data")))
						&& showDescriptionText();

		// A bitmap from an earlier load is reused; onChangeCurrentDidlObjectInfo clears it before
		// calling here, so a new item loads its own.
		if (thumbnailBitmap != null) {
			thumbnailView.setImageBitmap(thumbnailBitmap);
			thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			thumbnailView.invalidate();
			thumbnailView.setVisibility(View.VISIBLE);
			detailScrollView.setVisibility(View.GONE);
		} else {
			try {
				URL url = new URL(getCurrentInfo().getThumbnailUrl());
				LoadImageAsyncTask loadImage = new LoadImageAsyncTask(url, thumbnailView);
				// The effector stores the downloaded bitmap in thumbnailBitmap and returns it
				// unchanged, which is what lets later calls reuse it.
				loadImage.setBitmapEffectorInterface(new LoadImageAsyncTask.BitmapEffector() {
					@Override
					public Bitmap effect(Bitmap rawBitmap) {
						thumbnailBitmap = rawBitmap;
						return thumbnailBitmap;
					}
				});
				loadImage.execute();
			} catch (MalformedURLException e) {
				// An unparsable thumbnail URL shows the description pane when it has text,
				// otherwise the built-in no-thumbnail image.
				if (showDescription) {
					thumbnailView.setVisibility(View.GONE);
					detailScrollView.setVisibility(View.VISIBLE);
				} else {
					Bitmap bitmap_wrapped = BitmapFactory.decodeResource(getResources(), AppResources.drawable.no_thumbnail);
					thumbnailView.setImageBitmap(bitmap_wrapped);
					thumbnailView.invalidate();
				}
			}
		}
		updatePlayPauseButton();

		// The metadata duration sets playCount and the seek bar range until position events report
		// a total.
		playCount = TimeUtil.getDurationMsec(getCurrentInfo().getDuration());
		seekBar3.setMax(playCount);
		durationView.setText(TimeUtil.convertSecToHhmmss(playCount / 1000));
	}

	/**
	 * Joins the short and long descriptions, each passed through AribExternalCharConverter, with a
	 * blank line between them. E.g. "A" and "B" give "A", a blank line, then "B", and a null or
	 * empty one leaves the other alone. With both missing it returns false and leaves the view
	 * unchanged.
	 */
	private boolean showDescriptionText() {
		TextView descText = (TextView) findViewById(AppResources.id.description);
		String shortDesc = getCurrentInfo().getDescription();
		String longDesc = getCurrentInfo().getLongDescription();

		String displayText = "";

		if (shortDesc != null) {
			displayText = AribExternalCharConverter.getConverted(shortDesc);
		}
		
		if (longDesc != null) {
			if (!displayText.equals("")) {
				displayText += ("\n\n");
			}
			displayText += AribExternalCharConverter.getConverted(longDesc);
		}
		
		if (displayText.equals("")) {
			return false;
		}

		descText.setText(displayText);
		return true;
	}
	
	/**
	 * Shows the link for application/x-dtcp1 or any MIME type containing
	 * application/x-dixim-encrypted, a wider match than the exact comparison in
	 * populateItemDetails.
	 */
	private void updateDetailLinkVisibility() {
		DidlObjectInfo obj = getCurrentInfo();
		obj.isContainer();
		String mimeType = obj.getMimeType();
		boolean hideLink = true;
		// The detail link is only shown for DTCP or encrypted DL data
		if (mimeType != null
				&& (mimeType.equals("application/x-dtcp1")
						|| mimeType.contains("application/x-dixim-encrypted"))) {
			hideLink = false;
		}
		TextView detailLink = (TextView) findViewById(AppResources.id.detail_link);
		detailLink.setVisibility(hideLink ? View.GONE : View.VISIBLE);
	}

	/**
	 * Continuous playback settings.
	 * @return the stored setting, <code>0</code> if it is not set.
	 */
	private int getContinuousPlayback() {
		// -1 from SettingHelper means unset and is read as 0. The value doubles as the checked
		// index of the continuous playback dialog, and isContinuousPlaybackON treats only 1 as on.
		int resolution = settingHelper.getData(getContentResolver(),
				"VIDEO_CONTINUOUS");

		if (resolution == -1) {
			resolution = 0;
		}

		return resolution;
	}

	/**
	 * Get the position of the selected next skip time.
	 * @return The next skip time the position of the read from preferences
	 */
	private int getNextSkipSelectedItemPos() {
		// Linear search of nextSkipOptions for the stored seconds; a value not in the list selects
		// index 0. The static array must already be loaded, which showSkipSettingDialog does
		// before calling this.
		int nextSkipSec = getNextSkipTime();
		int i;

		for (i = 0; i < nextSkipOptions.length; i++) {
			if (nextSkipSec == nextSkipOptions[i])
				return i;
		}

		return 0;
	}

	/**
	 * Get the next skip time.
	 * @return The next skip time was read from the setting.
	 */
	private int getNextSkipTime() {
		// -1 from SettingHelper means unset, and DEFAULT_NEXT_SKIP_SEC is used instead.
		int resolution = settingHelper.getData(getContentResolver(),
				"SKIP_NEXT");

		if (resolution == -1) {
			resolution = DEFAULT_NEXT_SKIP_SEC;
		}

		return resolution;
	}

	/**
	 * Get the position of the selected previous skip time.
	 * @return The previous skip time position of the read from preferences
	 */
	private int getPrevSkipSelectedItemPos() {
		// Same search over prevSkipOptions, with the same precondition and fallback to index 0.
		int prevSkipSec = getPrevSkipTime();
		int i;

		for (i = 0; i < prevSkipOptions.length; i++) {
			if (prevSkipSec == prevSkipOptions[i])
				return i;
		}

		return 0;
	}

	/**
	 * Get the previous skip time.
	 * @return The previous skip time was read from the setting.
	 */
	private int getPrevSkipTime() {
		int resolution = settingHelper.getData(getContentResolver(),
				"SKIP_PREV");

		if (resolution == -1) {
			resolution = DEFAULT_PREV_SKIP_SEC;
		}

		return resolution;
	}

	/**
	 * Set the volume seekbar so that this view is flipped.
	 * @param show Displays a seekbar if true
	 */
	private void setVolumeBarVisible(boolean show) {
		// The progress area and the volume area share one slot: exactly one of the two is visible
		// after this call.
		if (firstButton != null) {
			firstButton.setBackgroundResource(AppResources.drawable.volume);
		}

		findViewById(AppResources.id.progress_area).setVisibility(show ? View.GONE : View.VISIBLE);
		findViewById(AppResources.id.volume_area).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Schedules automatic advance playback for next item after eta msec.<br>
	 * If trackChanging = true, it exits without execution.
	 * @param eta countdown time in msec (0 starts immediately)
	 */
	private void scheduleAutoAdvance(int eta) {
		// Only one advance may be pending: while trackChanging is set this returns, and the flag
		// stays set until playback starts or continuous playback turns out to be off.
		if (trackChanging) {
			return;
		}
		trackChanging = true;
		stopTimer();

		timerActive = true;
		// The Timer thread only posts to the handler, so the history and playlist work runs on the
		// handler's thread.
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						// Reset the resume point of the finished item.
						updateHistory(getCurrentInfo(), 0);
						if (playList == null) {
							return;
						}
						// With continuous playback off the item simply ends, and trackChanging is
						// cleared so that a later end can schedule again.
						if (isContinuousPlaybackON()) {
							playList.next();
						} else {
							trackChanging = false;
						}
					}
				});
			}
		}, eta);
	}

	/**
	 * Continuous playback returns state.
	 * @return Returns true, if set to true continuous playback function, if
	 *         false is returned.
	 */
	private boolean isContinuousPlaybackON() {
		return getContinuousPlayback() == 1;
	}

	/**
	 * @return True if the current item is a live broadcast.
	 */
	private boolean isLiveMode() {
		return getCurrentInfo().isVideoBroadcast();
	}

	/**
	 * A negative playCount, meaning no usable duration, leaves the display as it is.
	 */
	private void updateDurationDisplay() {
		if (playCount < 0)
			return;

		seekBar3.setMax(playCount);
		String durationStr = TimeUtil.convertSecToHhmmss(playCount / 1000);
		durationView.setText(durationStr);
	}

	/**
	 * Copies seekToMSec into the seek bar and time label, then sets the controls from
	 * transportState. It is skipped while the user drags the thumb or a chapter target is pending,
	 * so neither preview is overwritten. Paused wins over PLAYING for the seek bar, and other
	 * states leave the controls untouched.
	 */
	private void refreshProgressUi() {

		if (transportState == null)
			return;

		if (userSeeking)
			return;

		if (chapterSeekActive)
			return;

		seekBar3.setProgress(seekToMSec);
		String timeStr = TimeUtil.convertSecToHhmmss(seekToMSec / 1000);
		currentTimeView.setText(timeStr);
		
		if (transportState.equals("STOPPED")) {
			seekBar3.setEnabled(false);
			nextSkipButton.setEnabled(false);
			nextSkipLabel.setVisibility(View.INVISIBLE);
			prevSkipButton.setEnabled(false);
			prevSkipLabel.setVisibility(View.INVISIBLE);
		} else if (transportState.equals("PLAYING")){			
			// If you set to live mode
			if (isLiveMode()) {
				seekBar3.setEnabled(false);
				nextSkipButton.setEnabled(false);
				nextSkipLabel.setVisibility(View.INVISIBLE);
				prevSkipButton.setEnabled(false);
				prevSkipLabel.setVisibility(View.INVISIBLE);
			// Playback mode
			} else {
				seekBar3.setEnabled(true);
				nextSkipButton.setEnabled(true);
				nextSkipLabel.setVisibility(View.VISIBLE);
				prevSkipButton.setEnabled(true);
				prevSkipLabel.setVisibility(View.VISIBLE);	
			}
		}

		if (paused) {
			seekBar3.setEnabled(false);
		}
	}

	/**
	 * Adds a full history entry with start_position as text, including title, date, duration,
	 * album, channel and rating. It is skipped when the intent turned recording off or obj is
	 * null, unlike updateHistory, which only rewrites the resume point.
	 */
	private void recordHistory(DidlObjectInfo obj, int start_position) {
		if (recordHistoryEnabled && (obj != null)) {
			String pos = String.valueOf(start_position);
			String rate = null;
			if (obj.getParentalRate() != null)
				rate = obj.getParentalRate().toString();
			// Prefer the scheduled start time of a recorded program over dc:date.
			String dateStr = obj.getScheduledStartTime();
			if (dateStr == null) {
				dateStr = obj.getDate();
			}
			PlaybackHistory.addVideoPlaybackHistory(
					getContentResolver(),
					obj.getUdn(),
					obj.getObjectId(),
					obj.getTitle(),
					dateStr,
					obj.getDuration(),
					obj.getAlbum(),
					obj.getChannelName(),
					pos,
					rate);
		}
	}

	/**
	 * Acquisition of chapter information.<br>
	 * If there is no chapter information, nothing happens.
	 */
	private void setChapterListButtons() {
		// The buttons stay hidden until getDocumentCompleted finds a chapter. With the
		// OptionDigaChapter extra, the list URL comes from the res entry whose URL equals the
		// item's resource URL; without a match or the extra, the item's AV chapter info is used
		// when present.
		enableChapterButtons(false);

		if (getIntent().getBooleanExtra("OptionDigaChapter", false)) {
			String chapterListUrl = null;
			Uri resourceUri = null;

			if (getCurrentInfo().getResourceUrl() != null) {
				resourceUri = Uri.parse(getCurrentInfo().getResourceUrl());
			}

			for (ResInfo info : getCurrentInfo().getResInfoList()) {
				if ((resourceUri != null) && (resourceUri.toString() != null)
						&& (resourceUri.toString().equals(info.getResourceUrl()))) {
					chapterListUrl = info.getPxnChapterList();
					break;
				}
			}
			if (chapterListUrl != null) {
				chapterListUtil = new DigaChapterListUtil();
				chapterListUtil.setChapterInfo(chapterListUrl);
				// Asynchronous: the result arrives in getDocumentCompleted, and failures in
				// onError, which may call this method again.
				chapterListUtil.getChapterListXml(this);
				return;
			}
		}

		if (getCurrentInfo().getAvChapterInfo() != null) {
			chapterListUtil = new AvChapterInfoUtil();
			chapterListUtil.setChapterInfo(getCurrentInfo().getAvChapterInfo());
			chapterListUtil.getChapterListXml(this);
		}
	}

	/**
	 * Update skip time settings button indicator.
	 */
	private void setSkipButtonIndicator() {
		// The labels under the skip buttons show the configured seconds without a unit.
		TextView prevSkip = (TextView) findViewById(AppResources.id.prev_skip_label);
		prevSkip.setText(String.format("%d", getPrevSkipTime()));
		TextView nextSkip = (TextView) findViewById(AppResources.id.next_skip_label);
		nextSkip.setText(String.format("%d", getNextSkipTime()));
	}

	/**
	 * The chosen list index is stored as VIDEO_CONTINUOUS as it is, so the entry at index 1 is the
	 * one isContinuousPlaybackON treats as on.
	 */
	private void showContinuousPlaybackDialog() {
		String[] continuousPlaybackSettings = getResources().getStringArray(AppResources.array.continuous_playback_items);
		int continuousPlaybackSettingPos = getContinuousPlayback();
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(AppResources.string.continuous_playback);
		alert.setSingleChoiceItems(continuousPlaybackSettings, continuousPlaybackSettingPos,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						settingHelper.setData(getContentResolver(), "VIDEO_CONTINUOUS", which);
						dialog.cancel();
					}
				});
		alert.setNegativeButton(AppResources.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		});
		alert.show();
	}

	/**
	 * Skip time by the amount indicated is displayed.
	 * @param nextskip true: skip forward, false: skip backward
	 * @param sec_to_show time to show (in sec)
	 */
	private void showSkipIndicator(boolean nextskip, int sec_to_show) {
		
		
		// Adds up the seconds shown for repeated presses in one direction and caps them at five
		// presses. E.g. with a 15 s next skip, presses show 15, 30, 45, 60 and 75, and a sixth
		// wraps to 15, matching the press counter in execNextSkip. A press in the other direction
		// restarts at its own skip time.
		int old_pendingSkipSec = pendingSkipSec;
		if (!skipIndicatorActive) {
			skipForward = nextskip;
		}
		skipIndicatorActive = true;
		if (skipForward) {
			if (nextskip) {
				pendingSkipSec += sec_to_show;
				if (pendingSkipSec > getNextSkipTime() * 5) {
					pendingSkipSec = getNextSkipTime();
				}
			} else {
				pendingSkipSec = sec_to_show;
			}
		} else {
			if (nextskip) {
				pendingSkipSec = sec_to_show;
			} else {
				pendingSkipSec += sec_to_show;
				if (pendingSkipSec > getPrevSkipTime() * 5) {
					pendingSkipSec = getPrevSkipTime();
				}
			}
		}
		
		// An unchanged total leaves the indicator and its running hide countdown as they are.
		if (old_pendingSkipSec == pendingSkipSec) {
			return;
		}
		
		// Each change restarts the 5 s countdown of hideSkipRunnable, which ends the run and
		// clears skipIndicatorActive.
		getHandler().removeCallbacks(hideSkipRunnable);
		skipIndicatorView.setBackgroundResource(nextskip?AppResources.drawable.skip_next_indicator:AppResources.drawable.skip_prev_indicator);
		skipForward = nextskip;
		
		String label = 
			getResources().getString(AppResources.string.skip_unit);
		String str_sec = String.format(" %d", pendingSkipSec) + label;
		
		((TextView)findViewById(AppResources.id.skip_indicator_text)).setText(str_sec);
		
		skipIndicatorView.setVisibility(View.VISIBLE);
		getHandler().postDelayed(hideSkipRunnable, 5000);
	}

	/**
	 * Builds both spinners from the prev_skip_times and next_skip_times arrays, which are also
	 * stored in the static option arrays that the selection lookups and listeners index. Each
	 * selection writes the chosen seconds to the settings at once and refreshes the button labels,
	 * with no confirm step. The dialog is kept so onDestroy can dismiss it.
	 */
	private void showSkipSettingDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(AppResources.string.skip_setting);

		LayoutInflater layoutInflater =
				(LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View skipSettingDialog = layoutInflater.inflate(AppResources.layout.skip_setting_dialog, null);

		ArrayAdapter<String> prevSkipAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);

		prevSkipOptions = getResources().getIntArray(AppResources.array.prev_skip_times);
		for (int i = 0; i < prevSkipOptions.length; i++) {
			prevSkipAdapter.add(Integer.toString(prevSkipOptions[i]) + getText(AppResources.string.seconds));
		}

		ArrayAdapter<String> nextSkipAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);

		nextSkipOptions = getResources().getIntArray(AppResources.array.next_skip_times);
		for (int i = 0; i < nextSkipOptions.length; i++) {
			nextSkipAdapter.add(Integer.toString(nextSkipOptions[i]) + getText(AppResources.string.seconds));
		}

		prevSkipAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		nextSkipAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner prevSpinner = (Spinner) skipSettingDialog.findViewById(AppResources.id.prev_skip_spinner);
		Spinner nextSpinner = (Spinner) skipSettingDialog.findViewById(AppResources.id.next_skip_spinner);

		prevSpinner.setAdapter(prevSkipAdapter);
		nextSpinner.setAdapter(nextSkipAdapter);

		prevSpinner.setSelection(getPrevSkipSelectedItemPos());
		nextSpinner.setSelection(getNextSkipSelectedItemPos());

		prevSpinner.setPromptId(AppResources.string.prev_skip_prompt);
		nextSpinner.setPromptId(AppResources.string.next_skip_prompt);

		prevSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Spinner spinner = (Spinner) parent;
				int prevSkipSec = spinner.getSelectedItemPosition();

				settingHelper.setData(getContentResolver(), "SKIP_PREV",
						prevSkipOptions[prevSkipSec]);
				setSkipButtonIndicator();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		nextSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Spinner spinner = (Spinner) parent;
				int nextSkipSec = spinner.getSelectedItemPosition();

				settingHelper.setData(getContentResolver(), "SKIP_NEXT",
						nextSkipOptions[nextSkipSec]);
				setSkipButtonIndicator();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		alert.setNegativeButton(AppResources.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				settingsDialog = null;
				arg0.dismiss();
			}
		});

		alert.setView(skipSettingDialog);
		settingsDialog = alert.show();
	}

	private void startRegularUpdateHistory() {
		cancelRegularUpdateHistory();
		getHandler().postDelayed(historyUpdater, HISTORY_INTERVAL_MSEC);
	}

	/**
	 * Replaces any earlier timer and requests position info every 200 ms after a 2 s delay. Each
	 * run re-checks seekBarTimer, because a run queued before cancellation can still arrive.
	 * onEventReceived drops events while the field is null, so cancelling it also freezes the
	 * position display.
	 */
	private void startSeekBarTimer() {
		if (seekBarTimer != null)
			seekBarTimer.cancel();
		seekBarTimer = new Timer(false);
		seekBarTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				getHandler().post(new Runnable() {
					@Override
					public void run() {

						if (seekBarTimer == null) {
							return;
						}

						if (!controlPoint.isConnected()) {
							return;
						}

						controlPoint.requestPositionInfo();
						// seekPending is cleared only once controlPoint no longer reports a seek
						// in progress.
						if (seekPending && !controlPoint.isSeeking()) {
							seekPending = false;
						}
					}
				});
			}
		}, 2000, 200);
	}

	/**
	 * One-shot: 2 s after the last start, the volume area is hidden and the volume button shows
	 * its closed drawable. Key events and releasing the volume bar restart it.
	 */
	private void startVolumeBarTimer() {
		if (volumeBarTimer != null)
			volumeBarTimer.cancel();
		volumeBarTimer = new Timer(false);
		volumeBarTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						volumeBarShown = false;
						((Button) findViewById(AppResources.id.volume_button)).setBackgroundResource(AppResources.drawable.volume_closed);
						setVolumeBarVisible(false);
					}
				});
			}
		}, 2000);
	}

	/**
	 * Periodically saves the resume point.
	 */
	private SafetyRunnable historyUpdater = new SafetyRunnable(this) {
		@Override
		protected void main() {
			// Saves the position unless 10 s or less remain, then reposts itself every 60 s until
			// cancelled. E.g. playCount 600000 and seekToMSec 595000 leave 5000 ms, so nothing is
			// saved in that round.
			if (playCount - seekToMSec > RESUME_THRESHOLD_MSEC) {
			    updateHistory(getCurrentInfo(), seekToMSec);
			}
			getHandler().postDelayed(this, HISTORY_INTERVAL_MSEC);
		};
	};

	/**
	 * Rewrites only the resume point, given as seek in text form, of the entry for obj's UDN and
	 * object id; a null obj is skipped.
	 */
	private synchronized void updateHistory(DidlObjectInfo obj, int seek) {
		if (obj != null) {
			String pos = String.valueOf(seek);
			PlaybackHistory.updateResumePointVideoPlaybackHistory(
					getContentResolver(), obj.getUdn(), obj.getObjectId(), pos);
		}
	}

	/**
	 * During PLAYING it shows a pause icon, greyed for live items, while paused, or when enabled
	 * is false; otherwise it shows a play icon, greyed while paused. While loadingNewContent is
	 * set, the non-playing drawable and the enabled state are left as they are; no media or an
	 * unknown state disables the button.
	 */
	private void updatePlayPauseButton() {
		if ((transportState != null) && transportState.equals("PLAYING")) {
			if (isLiveMode()) {
				playPauseButton.setBackgroundResource(AppResources.drawable.pause_disabled);				
			} else {
				playPauseButton.setBackgroundResource(
					(paused||(!enabled)) ? AppResources.drawable.pause_disabled : AppResources.drawable.pause);
			}
		} else {
			if (paused) {
				playPauseButton.setBackgroundResource(AppResources.drawable.play_disabled);
			} else if (!loadingNewContent) {
				playPauseButton.setBackgroundResource(AppResources.drawable.play);
			}
		}

		if ((transportState == null) || transportState.equals("NO_MEDIA_PRESENT")) {
			playPauseButton.setEnabled(false);		
		} else if (!loadingNewContent) {
			playPauseButton.setEnabled(true);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Override
	///////////////////////////////////////////////////////////////////////////

	@Override
	public boolean isInvalidAction(ErrorType err) {
		// The result of super is ignored and true is returned. Clearing autoPlayed re-arms the
		// mute button, whose click handler ignores presses while it is set.
		super.isInvalidAction(err);
		if (toggleButton != null) {
			retryOnInvalidAction = false;
			updateToggleButton(seekDisabled);
		}
		autoPlayed = false;
		return true;
	}

	@Override
	public boolean isInvalidActionReported(ErrorType err) {
		// Returns true in every case; with firstButton present, invalidActionToastEnabled is
		// cleared first, so onPlayListReset greys and disables it.
		super.isInvalidActionReported(err);

		if (firstButton != null) {
			invalidActionToastEnabled = false;
			onPlayListReset();
		}

		return true;
	}

	@Override
	public boolean shouldRetryInvalidAction(ErrorType err) {
		// Only when super allows a retry does it clear retryOnInvalidAction, refresh the toggle
		// button and show the retry toast.
		if (!super.shouldRetryInvalidAction(err))
			return false;

		retryOnInvalidAction = false;
		updateToggleButton(seekDisabled);
		Toast.makeText(this, AppResources.string.retry_message, Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	protected void onPlayListReset() {
		// Greys and disables firstButton while invalidActionToastEnabled is false; otherwise
		// restores it.
		if (!invalidActionToastEnabled) {
			firstButton.setBackgroundResource(AppResources.drawable.volume_disabled);
			firstButton.setEnabled(false);
		} else {
			firstButton.setBackgroundResource(AppResources.drawable.volume);
			firstButton.setEnabled(true);
		}
	}

	@Override
	public boolean onErrorOccurred(ErrorType err) {
		// When super handles the error, periodic resume saving restarts. Otherwise saving stops,
		// the current position becomes the resume point, and playbackFinished keeps onPause from
		// overwriting it before the error dialog shows.
		if (super.onErrorOccurred(err)) {
			startRegularUpdateHistory();
			return true;
		}

		cancelRegularUpdateHistory();
		updateHistory(getCurrentInfo(), seekToMSec);
		playbackFinished = true;
		showErrorDialog();

		return false;
	}

	@Override
	public boolean onTransportStateChanged(final String nowTransportState) {
		// Nothing happens when super rejects the state. The first PLAYING after launch applies the
		// intent's start position once; every PLAYING clears timerActive and ends the loading
		// state.
		if (!super.onTransportStateChanged(nowTransportState)) {
			return false;
		}

		if (nowTransportState.equals("PLAYING")) {
			if (autoPlay) {
				if (startSeekMsec > 0) {
					setVolume(startSeekMsec);
				}
				startSeekMsec = 0;
				autoPlay = false;
			}
			timerActive = false;
			loadingNewContent = false;
		}

		// The posted work reads the transportState field, not nowTransportState.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				// STOPPED without a chapter jump resets the position to 0. If the renderer was
				// playing, the next item is scheduled at once; the stop button clears wasPlaying
				// first, so a user stop does not advance. A chapter jump instead replays the item.
				if (transportState.equals("STOPPED")) {
					if (!chapterNavRequested) {
						seekToMSec = 0;
						refreshProgressUi();
					}

					if (!controlPoint.isPlaying()) {
						setPlaybackControlsState(true);
					}

					if (wasPlaying) {
						scheduleAutoAdvance(0);
					}

					if (chapterNavRequested) {
						replayCurrentItem();
					}
				}
				if (transportState.equals("PLAYING") || transportState.equals("PAUSED_PLAYBACK")) {
					setPlaybackControlsState(true);
					// PAUSED_PLAYBACK clears wasPlaying, so a stop from pause does not
					// auto-advance; releasing trackChanging lets the next end of an item schedule
					// again.
					wasPlaying = transportState.equals("PLAYING");
					trackChanging = false;
				}
				if (!controlPoint.isPlaying()) {
					refreshProgressUi();
				}
				updatePlayPauseButton();
			}
		});
		return true;
	}

	@Override
	public void onActionFailed(String action) {
		// Only a failed PAUSE is handled: the controls come back, and enabled is set false, so the
		// pause drawable greys and togglePlayPause ignores presses while PLAYING.
		if (action == null) {
			return;
		}

		if (action.equals("PAUSE")) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					DmcVideoControllerActivity.this.setPlaybackControlsState(true);
					enabled = false;
					updatePlayPauseButton();
					playbackFinished = false;
				}
			});
		}
	}

	@Override
	@SuppressLint("RestrictedApi")
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A key event restarts the volume area's 2 s auto-hide only while that timer exists, which
		// is while the volume area is open.
		if (volumeBarTimer != null) {
			startVolumeBarTimer();
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onEventReceived(int drmsState, String pos, String total, String album, String snum) {
	  
		// Events are ignored while the user drags the seek bar, while polling is stopped, and in
		// STOPPED, NO_MEDIA_PRESENT or unknown states.
		if (userSeeking)
			return;
		
		if (seekBarTimer == null)
			return;

		if (transportState == null)
			return;

		if (transportState.equals("STOPPED") || transportState.equals("NO_MEDIA_PRESENT")) {
			return;
		}

		currentDuration = pos;
		// During a chapter jump seekToMSec keeps its last value, but the raw position string is
		// still stored.
		if (!chapterNavRequested) {
			seekToMSec = TimeUtil.getDurationMsec(pos);
		}
		// A reported total replaces the metadata duration, and the label and seek bar range are
		// updated on the handler.
		if (total != null) {
			playCount = TimeUtil.getDurationMsec(total);
			getHandler().post(new Runnable() {
				public void run() {
					updateDurationDisplay();
				}
			});
		}

		// E.g. playCount 300000 and position 298000 leave 2000 ms, so the advance is scheduled 3 s
		// later. Items under 3 s never take this path, and timerActive limits it to one timer.
		if (controlPoint.isPlaying() && playCount >= 3000) {
			// Near the end of the item, schedule the next track.
			if (playCount - seekToMSec < 3000) {
				if (!timerActive) {
					scheduleAutoAdvance(3000);
				}
			}
		}

		getHandler().post(new Runnable() {
			@Override
			public void run() {
				refreshProgressUi();
			}
		});
		// A snum differing from the remembered one, including null, normally closes the screen
		// with a toast, e.g. "1024" followed by "2048". After a new item was loaded, the first
		// null or different value is adopted as the baseline instead, and equal values keep the
		// check open.
		if (checkingSameContent) {
			if (snum == null || !snum.equals(lastServiceId)) {
				checkingSameContent = false;
				lastServiceId = snum;
			}
		} else {
			if (lastServiceId == null) {
				lastServiceId = snum;
			} else if (!lastServiceId.equals(snum)) {
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(DmcVideoControllerActivity.this,
								AppResources.string.content_changed, Toast.LENGTH_SHORT).show();
						DmcVideoControllerActivity.this.finish();
					}
				});
			}
		}
	}

	protected void enableChapterButtons(boolean enable) {
		findViewById(AppResources.id.prev_chapter_button).setVisibility(enable ? View.VISIBLE : View.GONE);
		findViewById(AppResources.id.next_chapter_button).setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	//---------------------------------------------------------------------------
	private Runnable chapterSeekRunnable = new Runnable() {
		// Sends the pending chapter target to setVolume and clears it. chapterSeekActive stays set
		// 3 s longer, so refreshProgressUi keeps the chapter preview in the meantime.
		public void run() {
			setVolume(chapterSeekMsec);
			chapterSeekMsec = -1;
			getHandler().postDelayed(new Runnable() {
				public void run() {
					chapterSeekActive = false;
				}
			}, 3000);
		}
	};

	/**
	 * Presses gathered within the 1 s debounce of execPreviousSkip, from 1 to 5.
	 */
	private int prevSkipPresses = 0;
	private Runnable prevSkipRunnable = new Runnable() {
		@Override
		public void run() {
			// E.g. seekToMSec 25000, a 10 s skip and three presses give 25000 - 30000, which is
			// clamped to 0.
			int target_msec = seekToMSec - (getPrevSkipTime() * 1000 * prevSkipPresses);
			if (target_msec < 0) {
				target_msec = 0;
			}
			skipIndicatorView.setVisibility(View.INVISIBLE);
			prevSkipPresses = 0;
			pendingSkipSec = 0;

			// The count and the indicator are reset even when nothing is sent.
			if (!controlPoint.isConnected()) {
				return; // Not connected.
			}

			setVolume(target_msec);
		}
	};

	/**
	 * Each press cancels the pending skip and reposts it 1 s later, so quick presses merge into
	 * one jump; a sixth press wraps the count back to 1.
	 */
	protected void execPreviousSkip() {
		getHandler().removeCallbacks(prevSkipRunnable);
		if (++prevSkipPresses > 5) {
			prevSkipPresses = 1;
		}
		getHandler().postDelayed(prevSkipRunnable, 1000);
	}

	/**
	 * Forward counterpart of prevSkipPresses, filled by execNextSkip.
	 */
	private int nextSkipPresses = 0;
	private Runnable nextSkipRunnable = new Runnable() {
		@Override
		public void run() {
			// E.g. seekToMSec 60000, a 15 s skip and two presses give 90000; with playCount 80000
			// that is clamped to 75000, 5 s before the end.
			int target_msec = seekToMSec + (getNextSkipTime() * 1000 * nextSkipPresses);
			if (target_msec > playCount - 5000) {
				target_msec = playCount - 5000;
			}
			skipIndicatorView.setVisibility(View.INVISIBLE);
			nextSkipPresses = 0;
			pendingSkipSec = 0;

			if (!controlPoint.isConnected()) {
				return; // Not connected.
			}

			setVolume(target_msec);
		}
	};
	
	/**
	 * Ends an indicator run 5 s after its last change; until then, skipIndicatorActive makes new
	 * presses add up.
	 */
	private Runnable hideSkipRunnable = new Runnable() {
		@Override
		public void run() {
			skipIndicatorView.setVisibility(View.INVISIBLE);
			pendingSkipSec = 0;
			skipIndicatorActive = false;
		}
	};
		
	protected void execNextSkip() {
		getHandler().removeCallbacks(nextSkipRunnable);
		if (++nextSkipPresses > 5) {
			nextSkipPresses = 1;
		}
		getHandler().postDelayed(nextSkipRunnable, 1000);
	}

	@Override
	public void finish() {
		if (pendingRunnable != null) {
			getHandler().removeCallbacks(pendingRunnable);
			pendingRunnable = null;
		}
		super.finish();
	}

	@Override
	public void getDocumentCompleted(String document) {
		// A null document keeps the previous list. Otherwise the list is cleared and refilled, and
		// a failed parse leaves it empty with the buttons hidden.
		if (document == null) {
			return;
		}
		chapterItems.clear();
		if (!chapterListUtil.parseChapterList(document, chapterItems)) {
			return;
		}
		if (chapterItems.size() > 0) {
			getHandler().post(new Runnable() {
				public void run() {
					enableChapterButtons(true);
				}
			});
		}
	}

	@Override
	protected void initContentView() {
		// The layout is set before super.initContentView. Since this method runs on every resume
		// with the service connected, all views and listeners are looked up and bound again each
		// time.
		setContentView(AppResources.layout.video_controller);
		super.initContentView();
		
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayShowCustomEnabled(true);
        	actionBar.setCustomView(AppResources.layout.action_bar);
        	actionBar.setDisplayShowHomeEnabled(false);
        	actionBar.setDisplayShowTitleEnabled(false);
        	actionBar.setDisplayUseLogoEnabled(false);
        }
        
        TextView contentTitle = (TextView) findViewById(AppResources.id.action_bar_title);
        contentTitle.setText(friendlyName);
		
		Button returnButton = (Button) findViewById(AppResources.id.return_button);
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		returnButton.requestFocus();
		
		prevSkipButton = (Button) findViewById(AppResources.id.prev_skip_button);
		prevSkipLabel = (TextView) findViewById(AppResources.id.prev_skip_label);
		prevSkipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				execPreviousSkip();
				showSkipIndicator(false, getPrevSkipTime());
			}
		});

		playPauseButton = (Button) findViewById(AppResources.id.play_pause_button);
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlayPause();
			}
		});

		nextSkipButton = (Button) findViewById(AppResources.id.next_skip_button);
		nextSkipLabel = (TextView) findViewById(AppResources.id.next_skip_label);
		nextSkipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				execNextSkip();
				showSkipIndicator(true, getNextSkipTime());
			}
		});

		toggleButton = (Button) findViewById(AppResources.id.mute_button);
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One mute request at a time: autoPlayed blocks further clicks until it is
				// cleared, as isInvalidAction does. The flag sent is the inverse of seekDisabled,
				// and the volume is requested again afterwards.
				if (autoPlayed) {
					return;
				}
				autoPlayed = true;
				controlPoint.setMute(!seekDisabled);
				controlPoint.requestVolume();
			}
		});

		Button stopButton = (Button) findViewById(AppResources.id.stop_button);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancels any pending auto-advance and clears wasPlaying before stopping, so the
				// resulting STOPPED state does not advance the playlist.
				if (timerActive) {
					stopTimer();
				}
				if (transportState == null) {
					return;
				}
				if (controlPoint.isPlaying() || transportState.equals("PAUSED_PLAYBACK")) {
					setPlaybackControlsState(false);
				}
				wasPlaying = false;
				controlPoint.stop();
			}
		});

		firstButton = (Button) findViewById(AppResources.id.volume_button);
		firstButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening starts the 2 s auto-hide; closing cancels it and nulls the timer, which
				// also stops key events from restarting it.
				if (!volumeBarShown) {
					firstButton.setBackgroundResource(AppResources.drawable.volume_open);
					setVolumeBarVisible(true);
					volumeBarShown = true;
					startVolumeBarTimer();
				} else {
					firstButton.setBackgroundResource(AppResources.drawable.volume_closed);
					setVolumeBarVisible(false);
					volumeBarShown = false;
					volumeBarTimer.cancel();
					volumeBarTimer = null;
				}
			}
		});
		
		prevTrackButton = (Button) findViewById(AppResources.id.prev_track_button);
		prevTrackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playPreviousTrack();
			}
		});

		nextTrackButton = (Button) findViewById(AppResources.id.next_track_button);
		nextTrackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playNextTrack();
			}
		});

		seekBar3 = (SeekBar) findViewById(AppResources.id.seek_bar);
		seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int value, boolean fromUser) {
				// Dragging only updates the time label and remembers the value; nothing is sent
				// until the thumb is released.
				if (fromUser) {
					seekTargetMsec = value;
					String timeStr = TimeUtil.convertSecToHhmmss(value / 1000);
					currentTimeView.setText(timeStr);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				// Cancelling the poll timer makes onEventReceived drop position events while
				// dragging. -1 marks that the thumb has not moved yet, and any pending
				// auto-advance is cancelled.
				userSeeking = true;
				if (seekBarTimer != null) {
					seekBarTimer.cancel();
					seekBarTimer = null;
				}
				seekTargetMsec = -1;
				if (timerActive) {
					stopTimer();
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// A touch without movement sends nothing; polling restarts with its 2 s delay in
				// both cases.
				if (seekTargetMsec >= 0) {
					setVolume(seekTargetMsec);
				}
				startSeekBarTimer();
				userSeeking = false;
				seekPending = true;
			}
		});

		seekBar = (SeekBar) findViewById(AppResources.id.volume_bar);
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int value, boolean fromUser) {
				// Values from 0 to 100 go to changeVolume as they are; when seekDisabled is set,
				// setMute(false) is sent first.
				if (fromUser) {
					if (seekDisabled) {
						controlPoint.setMute(false);
					}
					controlPoint.changeVolume(value);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				// Touching the bar cancels its auto-hide and stops the progress timer; releasing
				// it restarts both.
				if (volumeBarTimer != null) {
					volumeBarTimer.cancel();
					volumeBarTimer = null;
					stopProgressTimer();
				}
				if (seekDisabled) {
					controlPoint.setMute(false);
					controlPoint.changeVolume(arg0.getProgress());
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				startVolumeBarTimer();
				startProgressTimer();
			}
		});

		Button skipForButton = (Button) findViewById(AppResources.id.skip_for_button);
		skipForButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A chapter skip forward stops the renderer, and the STOPPED branch of
				// onTransportStateChanged then sees chapterNavRequested and calls
				// replayCurrentItem.
				chapterNavRequested = true;
				backwardChapterMode = false;
				if ((transportState != null) && (transportState.equals("NO_MEDIA_PRESENT")
						|| transportState.equals("STOPPED"))) {
					// The renderer is already stopped, so the replay starts here instead of in the
					// STOPPED handling of onTransportStateChanged.
					replayCurrentItem();
				} else {
					controlPoint.stop();
				}
			}
		});
		
		Button skipBackButton = (Button) findViewById(AppResources.id.skip_back_button);
		skipBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chapterNavRequested = true;
				backwardChapterMode = true;
				if ((transportState != null) && (transportState.equals("NO_MEDIA_PRESENT")
						|| transportState.equals("STOPPED"))) {
					replayCurrentItem();
				} else {
					controlPoint.stop();
				}
			}
		});

		skipIndicatorView = findViewById(AppResources.id.skip_indicator);
		skipIndicatorView.setVisibility(View.INVISIBLE);
		pendingSkipSec = 0;

		TextView detailLink = (TextView) findViewById(AppResources.id.detail_link);
		detailLink.setText(Html.fromHtml(getString(AppResources.string.detail_link)));
		updateDetailLinkVisibility();

		detailLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new DidlObjectInfoIntent(
					Intent.ACTION_VIEW, getCurrentUdn(), 1, "",
					getCurrentInfo());
				intent.setClassName(getPackageName(), DetailInfoActivity.class.getName());
				// Go to the detail info activity
				DmcVideoControllerActivity.this.startActivity(intent);
			}
		});

		// ---------------------------------------------------------------------------
		// Chapter buttons
		// ---------------------------------------------------------------------------
		prevChapterButton = (Button) findViewById(AppResources.id.prev_chapter_button);
		prevChapterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starts from the pending chapter target, or else the position, minus 1 s, and
				// takes the last entry earlier than that. E.g. with chapters at 0, 60000 and
				// 120000 ms and position 61000, the reference is 60000 and 0 is chosen. No match
				// or a negative time falls back to playPreviousTrack, and repeated presses walk
				// back from the pending target.
				int lastChapterTime = (chapterSeekMsec >= 0) ? chapterSeekMsec : seekToMSec;
				lastChapterTime -= 1000;
				ChapterItem target = null;
				for (int i=chapterItems.size()-1; i>=0; i--) {
					if (lastChapterTime > chapterItems.get(i).timeCodeMsec) {
						target = chapterItems.get(i);
						break;
					}
				}
				if (target == null) {
					playPreviousTrack();
					return;
				}
				if (target.timeCodeMsec < 0) {
					playPreviousTrack();
					return;
				}
				getHandler().removeCallbacks(chapterSeekRunnable);
				chapterSeekMsec = target.timeCodeMsec;
				chapterSeekActive = true;
				seekBar3.setProgress(chapterSeekMsec);
				String timeStr = TimeUtil.convertSecToHhmmss(chapterSeekMsec / 1000);
				currentTimeView.setText(timeStr);
				getHandler().postDelayed(chapterSeekRunnable, 1000);
			}
		});
		nextChapterButton = (Button) findViewById(AppResources.id.next_chapter_button);
		nextChapterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Takes the first entry after the pending target or the position, with no 1 s
				// margin; e.g. at 61000 with the chapters above it selects 120000. Past the last
				// chapter it moves to the next track.
				int lastChapterTime = (chapterSeekMsec >= 0) ? chapterSeekMsec : seekToMSec;
				ChapterItem target = null;
				for (int i=0; i<chapterItems.size(); i++) {
					if (lastChapterTime < chapterItems.get(i).timeCodeMsec) {
						target = chapterItems.get(i);
						break;
					}
				}
				if (target == null) {
					playNextTrack();
					return;
				}
				getHandler().removeCallbacks(chapterSeekRunnable);
				chapterSeekMsec = target.timeCodeMsec;
				chapterSeekActive = true;
				seekBar3.setProgress(chapterSeekMsec);
				String timeStr = TimeUtil.convertSecToHhmmss(chapterSeekMsec / 1000);
				currentTimeView.setText(timeStr);
				getHandler().postDelayed(chapterSeekRunnable, 1000);
			}
		});

		// With no parsed chapters the buttons start hidden, and getDocumentCompleted shows them
		// once a list arrives.
		if (!(chapterItems != null && chapterItems.size() != 0)) {
			prevChapterButton.setVisibility(View.GONE);
			nextChapterButton.setVisibility(View.GONE);
		}

		setVolumeBarVisible(false);

		thumbnailView = (ImageView) findViewById(AppResources.id.thumbnail);
		detailScrollView = (ScrollView) findViewById(AppResources.id.detail_scroll);
		detailScrollView.setVisibility(View.GONE);
		// populateItemDetails uses thumbnailView and detailScrollView, so both are looked up
		// before it runs.
		populateItemDetails();
		setSkipButtonIndicator();

		updatePlayPauseButton();

		controlPoint.requestVolume();
		controlPoint.requestTransportInfo();
	}

	/**
	 * Returns whether the media can be played by this controller.
	 */
	@Override
	public boolean isPlayableMedia(MediaInfo info) {
		// Requires a resource URL, a MIME type and a video item. With a rating limit other than
		// 17, items rated above it are refused: limit 12 rejects rate 15 but accepts rate 12 or an
		// unrated item.
		return (info != null
				&& (info.getResourceUrl() != null)
				&& (info.getResourceMimetype() != null) && info.isVideoItem()
				&& !(hasParentalRating && parentalRating != 17 && (info
						.getParentalRate() != null) && parentalRating < info
						.getParentalRate()));
	}

	@Override
	public void onChangeCurrentDidlObjectInfo(final MediaInfo mInfo) throws RemoteException {
		// The current object is taken from the playlist; mInfo is used only for the history entry.
		// A missing playlist or object aborts.
		if (playList == null)
			return;
		setCurrentInfo(playList.getCurrentObject());
		if (getCurrentInfo() == null)
			return;

		getHandler().post(new Runnable() {
			@Override
			public void run() {
				chapterRetriesLeft = 5;
				setChapterListButtons();

				updateDetailLinkVisibility();
				
				// If you set to live mode
				if (isLiveMode()) {
					nextSkipButton.setEnabled(false);
					prevSkipButton.setEnabled(false);				
				} else {
					nextSkipButton.setEnabled(true);
					prevSkipButton.setEnabled(true);				
				}
				
				// checkingSameContent is set before stop and setMedia, so a changed service id for
				// the new item is adopted rather than closing the screen. loadingNewContent holds
				// the play/pause button until PLAYING arrives.
				checkingSameContent = true;
				controlPoint.stop();
				loadingNewContent = true;
				controlPoint.setMedia(getCurrentInfo().getDidlXml(),
						getCurrentInfo().getIndexInXml());
				
				// Playback continues into the new item only if the old one was playing.
				if (wasPlaying) {
					setPlaybackControlsState(false);
					controlPoint.play();
				}

				thumbnailBitmap = null;

				populateItemDetails();

				// The new item gets a history entry that starts at 0.
				recordHistory(mInfo, 0);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// A pending request keeps the ticker running and the controls disabled; otherwise, when
		// not playing, the display is refreshed once.
		if (paused) {
			positionTicker.start();
			setPlaybackControlsState(false);
		} else if (!controlPoint.isPlaying()) {
			refreshProgressUi();
		}
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Reinstalls the inset listener each time setContentView replaces the content, which
		// happens on every initContentView call.
		applySystemBarsInsets();
	}

	@Override
	protected void onDestroy() {
		// Dismisses the skip dialog, stops polling and the progress timer, and cancels any chapter
		// fetch before dropping the view references.
		if (settingsDialog != null) {
			settingsDialog.dismiss();
		}
		if (seekBarTimer != null) {
			seekBarTimer.cancel();
			seekBarTimer = null;
		}
		if (chapterListUtil != null) {
			chapterListUtil.cancel();
		}
		chapterListUtil = null;
		stopProgressTimer();

		prevSkipButton = null;
		playPauseButton = null;
		nextSkipButton = null;
		toggleButton = null;
		firstButton = null;
		prevTrackButton = null;
		nextTrackButton = null;
		seekBar3 = null;
		seekBar = null;
		thumbnailView = null;
		detailScrollView = null;

		super.onDestroy();
	}

	@Override
	public void onError(int code) {
		// A chapter list failure calls setChapterListButtons again, up to chapterRetriesLeft times
		// (5 per item); later errors are ignored.
		if (chapterRetriesLeft > 0) {
			// Retry fetching the chapter list a limited number of times.
			chapterRetriesLeft--;
			getHandler().post(new Runnable() {
				public void run() {
					setChapterListButtons();					
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == AppResources.id.menu_skip_setting) {
			showSkipSettingDialog();
			return true;
		} else if (item.getItemId() == AppResources.id.menu_continuous_playback) {
			// Selection of continuous reproduction
			showContinuousPlaybackDialog();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Stops periodic saving and stores the position as the resume point unless
		// playbackFinished is set by an error or a failed start. Polling stops too, so position
		// events are dropped until the next resume.
		super.onPause();
		cancelRegularUpdateHistory();
		if (!playbackFinished) {
			updateHistory(getCurrentInfo(), seekToMSec);
		}
		if (seekBarTimer != null) {
			seekBarTimer.cancel();
			seekBarTimer = null;
		}
		stopProgressTimer();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.findItem(AppResources.id.menu_skip_setting);
		if (item != null) {
			item.setVisible(true);
		}
		item = menu.findItem(AppResources.id.menu_continuous_playback);
		if (item != null) {
			item.setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResumeWithServiceConnected() {
		// Rebuilds the views and restarts polling; until the first PLAYING clears autoPlay, each
		// resume also sends play with the controls disabled.
		chapterNavRequested = false;
		initContentView();
		startSeekBarTimer();
		startProgressTimer();
		trackChanging = false;
		if (autoPlay) {
			setPlaybackControlsState(false);
			controlPoint.play();
		}
	}

	@Override
	protected void onWithServiceConnected() {
		// The playlist and rating limit are read before initContentView fills in the details.
		// positionTicker is created before anything can call setPlaybackControlsState, which uses
		// it; initContentView does not.
		super.onWithServiceConnected();

		deviceUdn = getCurrentInfo().getUdn();
		rendererUdn = DmpHelper.getDmr();

		Bundle extras = getIntent().getExtras();
		initPlayList(extras);

		hasParentalRating = extras
				.containsKey("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity.OPTION_RATING");
		if (hasParentalRating) {
			parentalRating = extras
					.getInt("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity.OPTION_RATING");
		}
		
		checkingSameContent = false;
		skipIndicatorActive = false;
		loadingNewContent = true;

		initContentView();

		positionTicker = DmpHelper2.createDefaultProvider();
		positionTicker.setActivity(this);

		transportState = null;
		wasPlaying = false;
		// If controlPoint cannot be initialised, the item's resume point is reset to 0, and
		// playbackFinished keeps onPause from saving over it.
		if (!controlPoint.initialize(this, this, this, getCurrentInfo().getDidlXml(), getCurrentInfo()
				.getIndexInXml())) {
			playbackFinished = true;
			updateHistory(getCurrentInfo(), 0);
			showErrorDialog();
		}

		setChapterListButtons();

		// first playback
		startSeekMsec = getIntent().getIntExtra("seekToMSec", 0);
		autoPlay = getIntent().getBooleanExtra("autoPlay", true);

		// History recording follows the intent flag, and the first entry starts at the requested
		// start position.
		recordHistoryEnabled = extras.getBoolean("recordingPlaybackHistory");
		recordHistory(playList.getCurrentObject(), startSeekMsec);
	}
}
