/*
 * Plays audio items from a MediaPlayList through a MediaPlayerController and exposes control to
 * bound clients through the IMediaPlayerServiceImpl binder stub. init builds the playlist from the
 * client's Bundle and prepares the current item: preparePlay builds the player from
 * createMediaSourceInfo, and prepareAsync starts asynchronous preparation. onPrepared starts
 * playback only if play was requested while the player was still preparing. Item changes and
 * playlist completion arrive from the playlist and are posted to the handler, where
 * playNextObjectInfo rebuilds the player and resumes if isPlaying is set. While playing, the
 * service holds audio focus and a foreground notification, and it stops itself when the playlist
 * completes, on release, on the pause broadcast, or when an idle client unbinds.
 */
package com.belrobex.dixim.android.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.definitions.SettingsProviderContract;
import com.belrobex.dixim.android.mediaplayer.AndroidMediaPlayerController;
import com.belrobex.dixim.android.mediaplayer.MediaPlayerController;
import com.belrobex.dixim.android.mediaplayer.MediaSourceInfo;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlParseUtil;
import com.belrobex.dixim.android.util.MediaInfo;
import com.belrobex.dixim.android.util.MediaPlayList;
import com.belrobex.dixim.android.util.PlayListInfo;
import com.belrobex.dixim.android.util.PlaybackHistory;
import com.belrobex.dixim.android.util.SettingHelper;
import com.belrobex.dixim.android.util.TimeUtil;

import java.io.IOException;

public class MusicPlayerService extends Service implements MediaPlayerController.OnCompletionListener,
		MediaPlayerController.OnPreparedListener, MediaPlayerController.OnErrorListener,
		MediaPlayList.OnChangeCurrentDidlObjectInfoListener, MediaPlayList.MediaInfoValidator {

	/**
	 * Action of the intent built by createIntentForStartMusicActivity. Prefixing the class name
	 * keeps it distinct from other apps' actions.
	 */
	public static String ACTION_MUSIC_PLAYER_VIEW = MusicPlayerService.class
			.getName() + ".ACTION_MUSIC_PLAYER_VIEW";

	/**
	 * Repeat modes held in repeatMode and saved under "MUSIC_REPEAT". setRepeatMode maps ONE to
	 * player looping, ALL to playlist repeat, and any other value to OFF.
	 */
	public static final int REPEAT_MODE_OFF = 0;
	public static final int REPEAT_MODE_ONE = 1;
	public static final int REPEAT_MODE_ALL = 2;

	/**
	 * Codes passed to IMediaPlayerServiceListener.onError.
	 */
	public static final int ERROR_COULD_NOT_PLAY = 0;
	public static final int ERROR_COULD_NOT_SEEK = 1;

	public static final int ERROR_COULD_NOT_GET_MEDIA_INFO = 2;
	public static final int ERROR_TIMEOUT_MEDIA_SERVER = 3;

	/**
	 * Used by previous(). At a position of 2500 ms it moves to the previous item. At 4000 ms it
	 * restarts the current item with seek(0).
	 */
	private static final int PREV_OR_SEEK_THRESHOLD = 3000;

	 private static final String[] supportedAudioProfiles = {
			"AAC_ISO",
			"AAC_ISO_320",
			"AAC_ADTS", "AAC_ADTS_320",
			"MP3", };

	/**
	 * Replaced on every init and set to null in onDestroy. It stays null until the first init, so
	 * most callers check for null first.
	 */
	private MediaPlayList playlist = null;

	private MediaPlayerController mediaPlayer;

	/**
	 * Records a play request that arrived before the player was ready, either while PREPARING or
	 * after re-preparing from STOPPED. onPrepared consumes it and starts playback.
	 */
	private boolean isStartingPlayOnPrepared = false;

	/**
	 * Client callback set through the binder. It may be null, and every notification checks for
	 * that first.
	 */
	private IMediaPlayerServiceListener iMediaPlayerListener;

	private int repeatMode = REPEAT_MODE_OFF;

	private boolean mute = false;

	private AudioManager audioManager;

	private PauseReceiver receiver = new PauseReceiver();
	/**
	 * Whether the user wants playback to continue. It is set when playback starts and cleared by
	 * pause. playNextObjectInfo reads it to decide whether the next item starts on its own.
	 */
	private boolean isPlaying = false;

	/**
	 * Read from the init Bundle, defaulting to false. When true, onCompletion writes a playback
	 * history entry for each finished item.
	 */
	private boolean recordingHistory = true;

	/**
	 * When set, ERROR_COULD_NOT_PLAY reports are suppressed. PauseReceiver sets it; play,
	 * prepareAsync and onPrepared clear it.
	 */
	private boolean isNoDisplayError = false;

	private SettingHelper settingHelper = new SettingHelper(
			SettingsProviderContract.playerSettingsUri);

	private AudioPlugMonitoring audioPlugMonitoring = null;

	/**
	 * Set when the audio plug is removed before playback has started. onPrepared then applies the
	 * pause it postponed. init and onCompletion clear it.
	 */
	private boolean isForcePauseForRemoveAudioPlug = false;

	private PlayListInfo playListInfo = null;

	/**
	 * Defaults to true. Its negation is passed to AndroidMediaPlayerController, and it is
	 * forwarded to the player activity.
	 */
	private boolean isIgnoreDLNAMode = true;

	private boolean mIsRemoteDeviceConnected = false;

	/**
	 * Guards stopSelf so it runs at most once. Nothing in this class resets it.
	 */
	private boolean isStopSelf = false;

	/**
	 * Tracks whether audio focus is held, so repeated request and abandon calls do not repeat the
	 * AudioManager call.
	 */
	private boolean gainAudioFocus = false;

	/**
	 * Limits the repeat-one retry in onError to one attempt. onPrepared and playNextObjectInfo
	 * clear it.
	 */
	private boolean isRetryingPlay = false;

	/**
	 * Created in onCreate, so it posts to the main thread. Playlist callbacks are posted here so
	 * that player rebuilds happen on that thread.
	 */
	private Handler handler;

	/**
	 * Returns early when focus is not held, so it can be called from any teardown path.
	 */
	private void abandonAudioFocus() {
		if (audioManager == null) {
			return;
		}

		if (!gainAudioFocus) {
			return;
		}

		audioManager.abandonAudioFocus(afChangeListener);
		gainAudioFocus = false;
	}

	/**
	 * pause drops focus and the notification and notifies the client; then the player activity is
	 * brought to the front. The flags include NEW_TASK because the context may not be an activity.
	 */
	private void actionRemovedAudioPlug(Context context) {

		pause();
		context.startActivity(createIntentForStartMusicActivity());
	}

	private void cancelNotification() {
		stopForeground(true);
	}

	private void closeMediaPlayerSession() {

		release();
	}

	/**
	 * Ignores the completion while the player is started, preparing, prepared or still playing. A
	 * player in error ends the session without notifying the client. Any other state notifies the
	 * client, removes the notification and stops the service.
	 */
	private void completePlayList() {

		if (this.mediaPlayer != null) {
			switch (mediaPlayer.getState()) {
			case STARTED:
			case PREPARING:
			case PREPARED:
				return;
			default:
				if (mediaPlayer.isPlaying()) {
					return;
				}
				if (mediaPlayer.isError()) {
					cancelNotification();
					unbindDmpServiceAndStopSelf();
					return;
				}
			}
		}

		if (iMediaPlayerListener != null) {
			try {
				iMediaPlayerListener.onChangedState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		cancelNotification();
		unbindDmpServiceAndStopSelf();
	}

	/**
	 * Builds an explicit intent for the player activity that carries the current playlist info and
	 * mode flags so the activity can rebuild its view. CLEAR_TOP reuses an existing instance
	 * instead of stacking a new one.
	 */
	private Intent createIntentForStartMusicActivity() {

		Intent musicIntent = new Intent(ACTION_MUSIC_PLAYER_VIEW);
		musicIntent
				.setClassName(DmpConstants.DMP_PACKAGE_NAME,//
						"com.belrobex.dixim.android.dmp.LocalPlayerTranslucentActivity");

		
		musicIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		musicIntent.putExtra("palylistInfo", playListInfo);
		musicIntent.putExtra("isIgnoreDLNAMode", isIgnoreDLNAMode);
		musicIntent.putExtra("isRemoteDeviceConnected",
				mIsRemoteDeviceConnected);

		return musicIntent;
	}

	/**
	 * Mediaのデータからメディアプレイヤに必要な情報を生成
	 */
	private MediaSourceInfo createMediaSourceInfo(DidlObjectInfo mediaInfo)
			throws IOException {
		
		// A missing URL or MIME type raises IOException, which preparePlay catches and turns into
		// a false return. Optional numeric and boolean fields default to 0 or false when absent.
		String resourceUrl = mediaInfo.getResourceUrl();

		if (resourceUrl == null) {
			throw new IOException("resourceUrl not found");
		}

		Uri uri = Uri.parse(resourceUrl);

		String mimetype = mediaInfo.getMimeType();

		if (mimetype == null) {
			throw new IOException("mimeType not found");
		}

		long size = 0;
		if (mediaInfo.getSize() != null) {
			size = mediaInfo.getSize();
		}

		long duration = 0;

		// A missing duration string is converted as "0", so the resulting duration is whatever
		// TimeUtil yields for that string rather than a null.
		duration = TimeUtil.getDurationMsec(
				(mediaInfo.getDuration() != null) ? mediaInfo.getDuration()
						: "0");

		int bitrate = 0;

		if (mediaInfo.getBitrate() != null) {
			bitrate = mediaInfo.getBitrate();
		}

		boolean isByteSeek = false;

		if (mediaInfo.getIsSupportedByteSeek() != null) {
			isByteSeek = mediaInfo.getIsSupportedByteSeek();
		}

		boolean isTimeSeek = false;

		if (mediaInfo.getIsSupportedTimeSeek() != null) {
			isTimeSeek = mediaInfo.getIsSupportedTimeSeek();
		}

		boolean isStreaming = false;

		if (mediaInfo.getIsAvailableConnectionStalling() != null) {
			isStreaming = mediaInfo.getIsAvailableConnectionStalling();
		}

		// Reads the DLNA.ORG_PN field from the item's additional info.
		String dlnaProfile = DidlParseUtil.getValue(
				mediaInfo.getAdditionalInfo(), "DLNA.ORG_PN");

		// Local files get byte seek and the streaming flag regardless of their metadata.
		if (isLocalFile(mediaInfo)) {
			isByteSeek = true;
			isStreaming = true;
		}

		MediaSourceInfo oinfo = new MediaSourceInfo(uri, mimetype, size,
				duration, bitrate, isByteSeek, isTimeSeek, isStreaming,
				dlnaProfile);

		return oinfo;
	}

	/**
	 * The item argument is not used. Every item gets an AndroidMediaPlayerController whose DLNA
	 * flag is the opposite of isIgnoreDLNAMode.
	 */
	private MediaPlayerController createPlayerController(DidlObjectInfo info) {

		return new AndroidMediaPlayerController(this,
				(isIgnoreDLNAMode ? false : true));
	}

	/**
	 * Returns 0 when there is no player or the controller throws, so callers never receive an
	 * exception.
	 */
	private int getCurrentPosition() {

		if (mediaPlayer == null) {
			return 0;
		}

		try {
			return mediaPlayer.getCurrentPosition();
		} catch (Exception e) {
			return 0;
		}

	}

	/**
	 * Uses the player's duration in states where it is valid and falls back to the item's metadata
	 * otherwise. For example, while PREPARING the player is not queried and the metadata value is
	 * returned. A player value of 0 also falls back to the metadata.
	 */
	private int getDuration() {

		if (mediaPlayer == null) {
			return 0;
		}

		MediaInfo mediaFromList = this.playlist.getCurrentObject();
		if (mediaFromList == null) {
			return 0;
		}
		
		MediaInfo currentMedia = new MediaInfo(mediaFromList);

		int duration = 0;

		switch (mediaPlayer.getState()) {
		case STARTED:
		case PREPARED:
		case PLAYBACK_COMPLETED:
		case STOPPED:
		case PAUSED:
			try {
				duration = mediaPlayer.getDuration();
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}

		if (duration != 0) {
			return duration;
		}

		return currentMedia.getDurationMsec();
	}

	/**
	 * A missing player reports ERROR. The binder sends this value to clients as its ordinal.
	 */
	private MediaPlayerController.PlayState getMediaPlayerStatus() {

		if (mediaPlayer == null) {
			return MediaPlayerController.PlayState.ERROR;
		}

		return mediaPlayer.getState();
	}

	private int getRepeatMode() {

		return repeatMode;
	}

	/**
	 * In ready states it relies on getDuration being non-zero. In other states it only checks that
	 * the item carries a duration string.
	 */
	private boolean hasDuration() {

		if (mediaPlayer == null) {
			return false;
		}

		boolean hasDuration = false;

		switch (mediaPlayer.getState()) {
		case STARTED:
		case PREPARED:
		case PLAYBACK_COMPLETED:
		case STOPPED:
		case PAUSED:
			if (getDuration() != 0) {
				hasDuration = true;
			}
			break;
		default:
			if (playlist.getCurrentObject() != null) {
				if (playlist.getCurrentObject().getDuration() != null) {
					hasDuration = true;
				}
			}
		}

		return hasDuration;
	}

	/**
	 * Order matters here. The flags are read first because createPlayerController reads
	 * isIgnoreDLNAMode. The old playlist is unbound before the new one replaces it. The listeners
	 * are set before preparation starts. Repeat and shuffle are restored afterwards, when the
	 * playlist exists for setRepeatMode and setShuffle to act on.
	 */
	private void init(Bundle data) throws RemoteException,
			IllegalArgumentException {

		try {

			isForcePauseForRemoveAudioPlug = false;

			recordingHistory = data.getBoolean("recordingPlaybackHistory");

			isIgnoreDLNAMode = data.getBoolean("isIgnoreDLNAMode", true);

			mIsRemoteDeviceConnected = data.getBoolean(
					"isRemoteDeviceConnected", false);

			playListInfo = (PlayListInfo) data.getSerializable("palylistInfo");

			if (playlist != null) {
				playlist.unbindDmpService();
				playlist = null;
			}

			this.playlist = MediaPlayList.createMediaPlayList(this, data,
					playListInfo);

			/**
			 * プレイリスト設定
			 */
			playlist.setPlayListListener(this);
			playlist.setIsPlayableMedia(this);

			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}

			// Prepares without starting, so onPrepared only notifies the client and playback waits
			// for an explicit play. prepareAsync builds the player again only if the one just
			// created is not in INITIALIZED state.
			preparePlay(playlist.getCurrentObject());
			prepareAsync();

			repeatMode = settingHelper.getData(getContentResolver(),
					"MUSIC_REPEAT");

			// The settings lookup returns -1 when no value is stored, which is treated as OFF.
			setRepeatMode(repeatMode == -1 ? 0 : repeatMode);

			int shuffle = settingHelper.getData(getContentResolver(),
					"MUSIC_SHUFFLE");
			// Shuffle is stored as 1 or 0. Both -1 (not stored) and 0 mean off.
			setShuffle(shuffle == -1 ? false : shuffle == 0 ? false : true);

			initInterfaceMediaPlayList();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * If the plug is pulled while STARTED, playback pauses at once. In the listed not-yet-playing
	 * states a flag is set so onPrepared pauses later. PAUSED and STOPPED need no action.
	 */
	private void initAudioPlugListener() {

		AudioPlugMonitoring.AudioPlugListener listener = new AudioPlugMonitoring.AudioPlugListener() {

			@Override
			public void onRemoveAudioPlug(Context context, Intent intent) {

				if (mediaPlayer == null) {
					return;
				}

				switch (mediaPlayer.getState()) {
				case STARTED:
					actionRemovedAudioPlug(context);
					break;
				case PREPARING:
				case PREPARED:
				case IDLE:
				case INITIALIZED:
				case ERROR:
				case PLAYBACK_COMPLETED:
				case END:
					isForcePauseForRemoveAudioPlug = true;
					break;
				default:
					break;
				}

				return;
			}
		};

		audioPlugMonitoring = new AudioPlugMonitoring(this, listener);
		audioPlugMonitoring.registerReceiver();
	}

	private void initInterfaceMediaPlayList() {

		/**
		 * プレイリストエラー通知
		 */
		playlist.setErrorMediaPlayList(new MediaPlayList.OnErrorMediaPlayListListener() {

			@Override
			public void onErrorMediaPlayList(int type, int index) {

				if (playlist == null) {
					return;
				}

				// Type 0 reports ERROR_COULD_NOT_GET_MEDIA_INFO and releases the player, which
				// ends the session. Type 1 skips the failed index and prefetches past it. Type 2
				// reports ERROR_TIMEOUT_MEDIA_SERVER without releasing. Other types are ignored.
				switch (type) {
				case 0:
					listenerOnError(ERROR_COULD_NOT_GET_MEDIA_INFO);
					cancelNotification();
					break;
				case 1:
					requestPrefetchMediaInfo(index);
					break;
				case 2:
					listenerOnError(ERROR_TIMEOUT_MEDIA_SERVER);
					cancelNotification();
					break;
				}
			}

			private void listenerOnError(int what) {

				
				try {
					if (what == ERROR_COULD_NOT_GET_MEDIA_INFO) {
						release();
					}

					if (iMediaPlayerListener != null) {
						iMediaPlayerListener.onError(what);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			// Neighbours are compared before the index is marked unplayable, because marking it
			// first would remove it from the next and previous search. Example: with current index
			// 4 and the prefetch of 5 failing, the next playable index after 5 (say 6) is
			// prefetched and 5 is marked unplayable.
			private void requestPrefetchMediaInfo(int index) {

				int indexPlayableNext = -1;

				if (playlist.getPlaylistIndexPlayableNext(playlist
						.getCurrentIndex()) == index) {

					indexPlayableNext = playlist.getPlaylistIndexPlayableNext(index);
				
				} else if (playlist.getPlaylistIndexPlayablePrevious(playlist
						.getCurrentIndex()) == index) {
				
					indexPlayableNext = playlist.getPlaylistIndexPlayablePrevious(index);
				
				}

				playlist.setIsPlayableOfObject(index, false);

				if (indexPlayableNext >= 0) {
					playlist.prefetchMediaInfo(indexPlayableNext);
				}
			}
		});

		// When the playlist reaches an unplayable item, these listeners keep moving in the same
		// direction. Each move installs the matching listener first, through
		// setNextPlayListListener or setPreviousPlayListListener.
		nextNotPlayableListener = new MediaPlayList.OnReceiveNotPlayableMediaInfoListener() {

			@Override
			public boolean onReceiveNotPlayableMediaInfo(MediaInfo mediaInfo) {

				return next();
			}
		};
		previousNotPlayableListener = new MediaPlayList.OnReceiveNotPlayableMediaInfoListener() {

			@Override
			public boolean onReceiveNotPlayableMediaInfo(MediaInfo mediaInfo) {

				return previous();
			}
		};
	}

	/**
	 * Local means protocol "internal" together with a "file" URI scheme.
	 */
	private boolean isLocalFile(DidlObjectInfo mediaInfo) {

		boolean isLocalFile = false;

		String resourceUrl = mediaInfo.getResourceUrl();

		if (resourceUrl == null) {
			return isLocalFile;
		}

		Uri uri = Uri.parse(resourceUrl);

		return ((mediaInfo.getProtocol().equals("internal"))//
		&& (uri.getScheme().equals("file")));
	}

	private boolean isPlaying() {

		if (mediaPlayer == null) {
			return false;
		}

		try {
			return mediaPlayer.isPlaying();
		} catch (Exception e) {
			return false;
		}

	}

	private boolean isShuffle() {

		if (playlist == null) {
			return false;
		}
		return playlist.isShuffle();
	}

	/**
	 * Lets onDestroy call stop only in states where stopping is allowed.
	 */
	private boolean isStatusCanStop() {

		switch (getMediaPlayerStatus()) {
		
			case STARTED:
			case PREPARED:
			case PLAYBACK_COMPLETED:
			case STOPPED:
			case PAUSED:
				return true;
			default:
				return false;
		}

	}

	/**
	 * init registers this service as the playlist's listener, so the item change comes back
	 * through onChangeCurrentDidlObjectInfo.
	 */
	private boolean next() {

		if (playlist == null) {
			return false;
		}

		return playlist.next();
	}

	/**
	 * Clearing isPlaying keeps playNextObjectInfo from starting the next item on its own.
	 */
	private void pause() {

		if (mediaPlayer == null) {
			return;
		}

		mediaPlayer.pause();

		isPlaying = false;

		abandonAudioFocus();
		cancelNotification();

		if (iMediaPlayerListener != null) {
			try {
				iMediaPlayerListener.onChangedState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Audio focus is required first. STARTED does nothing. PREPARING defers the start to
	 * onPrepared. PREPARED, PLAYBACK_COMPLETED and PAUSED start now. STOPPED re-prepares and
	 * defers the start. Any other state, or no player, gives focus back and returns false.
	 * Deferred cases also return true.
	 */
	private boolean play() {

		try {

			if (!requestAudioFocus()) {
				return false;
			}

			isNoDisplayError = false;
			isStartingPlayOnPrepared = false;

			if (this.mediaPlayer != null) {
				switch (mediaPlayer.getState()) {
				case STARTED:
					break;
				case PREPARING:
					isStartingPlayOnPrepared = true;
					break;
				case PREPARED:
				case PLAYBACK_COMPLETED:
				case PAUSED:
					mediaPlayer.start();
					isPlaying = true;
					showNotification();
					if (iMediaPlayerListener != null) {
						iMediaPlayerListener.onChangedState();
					}

					return true;
				case STOPPED:
					prepareAsync();
					isStartingPlayOnPrepared = true;
					break;
				default:
					abandonAudioFocus();
					return false;
				}
			} else {
				abandonAudioFocus();
				return false;
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Runs on the handler. It discards the old player and builds one for the playlist's current
	 * item. A failed build reports ERROR_COULD_NOT_PLAY and stops here, unless reports are
	 * suppressed or no client is attached. The repeat mode is reapplied because looping belongs to
	 * the new controller. The closing play() finds the new player PREPARING, so the start happens
	 * in onPrepared.
	 */
	private void playNextObjectInfo(MediaInfo info) {

		isRetryingPlay = false;

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (!prepareAsync()) {
			if (iMediaPlayerListener != null) {
				if (!isNoDisplayError) {
					try {
						iMediaPlayerListener.onError(ERROR_COULD_NOT_PLAY);
					} catch (RemoteException e) {
					}
					return;
				}
			}
		}

		setRepeatMode(repeatMode);

		if (iMediaPlayerListener != null) {
			try {
				iMediaPlayerListener.onChangeCurrentMediaInfo(new MediaObjectInfo(info));
			} catch (RemoteException e) {
				return;
			}
		}

		if (isPlaying == true) {
			play();
		}

	}

	/**
	 * mediaPlayerを初期状態にし、再生可能状態にする
	 */
	private boolean prepareAsync() {

		isNoDisplayError = false;

		// A player that is already playing is left alone. A paused one is resumed, so this method
		// also serves as resume.
		if (this.mediaPlayer != null) {
			if (this.mediaPlayer.isPlaying()) {
				return true;
			}

			if (mediaPlayer.isPaused()) {
				mediaPlayer.start();
				isPlaying = true;
				showNotification();
				if (iMediaPlayerListener != null) {
					try {
						iMediaPlayerListener.onChangedState();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		}

		// Only a player left in INITIALIZED state is reused. Otherwise one is built from the
		// playlist's current item before preparing.
		if (mediaPlayer == null
				|| mediaPlayer.getState() != MediaPlayerController.PlayState.INITIALIZED) {
			if (playlist == null || playlist.getCurrentObject() == null) {
				return false;
			}
			if (!preparePlay(playlist.getCurrentObject())) {
				return false;
			}
		}

		try {
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Always discards any existing player and registers this service for completion, prepared and
	 * error events. It returns false for a null item or when building the source or player throws.
	 */
	private boolean preparePlay(MediaInfo info) {

		if (info == null) {
			return false;
		}

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		try {

			mediaPlayer = createPlayerController(info);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setDataSource(createMediaSourceInfo(info));

			return true;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * When playlist.previous() refuses, for example at the first item, the current item restarts
	 * from 0 instead.
	 */
	private boolean previous() {

		if (playlist == null) {
			return false;
		}

		if (getCurrentPosition() <= PREV_OR_SEEK_THRESHOLD) {
			if (playlist.previous()) {
				return true;
			}
		}

		try {
			seek(0);
			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Full teardown. Besides freeing the player, it drops focus and the notification and stops the
	 * service. finishMediaPlayer and the media-info error path use it to end the session.
	 */
	private void release() {

		if (mediaPlayer == null) {
			return;
		}
		mediaPlayer.release();
		mediaPlayer = null;

		abandonAudioFocus();
		cancelNotification();
		unbindDmpServiceAndStopSelf();

		if (iMediaPlayerListener != null) {
			try {
				iMediaPlayerListener.onChangedState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requests AUDIOFOCUS_GAIN on STREAM_MUSIC. It returns true at once if focus is already held,
	 * and false without an AudioManager or when the request is denied.
	 */
	private boolean requestAudioFocus() {

		if (audioManager == null) {
			return false;
		}

		if (gainAudioFocus) {
			return true;
		}
		
		if (audioManager.requestAudioFocus(afChangeListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			gainAudioFocus = true;
			return true;
		}
		
		return false;
	}

	/**
	 * Rebuilds from scratch: release, preparePlay, prepareAsync and then play, which defers the
	 * start to onPrepared. Each failed step reports ERROR_COULD_NOT_PLAY unless reports are
	 * suppressed.
	 */
	private boolean retryPlay() {

		try {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}

			if (playlist.getCurrentObject() == null) {
				if (iMediaPlayerListener != null) {
					if (!isNoDisplayError) {
						iMediaPlayerListener.onError(ERROR_COULD_NOT_PLAY);
					}
				}
				return false;
			}

			if (!preparePlay(playlist.getCurrentObject())) {
				if (iMediaPlayerListener != null) {
					if (!isNoDisplayError) {
						iMediaPlayerListener.onError(ERROR_COULD_NOT_PLAY);
					}
				}
				return false;
			}
			if (!prepareAsync()) {
				if (iMediaPlayerListener != null) {
					if (!isNoDisplayError) {
						iMediaPlayerListener.onError(ERROR_COULD_NOT_PLAY);
					}
				}
				return false;
			}
			play();

			return true;
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Seeks are silently ignored outside the listed states. An IllegalStateException is reported
	 * as ERROR_COULD_NOT_SEEK instead of being thrown.
	 */
	private void seek(int msec) throws RemoteException {

		if (mediaPlayer == null) {
			return;
		}

		try {
			switch (mediaPlayer.getState()) {
			case STARTED:
			case PREPARED:
			case PLAYBACK_COMPLETED:
			case PAUSED:
				mediaPlayer.seekTo(msec);
				break;
			default:
				break;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			if (iMediaPlayerListener != null) {
				iMediaPlayerListener.onError(ERROR_COULD_NOT_SEEK);
			}
		}
	}

	/**
	 * Assigned in initInterfaceMediaPlayList during init. Before init it is null.
	 */
	protected MediaPlayList.OnReceiveNotPlayableMediaInfoListener nextNotPlayableListener = null;

	private void setNextPlayListListener() {

		if (this.playlist == null) {
			return;
		}

		this.playlist.setNotPlayableListener(nextNotPlayableListener);

	}

	protected MediaPlayList.OnReceiveNotPlayableMediaInfoListener previousNotPlayableListener = null;

	private void setPreviousPlayListListener() {

		if (this.playlist == null) {
			return;
		}

		this.playlist.setNotPlayableListener(previousNotPlayableListener);
	}

	/**
	 * Does nothing before init. Looping applies to the current controller only, which is why
	 * playNextObjectInfo calls this again after each rebuild. The argument is saved for the next
	 * init.
	 */
	private void setRepeatMode(int repeatMode) {

		if (playlist == null) {
			return;
		}

		if (repeatMode == REPEAT_MODE_ALL) {
			playlist.setRepeat(true);
			if (mediaPlayer != null) mediaPlayer.setLooping(false);
			this.repeatMode = REPEAT_MODE_ALL;
		} else {
			playlist.setRepeat(false);
			if (repeatMode == REPEAT_MODE_ONE) {
				if (mediaPlayer != null) mediaPlayer.setLooping(true);
				this.repeatMode = REPEAT_MODE_ONE;
			} else {
				if (mediaPlayer != null) mediaPlayer.setLooping(false);
				this.repeatMode = REPEAT_MODE_OFF;
			}
		}

		settingHelper.setData(getContentResolver(),
				"MUSIC_REPEAT", repeatMode);

		if (iMediaPlayerListener != null) {
			try {
				iMediaPlayerListener.onChangeRepeatMode();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Saves 1 or 0, which init reads back under "MUSIC_SHUFFLE".
	 */
	private void setShuffle(boolean shuffle) {

		if (playlist == null) {
			return;
		}
		playlist.setShuffle(shuffle);
		
		if (shuffle) {
			settingHelper.setData(getContentResolver(),
					"MUSIC_SHUFFLE", 1);
		} else {
			settingHelper.setData(getContentResolver(),
					"MUSIC_SHUFFLE", 0);
		}

		if (iMediaPlayerListener != null) {
			try {
				iMediaPlayerListener.onChangeShuffleMode();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Puts the service in the foreground with an ongoing notification whose tap reopens the player
	 * activity. Notification id 1 is reused, so repeated calls replace the same notification.
	 * FLAG_IMMUTABLE is added from API 23 onward.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showNotification() {

		if (playlist == null) {
			return;
		}

		MediaInfo currentMedia = playlist.getCurrentObject();

		if (currentMedia == null) {
			return;
		}

		Intent notificationIntent = createIntentForStartMusicActivity();

		PendingIntent contentIntent;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			contentIntent = PendingIntent
					.getActivity(
							this,
							0,
							notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT
									| PendingIntent.FLAG_IMMUTABLE);
		} else {
			contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this, "service");
		int icon = R.drawable.ic_stat_sys_music;
		Notification notice = builder.setSmallIcon(icon)
				.setWhen(0L).setContentIntent(contentIntent)
				.setOngoing(true)
				.setContentTitle(getText(R.string.player_app_name))
				.setContentText(getText(R.string.playing_music_msg)).build();

		startForeground(1, notice);
		
		
	}

	/**
	 * Keeps the player allocated. A later play from STOPPED re-prepares it.
	 */
	private void stop() {

		if (mediaPlayer == null) {
			return;
		}
		mediaPlayer.stop();

		abandonAudioFocus();
		cancelNotification();
	}

	private boolean useDLNAModePlayer(DidlObjectInfo info) {

		return false;
	}

	/**
	 * Reached from completion, release, the pause broadcast, unbind and onDestroy. The isStopSelf
	 * guard makes stopSelf run once while the playlist is still unbound each time.
	 */
	private void unbindDmpServiceAndStopSelf() {

		if (playlist != null) {
			playlist.unbindDmpService();
		}

		if (!isStopSelf) {
			isStopSelf = true;
			stopSelf();
		}
	}

	// public メソッド
	public boolean canPause() {

		if (mediaPlayer == null) {
			return false;
		}

		return mediaPlayer.isSupportedPause();

	}

	public boolean canSeek() {

		if (mediaPlayer == null) {
			return false;
		}

		return mediaPlayer.isSupportedSeek();
	}

	public boolean isMute() {

		return mute;
	}

	/** プレイリストへの追加基準 */
	@Override
	public boolean isPlayableMedia(MediaInfo info) {

		// Validator the playlist uses to decide which items it accepts. An item must have a
		// resource URL and be an audio item.
		if ((info == null) || (info.getResourceUrl() == null)) {
			return false;
		}

		return info.isAudioItem();
	}

	@Override
	public IBinder onBind(Intent data) {

		// Each bind gets a new stub. All stubs act on this service's shared state.
		return new IMediaPlayerServiceImpl();

	}

	/**
	 * プレイリストによる再生対象Mediaが通知される。
	 */
	@Override
	public void onChangeCurrentDidlObjectInfo(MediaInfo object)
			throws RemoteException {
		
		// Posting moves the player rebuild onto the handler's thread instead of the thread on
		// which the playlist reports the change.
		final MediaInfo objetInfo = object;

		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				
				playNextObjectInfo(objetInfo);
			}
		};
		
		handler.post(task);

	}

	@Override
	public void onCompletePlayList() {

		// Posted for the same reason, so completion is handled in order with item changes.
		Runnable completePlaylist = new Runnable() {
			
			@Override
			public void run() {
				
				completePlayList();
			}
		};
		
		handler.post(completePlaylist);

	}

	/**
	 * 1曲再生完了時のイベント
	 */
	@Override
	public void onCompletion(MediaPlayerController mediaPlayer, boolean currentMediaPlayStartStateCompleted) {

		// Writes a history entry only when recording is on and the player is not in error. It then
		// installs the next-direction listener and advances the playlist.
		isForcePauseForRemoveAudioPlug = false;
		abandonAudioFocus();

		if (recordingHistory) {
			if (this.mediaPlayer != null) {
				if (!this.mediaPlayer.isError()) {
					DidlObjectInfo didlObject = playlist.getCurrentObject();
					if (didlObject != null) {
						String udn = didlObject.getUdn();

						String objectId = didlObject.getObjectId();
						String title = didlObject.getTitle();
						String albumName = didlObject.getAlbum();
						String artistName = didlObject.getArtist();
						String genre = didlObject.getGenre();
						String duration = didlObject.getDuration();

						PlaybackHistory.addMusicPlaybackHistory(
								getContentResolver(), udn, objectId, title,
								albumName, artistName, genre, duration);
					}
				}
			}
		}

		setNextPlayListListener();
		next();
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Playlist callbacks are posted to this handler, so it must exist before init can run.
		handler = new Handler();

		mediaPlayer = null;

		setIMediaPlayerListener(null);

		receiver.register(this);

		audioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);

		initAudioPlugListener();

	}

	/**
	 * setMute(false) uses audioManager, so it must run before audioManager is set to null. The
	 * player is stopped only in states that allow it and is then released.
	 */
	@Override
	public void onDestroy() {

		stopForeground(true);
		unbindDmpServiceAndStopSelf();

		abandonAudioFocus();

		cancelNotification();
		
		if (mediaPlayer != null) {
			if (isStatusCanStop()) {
				mediaPlayer.stop();
			}

			mediaPlayer.release();
			mediaPlayer = null;
		}

		super.onDestroy();

		setMute(false);
		audioManager = null;
		mediaPlayer = null;
		playlist = null;
		receiver.unregister(this);
		audioPlugMonitoring.unregisterReceiver();

	}

	/**
	 * プレイヤエラー発生時のイベント
	 */
	@Override
	public boolean onError(MediaPlayerController mediaPlayer, int what,
			int extra) {

		abandonAudioFocus();

		if (iMediaPlayerListener != null) {
			// In repeat-one mode with a client attached, an error rebuilds the player and retries
			// the same item once until it prepares again. Returning true marks the error as handled.
			if (repeatMode == REPEAT_MODE_ONE && !isRetryingPlay) {
				isRetryingPlay = true;
				retryPlay();
				return true;
			}
		}

		// Only unknown and server-died errors notify the client and mark the current item
		// unplayable. All errors drop the notification.
		try {
			if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
				if (iMediaPlayerListener != null) {
					iMediaPlayerListener.onChangedState();
				}

				if (playlist != null) {
					playlist.setIsPlayableOfObject(playlist.getCurrentIndex(),
							false);
				}

				if (iMediaPlayerListener != null) {
					if (!isNoDisplayError) {
						iMediaPlayerListener.onError(ERROR_COULD_NOT_PLAY);
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		cancelNotification();
		return false;
	}

	/**
	 * MediaInfo再生準備完了時のイベント
	 */
	@Override
	public void onPrepared(MediaPlayerController mediaPlayer) {

		// Clearing isRetryingPlay lets a later error in repeat-one mode retry again.
		isNoDisplayError = false;
		isRetryingPlay = false;

		if (isStartingPlayOnPrepared) {
			isStartingPlayOnPrepared = false;
			
			this.mediaPlayer.start();
			
			isPlaying = true;
			showNotification();
		}
		
		if (iMediaPlayerListener != null) {
			try {
				iMediaPlayerListener.onChangedState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// Applies a plug removal that happened before playback started.
		if (isForcePauseForRemoveAudioPlug) {
			isForcePauseForRemoveAudioPlug = false;
			actionRemovedAudioPlug(this);
		}

		if (playlist.getCurrentObject() == null) {
			return;
		}

		// If the player's duration differs from the metadata, the client is told. For example,
		// metadata of 200000 ms and a player value of 201500 ms send onUpdateDration(201500).
		int currentDuration = getDuration();

		MediaInfo mediaFromList = this.playlist.getCurrentObject();
		
		MediaInfo currentMedia = new MediaInfo(mediaFromList);

		if (currentDuration != 0) {
			if (currentDuration != currentMedia.getDurationMsec()) {
				if (iMediaPlayerListener != null) {
					try {
						iMediaPlayerListener.onUpdateDration(currentDuration);
						iMediaPlayerListener.onChangedState();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// In idle states the service stops when the client unbinds. STARTED and PREPARING keep
		// running. Returning false means onRebind is not requested.
		switch (getMediaPlayerStatus()) {
		case PREPARED:
		case ERROR:
		case PLAYBACK_COMPLETED:
		case STOPPED:
		case PAUSED:
			unbindDmpServiceAndStopSelf();
			break;
		default:
			break;
		}

		return false;
	}

	public void setIMediaPlayerListener(IMediaPlayerServiceListener onChange) {

		this.iMediaPlayerListener = onChange;
	}

	/**
	 * Mutes STREAM_MUSIC through AudioManager. It does nothing when the value is unchanged.
	 */
	public void setMute(boolean mute) {

		if (this.mute == mute) {
			return;
		}

		this.mute = mute;

		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, this.mute);

		if (iMediaPlayerListener != null) {
			try {
				iMediaPlayerListener.onChangeMute();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	// 以下、内部クラス
	class IMediaPlayerServiceImpl extends IMediaPlayerService.Stub {

		public boolean canPause() throws RemoteException {

			return MusicPlayerService.this.canPause();
		}

		public boolean canSeek() throws RemoteException {

			return MusicPlayerService.this.canSeek();
		}

		public void finishMediaPlayer() throws RemoteException {

			// Ends the session through release, which also stops the service.
			closeMediaPlayerSession();
		}

		public MediaObjectInfo getCurrentObject() throws RemoteException {

			if (playlist == null) {
				return null;
			}

			if (playlist.getCurrentObject() == null) {
				return null;
			}

			return new MediaObjectInfo(playlist.getCurrentObject());
		}

		public int getCurrentPosition() throws RemoteException {

			return MusicPlayerService.this.getCurrentPosition();
		}

		public int getDuration() throws RemoteException {

			return MusicPlayerService.this.getDuration();
		}

		public int getMediaPlayerStatus() throws RemoteException {

			return MusicPlayerService.this.getMediaPlayerStatus().ordinal();
		}

		public int getRepeatMode() throws RemoteException {

			return MusicPlayerService.this.getRepeatMode();
		}

		public String getSortCriteria() throws RemoteException {

			if (playlist == null) {
				return null;
			}

			return playlist.getSortCriteria();
		}

		public int getTotal() throws RemoteException {

			if (playlist == null) {
				return 0;
			}

			return playlist.getTotal();
		}

		public boolean hasDuration() throws RemoteException {

			return MusicPlayerService.this.hasDuration();
		}

		public void init(Bundle data) throws RemoteException {

			MusicPlayerService.this.init(data);
		}

		public boolean isMute() throws RemoteException {

			return MusicPlayerService.this.isMute();
		}

		public boolean isPlaying() {

			return MusicPlayerService.this.isPlaying();
		}

		public boolean isShuffle() throws RemoteException {

			return MusicPlayerService.this.isShuffle();
		}

		public boolean next() throws RemoteException {

			// The next-direction listener is installed before moving, so unplayable items are
			// skipped forward.
			setNextPlayListListener();
			return MusicPlayerService.this.next();
		}

		public void pause() throws RemoteException {

			MusicPlayerService.this.pause();
		}

		public void play() throws RemoteException {

			// Turns a false return from play into ERROR_COULD_NOT_PLAY unless reports are
			// suppressed.
			if (!MusicPlayerService.this.play()) {
				if (iMediaPlayerListener != null) {
					if (!isNoDisplayError) {
						iMediaPlayerListener.onError(ERROR_COULD_NOT_PLAY);
					}
				}
			}
		}

		public boolean previous() throws RemoteException {

			// The previous-direction listener is installed so unplayable items are skipped
			// backward.
			setPreviousPlayListListener();
			return MusicPlayerService.this.previous();
		}

		public void seek(int msec) throws RemoteException {

			MusicPlayerService.this.seek(msec);
		}

		public void setMute(boolean mute) throws RemoteException {

			MusicPlayerService.this.setMute(mute);
		}

		public void setOnChangeMediaInfoListener(IMediaPlayerServiceListener l)
				throws RemoteException {

			MusicPlayerService.this.setIMediaPlayerListener(l);
		}

		public void setRepeatMode(int repeatMode) throws RemoteException {

			MusicPlayerService.this.setRepeatMode(repeatMode);
		}

		public void setShuffle(boolean shuffle) throws RemoteException {

			MusicPlayerService.this.setShuffle(shuffle);
		}

		public void stop() throws RemoteException {

			MusicPlayerService.this.stop();
		}

	}// class

	private class PauseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {

			// The flag is set before the state check, so it suppresses later error reports even
			// when nothing is playing. Only a playing player is paused, unmuted and shut down.
			isNoDisplayError = true;
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					pause();
					setMute(false);
					unbindDmpServiceAndStopSelf();
					return;
				}
			}
		}

		public Intent register(ContextWrapper context) {

			IntentFilter filter = new IntentFilter(DmpConstants.ACTION_PAUSE_MUSIC);
			return BroadcastIntentUtil.registerReceiverNotExported(context, this, filter);
		}

		public void unregister(ContextWrapper context) {

			context.unregisterReceiver(this);
		}

	}// class

	/**
	 * AudioFocus Listener 別アプリ再生時のイベントとして処理
	 */
	private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		// Every kind of focus loss, including a transient one that only asks for ducking, pauses
		// fully. pause also gives focus back, so playback does not resume when focus returns.
		public void onAudioFocusChange(int focusChange) {

			if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
					|| (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
					|| (focusChange == AudioManager.AUDIOFOCUS_LOSS)) {

				MusicPlayerService.this.pause();

			}
		}
	};

}// class
