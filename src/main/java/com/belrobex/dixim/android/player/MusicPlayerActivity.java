/*
 * Shows a music player screen that drives a separate MusicPlayerService through the
 * IMediaPlayerService binder interface. onCreate reads the media item, playlist and resume
 * position from the intent extras and starts the service. onStart binds to it, and
 * onServiceConnected either initialises and plays the new item or syncs the screen to whatever the
 * service already holds. The service then pushes changes back through the iListener callback,
 * whose handlers mostly post view refreshes to the main-thread handler. Two Timers drive the UI:
 * one polls the play position every 300 ms, and the other hides the volume bar after 2 s without
 * input.
 */
package com.belrobex.dixim.android.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.definitions.PermissionRequests;
import com.belrobex.dixim.android.mediaplayer.MediaPlayerController;
import com.belrobex.dixim.android.util.AribExternalCharConverter;
import com.belrobex.dixim.android.util.BitmapUtil;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlObjectInfoIntent;
import com.belrobex.dixim.android.util.LoadImageAsyncTask;
import com.belrobex.dixim.android.util.MediaInfo;
import com.belrobex.dixim.android.util.PermissionCheckActivity;
import com.belrobex.dixim.android.util.PlayListInfo;
import com.belrobex.dixim.android.util.TimeUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that plays music.
 *
 */
public class MusicPlayerActivity extends PermissionCheckActivity implements ServiceConnection
{
	/**
	 * True from onServiceConnected until onServiceDisconnected or onDestroy. onStart uses it to
	 * avoid binding twice, and onDestroy unbinds only when it is set.
	 */
	private boolean isBound = false;
	/**
	 * Binder proxy to the playback service. It is null before connection and after disconnection,
	 * so most helpers check it first, and getMediaPlayerState reports ERROR while it is null.
	 */
	private IMediaPlayerService iMediaPlayerService = null;


	private View playpauseButton;
	private Button shuffleButton;
	private Button repeatButton;
	private Button muteButton;
	private Button volumeButton;
	private Button pagebackButton;
	private ImageView imageView;
	private SeekBar seekBar;
	private TextView current;
	private TextView duration;
	private SeekBar volBar;
	private LinearLayout positionBlock;
	private LinearLayout volumeBlock;
	private MediaInfo currentMediaInfo;
	/**
	 * Framed album-art bitmap cached by the image loader. It is cleared on resume, on track change
	 * and before next or previous, so updateImageView fetches the thumbnail again instead of
	 * showing the old picture.
	 */
	private Bitmap loadedBitmap = null;

	/**
	 * The Handlers are created along with the activity on the main thread, so runnables posted
	 * from Timer threads or binder callbacks touch views there.
	 */
	private Handler seekBarHandler = new Handler();
	/**
	 * Repeating poll of the play position. It is replaced on every startSeekBarTimer and set to
	 * null when cancelled.
	 */
	private Timer seekBarTimer;

	/**
	 * Whether the seek bar's max has been set from the service's duration. Until it is, progress
	 * updates are skipped and updateSeekBar keeps the bar disabled.
	 */
	private boolean hasDuration = false;

	private Timer volumeBarTimer;
	/**
	 * True while the volume bar replaces the position bar. Volume keys in this mode go to
	 * adjustStreamVolumeDisplayedVolBar instead of the default handling.
	 */
	private boolean volumeMode = false;

	/**
	 * Resume position in milliseconds, taken from the seekToMSec extra. autoSeek marks that it
	 * still has to be applied, which updateSeekBar does once.
	 */
	private int currentPosition = 0;
	private boolean autoSeek = false;

	private Handler volumeBarHandler = new Handler();

	private static final String EXTRAS_RESOURCE_URL = "resourceUrl";

	private CommonOptionMenu option = new CommonOptionMenu();

	private Handler handler = new Handler();

	private AudioManager audioManager;

	/**
	 * Deserialised from the "palylistInfo" extra and may stay null. The relay button passes it on
	 * with the current index.
	 */
	private PlayListInfo playlistInfo = null;

	private MediaSessionCompat mMediaSession;

	/**
	 * Read from the isRemoteDeviceConnected extra; it decides whether the relay button is visible.
	 */
	private boolean mIsRemoteDeviceConnected = false;

	/**
	 * Any key event while the volume bar is shown restarts its two-second hide timer, so the bar
	 * stays up while the user keeps pressing keys.
	 */
	@SuppressLint("RestrictedApi")
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event)
	{
		if (volumeMode)
		{
			startVolumeBarTimer();
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected String[] getCheckPermissionsOnResume()
	{
		// Storage permissions are returned only when the current item's resource URL uses the file
		// scheme.
		return isLocalFile() ? PermissionRequests.readStoragePermissions : null;
	}


	private boolean isLocalFile()
	{
		// Without media info, for example when the screen is opened by a media button intent, the
		// item is treated as not local.
		if(currentMediaInfo == null)
		{
			return false;
		}

		String resourceUrl = currentMediaInfo.getResourceUrl();

		Uri uri = Uri.parse(resourceUrl);

		String scheme = uri.getScheme();

		return "file".equals(scheme);
	}


	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Timers are stopped before initContentView inflates a new layout, because their tasks
		// write to the view fields that are about to be replaced.
		cancelVolumeBarTimer();
		cancelSeekBarTimer();

		// Re-inflating swaps every view field for the new layout's views. The player state, media
		// text and position timer are then restored from the service.
		initContentView();

		updatePlayerView();

		updateMediaInfo();

		startSeekBarTimer();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// onContentChanged fires after each setContentView, so the inset listener is attached to
		// the new content view both at creation and after a configuration change.
		applySystemBarsInsets();
	}

	private void applySystemBarsInsets()
	{
		// The listener is attached only on API 35 and newer.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM)
		{
			return;
		}

		//main window content がルートビューです
		final View content = findViewById(android.R.id.content);
		if (content == null)
		{
			return;
		}

		content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
		{
			@Override
			public @NonNull WindowInsets onApplyWindowInsets(final @NonNull View view, final @NonNull WindowInsets insets)
			{
				final Insets bars = insets.getInsets(WindowInsets.Type.systemBars());

				/*
				  ステータスバーとナビゲーションバーの高さ余白分だけ view の表示可能エリアが狭くなるので、Layout で考慮して塗りつぶすようにします。
				 */
				view.setPadding(bars.left, bars.top, bars.right, bars.bottom);

				// The insets are returned unconsumed, so child views still receive them after the
				// padding is applied.
				return insets;
			}
		});
	}


	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		currentMediaInfo = null;
		// Media-button launches carry no playback extras, so media info stays null.
		// onServiceConnected later takes the item from the service and replays the key.
		if (!Intent.ACTION_MEDIA_BUTTON.equals(this.getIntent().getAction()))
		{
			final Bundle extras = this.getIntent().getExtras();

			if (extras != null)
			{
				if (extras.containsKey(MusicPlayerActivity.EXTRAS_RESOURCE_URL))
				{
					// MediaInfo is built only when the resource URL extra is present. Its presence
					// later decides between starting new playback and adopting the service's
					// current item.
					currentMediaInfo = new MediaInfo(extras);
				}

				playlistInfo = (PlayListInfo) extras.getSerializable("palylistInfo");

				this.mIsRemoteDeviceConnected = extras.getBoolean("isRemoteDeviceConnected", false);
			}
		}
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		currentPosition = this.getIntent().getIntExtra("seekToMSec", 0);
		// A non-zero seekToMSec such as 90000 sets autoSeek, so updateSeekBar seeks to 90 s once a
		// duration is known and the state allows seeking. A value of 0 means no seek.
		if (currentPosition != 0)
		{
			autoSeek = true;
		}

		initContentView();

		// The service is started as well as bound, so it can outlive the binding. onDestroy stops
		// it only when playback is not in STARTED.
		startService(new Intent(this, MusicPlayerService.class));

        final ComponentName componentName = new ComponentName(getPackageName(),
		RemoteControlReceiver.class.getName());
        // The session receives media buttons through RemoteControlReceiver's component. It is
        // released in onDestroy.
        mMediaSession = new MediaSessionCompat(this, MusicPlayerActivity.class.getSimpleName(), componentName, null);
        mMediaSession.setCallback(new MediaSessionCallbackImpl());
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		cancelVolumeBarTimer();

		cancelSeekBarTimer();

		if (iMediaPlayerService == null)
		{
			return;
		}

		try
		{
			// Leaving the screen while muted pauses playback if it is running, then clears the
			// mute flag, so audio is not left running silently after the screen goes away.
			if (iMediaPlayerService.isMute())
			{
				switch (this.getMediaPlayerState())
				{
					case PREPARED:
					case PAUSED:
					case PLAYBACK_COMPLETED:
					{
						break;
					}
					case STARTED:
					{
						iMediaPlayerService.pause();
						break;
					}
					case STOPPED:
					case ERROR:
					default:
					{
						break;
					}
				}

				iMediaPlayerService.setMute(false);
			}

			switch (this.getMediaPlayerState())
			{
				case PREPARED:
				case PAUSED:
				case PLAYBACK_COMPLETED:
				{
					break;
				}
				case STARTED:
				{
					break;
				}
				case STOPPED:
				case ERROR:
				default:
				{
					break;
				}
			}
		}
		catch (final RemoteException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// Drops the cached art so the next updateMediaInfo loads it again.
		loadedBitmap = null;

		startSeekBarTimer();
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service)
	{
		iMediaPlayerService = IMediaPlayerService.Stub.asInterface(service);
		// The connection counts as bound once it connects, so onDestroy unbinds it even when a
		// call below fails. onStart binds again while it is false.
		isBound = true;
		if (iMediaPlayerService != null)
		{
			try
			{
				iMediaPlayerService.setOnChangeMediaInfoListener(iListener);

				if (currentMediaInfo != null)
				{
					// For ACTION_MUSIC_PLAYER_VIEW the service is not re-initialised or told to
					// play. The screen is only synced to the service's current state.
					if (MusicPlayerService.ACTION_MUSIC_PLAYER_VIEW.equals(this.getIntent().getAction()))
					{
						updatePlayerView();
						updateMediaInfo();
						startSeekBarTimer();
					}
					else
					{
						// Otherwise the intent extras go to init before the view refresh and play.
						// This way the service has the new item loaded when updatePlayerView and
						// startSeekBarTimer query it.
						iMediaPlayerService.init(this.getIntent().getExtras());
						updatePlayerView();
						updateMediaInfo();
						startSeekBarTimer();
						iMediaPlayerService.play();
					}
				}
				else
				{
					// With no item in the intent, the screen adopts whatever the service holds. It
					// then replays a media-button key from the launch intent now that the service
					// is reachable.
					currentMediaInfo = iMediaPlayerService.getCurrentObject();
					updatePlayerView();
					updateMediaInfo();
					startSeekBarTimer();

					this.handleMediaButtonIntent(this.getIntent());
				}

			}
			catch (final RemoteException ex)
			{
				ex.printStackTrace();
				Toast.makeText(this, this.getResources().getText(AppResourceIds.string.could_not_play_music_msg),
				Toast.LENGTH_SHORT).show();
			}
			catch (final IllegalArgumentException ex)
			{
				ex.printStackTrace();
				Toast.makeText(this, this.getResources().getText(AppResourceIds.string.could_not_play_music_msg),
				Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onServiceDisconnected(final ComponentName name)
	{
		iMediaPlayerService = null;
		isBound = false;
		// hasDuration is reset so the seek bar counts as unset until a new connection reports a
		// duration.
		hasDuration = false;
	}

	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// Nothing unbinds before onDestroy, so checking the flag avoids a second binding when the
		// activity is stopped and started again.
		if (!isBound)
		{
			bindService(new Intent(this, MusicPlayerService.class), this, Context.BIND_AUTO_CREATE);
		}

	}

	/**
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Keys consumed by handleKeyEvent stop here. Everything else, including volume keys
		// outside volume mode, goes to the default Activity handling.
		if (handleKeyEvent(keyCode))
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true when the key is consumed. Volume keys clear the service's mute for the music
	 * stream and are consumed only in volume mode. Media keys map onto the play, pause, next and
	 * previous helpers. Stop pauses running playback and finishes with RESULT_OK.
	 */
	private boolean handleKeyEvent(final int keyCode)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			{
				//再生ストリームの場合
				if (this.getVolumeControlStream() == AudioManager.STREAM_MUSIC && iMediaPlayerService != null)
				{
					try
					{
						iMediaPlayerService.setMute(false);
					}
					catch (final RemoteException ex)
					{
						ex.printStackTrace();
					}
				}
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			{
				execPlayPause();
				return true;
			}
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			{
				try
				{
					// Play acts only on a prepared, paused or completed player. When playback has
					// already started, the key is not consumed.
					switch (getMediaPlayerState())
					{
						case PREPARED:
						case PAUSED:
						case PLAYBACK_COMPLETED:
						{
							execPlayPause();
							return true;
						}
						default:
						{
							break;
						}
					}
				}
				catch (final RemoteException ex)
				{
					ex.printStackTrace();
				}
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			{
				try
				{
					switch (getMediaPlayerState())
					{
						case STARTED:
						{
							// Pause is consumed in STARTED even when the service reports it cannot
							// pause, so the key does nothing rather than reaching the default
							// handler.
							if(this.canPause())
							{
								execPlayPause();
							}
							return true;
						}
						default:
						{
							break;
						}
					}

				}
				catch (final RemoteException ex)
				{
					ex.printStackTrace();
				}
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			{
				// 次の曲へ
				execNext();
				return true;
			}
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			{
				// 前の曲へ
				execPrevious();
				return true;
			}
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			{
				// NOP
				return true;
			}
			case KeyEvent.KEYCODE_MEDIA_STOP:
			{
				try
				{
					//再生中の場合
					if (MediaPlayerController.PlayState.STARTED == getMediaPlayerState())
					{
						//一時停止
						iMediaPlayerService.pause();
					}
				}
				catch (final RemoteException ex)
				{
					ex.printStackTrace();
				}

				//終了
				this.setResult(RESULT_OK);
				finish();

				return true;
			}
			case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
			default:
			{
				break;
			}
		}

		//ボリュームボタンの場合、標準のボリューム調整をさせます
		if (volumeMode)
		{
			// Volume keys reach here through the break above. Returning true keeps the default
			// handler from changing the volume as well.
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			{
				adjustStreamVolumeDisplayedVolBar(AudioManager.ADJUST_RAISE);
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			{
				adjustStreamVolumeDisplayedVolBar(AudioManager.ADJUST_LOWER);
				return true;
			}
		}

		return false;
	}

	/**
	 * Adjusts the current volume-control stream one step with the system volume UI shown, then
	 * mirrors the music stream's new level onto volBar. It also restarts the hide timer so the bar
	 * stays visible for another two seconds.
	 */
	private void adjustStreamVolumeDisplayedVolBar(final int direction)
	{
		cancelVolumeBarTimer();

		this.audioManager.adjustStreamVolume(this.getVolumeControlStream(), direction, AudioManager.FLAG_SHOW_UI);

		//システムボリュームを調整したので volume bar に反映させます
		if (this.getVolumeControlStream() == AudioManager.STREAM_MUSIC)
		{
			volBar.setProgress(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}

		startVolumeBarTimer();
	}

	private void handleMediaButtonIntent(final Intent intent)
	{
		// Only media-button intents carry a key event; other launch intents are ignored.
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
		{
			return;
		}

		final Bundle bundle = intent.getExtras();
		final KeyEvent keyEvent = (KeyEvent) bundle.getParcelable(Intent.EXTRA_KEY_EVENT);

		if (keyEvent == null)
		{
			return;
		}

		// Only the press is handled, so one button tap is not acted on twice, once for down and
		// once for up.
		if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
		{
			return;
		}

		this.handleKeyEvent(keyEvent.getKeyCode());
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		return option.onCreateOptionsMenu(this, menu, AppResourceIds.menu.music_menu);
	}

	/**
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Items of the common menu are handled first; StopExit is the only item handled here.
		if (option.onOptionsItemSelected(this, item))
		{
			return true;
		}

		if (item.getItemId() == AppResourceIds.id.StopExit)
		{
			try
			{
				// The service's player is finished only from STARTED or PAUSED. In every state the
				// activity then finishes with RESULT_OK.
				switch (getMediaPlayerState())
				{
					case STARTED:
					case PAUSED:
					{
						cancelSeekBarTimer();
						iMediaPlayerService.finishMediaPlayer();
					}
					default:
					{
						break;
					}
				}

				this.setResult(RESULT_OK);
				finish();
			}
			catch (final RemoteException ex)
			{
				ex.printStackTrace();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		mMediaSession.release();

		if (isBound)
		{
			try
			{
				if(iMediaPlayerService != null)
				{
					// The listener is detached before unbinding, so the service no longer calls
					// into this destroyed activity. A failure is ignored because the activity is
					// going away.
					iMediaPlayerService.setOnChangeMediaInfoListener(null);
				}
			}
			catch (final RemoteException ex)
			{
				//不要のため何もしない
			}

			unbindService(MusicPlayerActivity.this);
			isBound = false;

			// After a disconnection there is no state to read, and stopService is not called.
			if (iMediaPlayerService == null)
			{
				return;
			}

			try
			{


				// The service is stopped unless playback is in STARTED, in which case it keeps
				// playing after the screen closes.
				switch (getMediaPlayerState())
				{
					case PREPARED:
					case PAUSED:
					case PLAYBACK_COMPLETED:
					case STOPPED:
					case ERROR:
					{
						this.stopService(new Intent(this, MusicPlayerService.class));
						break;
					}
					case STARTED:
					{
						break;
					}
					default:
					{
						break;
					}
				}

			}
			catch (final RemoteException e)
			{
				e.printStackTrace();
			}

		}
	}

	private void initContentView() {
		// Called from onCreate and onConfigurationChanged. Every view field and click listener is
		// reassigned from the newly inflated layout.
		setContentView(AppResourceIds.layout.music);

		ActionBar actionBar = getActionBar();

		if( actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(AppResourceIds.layout.music_header);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
		}


		playpauseButton = findViewById(AppResourceIds.id.PlayPauseButton);
		shuffleButton = (Button) findViewById(AppResourceIds.id.ShuffleButton);
		repeatButton = (Button) findViewById(AppResourceIds.id.RepeatButton);
		muteButton = (Button) findViewById(AppResourceIds.id.MuteButton);
		volumeButton = (Button) findViewById(AppResourceIds.id.VolumeButton);
		pagebackButton = (Button) findViewById(AppResourceIds.id.pagebackButton);
		seekBar = (SeekBar) findViewById(AppResourceIds.id.SeekBar);
		seekBar.setFocusable(false);

		current = (TextView) findViewById(AppResourceIds.id.CurrentPosition);
		duration = (TextView) findViewById(AppResourceIds.id.Duration);

		volBar = (SeekBar) findViewById(AppResourceIds.id.VolBar);
		// The volume bar's range is the music stream's own index range from 0 to max, so its
		// progress maps directly to setStreamVolume values.
		volBar.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		positionBlock = (LinearLayout) findViewById(AppResourceIds.id.PositionBarBlock);
		volumeBlock = (LinearLayout) findViewById(AppResourceIds.id.VolumeBarBlock);
		// The screen starts with the position bar shown and the volume bar hidden.
		changeVolumeMode(false);
		imageView = (ImageView) findViewById(AppResourceIds.id.ThumbnailImageView);
		imageView.setImageDrawable(this.getResources().getDrawable(AppResourceIds.drawable.album_art));
		imageView.invalidate();

		this.findViewById(AppResourceIds.id.PlayPauseButtonArea).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				execPlayPause();
			}
		});
		this.findViewById(AppResourceIds.id.PrevButtonArea).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				execPrevious();
			}
		});
		this.findViewById(AppResourceIds.id.NextButtonArea).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				execNext();
			}
		});
		shuffleButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				try
				{
					// The shuffle and repeat buttons only send the new mode. Their icons are
					// refreshed when the service answers through onChangeShuffleMode and
					// onChangeRepeatMode.
					if (iMediaPlayerService.isShuffle() == false)
					{
						iMediaPlayerService.setShuffle(true);
					}
					else
					{
						iMediaPlayerService.setShuffle(false);
					}

				}
				catch (final RemoteException ex)
				{
					ex.printStackTrace();
				}
			}
		});
		repeatButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				try
				{
					// Repeat mode cycles 2 to 1 to 0 to 2. Any value other than 1 or 2 moves to 2.
					if (iMediaPlayerService.getRepeatMode() == 2)
					{
						iMediaPlayerService.setRepeatMode(1);
					}
					else if (iMediaPlayerService.getRepeatMode() == 1)
					{
						iMediaPlayerService.setRepeatMode(0);
					}
					else
					{
						iMediaPlayerService.setRepeatMode(2);
					}

				}
				catch (final RemoteException ex)
				{
					ex.printStackTrace();
				}
			}
		});
		muteButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				try
				{
					// Mute is toggled on the service, then the bar is re-read from the music
					// stream to show its current level.
					iMediaPlayerService.setMute(!iMediaPlayerService.isMute());
					volBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				}
				catch (final RemoteException ex)
				{
					ex.printStackTrace();
				}
			}
		});
		volumeButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Entering volume mode loads the current level into the bar before showing it and
				// starts the two-second hide timer. Leaving the mode cancels that timer.
				if (volumeMode == false)
				{
					volumeButton.setBackgroundResource(AppResourceIds.drawable.volume_on);
					volBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
					changeVolumeMode(true);
					volumeMode = true;
					startVolumeBarTimer();
				}
				else
				{
					volumeButton.setBackgroundResource(AppResourceIds.drawable.volume);
					changeVolumeMode(false);
					volumeMode = false;
					cancelVolumeBarTimer();

				}
			}
		});
		pagebackButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				setResult(RESULT_OK);
				finish();
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			// A value of -1 means the thumb has not moved during this drag, so a touch without
			// movement sends no seek.
			private int position = -1;

			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress,
										  final boolean fromUser)
			{
				if (fromUser)
				{
					position = progress;
					// Progress is in milliseconds. For example, 125400 passes 125 seconds to
					// TimeUtil through integer division.
					current.setText(TimeUtil.convertSecToHhmmss(progress / 1000));
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar)
			{
				position = -1;
				// Polling is stopped while dragging so the timer does not move the thumb under the
				// finger.
				cancelSeekBarTimer();
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar)
			{
				if (position >= 0)
				{
					try
					{
						// A failed seek is ignored. Polling restarts either way, so the next ticks
						// set the thumb from the service's reported position.
						iMediaPlayerService.seek(position);
					}
					catch (final RemoteException ex)
					{
					}
				}
				startSeekBarTimer();
			}
		});

		volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress,
										  final boolean fromUser)
			{
				if (fromUser)
				{
					// Only user drags change the system volume, so setProgress calls made by code
					// do not feed back into setStreamVolume.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar)
			{
				// While dragging, the hide timer is stopped and mute is cleared. The bar's current
				// level is applied at once, so sound returns at that level.
				cancelVolumeBarTimer();

				try
				{
					iMediaPlayerService.setMute(false);

					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
				}
				catch (final RemoteException ex)
				{
					ex.printStackTrace();

				}
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar)
			{
				// Releasing the thumb starts the two-second countdown again.
				startVolumeBarTimer();
			}
		});

		//リレーボタン
		final Button b = (Button) this.findViewById(AppResourceIds.id.RelayButton);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Pauses local playback and hands the current item, its container position and the
				// play position on. With COMMONDMC this goes back as an activity result; otherwise
				// RelayActivity in the DMP package is started.
				DidlObjectInfo currentObject;
				try
				{
					currentObject = iMediaPlayerService.getCurrentObject();
					if (currentObject == null)
					{
						// With no current item there is nothing to relay, and the screen stays
						// open.
						return;
					}
					iMediaPlayerService.pause();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return;
				}
					Intent intent;

				//共通DMCモードの場合は結果として返す
				if(getIntent().getBooleanExtra("COMMONDMC", false))
				{
					intent = new Intent();

					try
					{
						// Index and total are put as long values. Any exception while building
						// these extras returns without setting a result or finishing.
						intent
								.putExtra("dms_udn", currentObject.getUdn())
								.putExtra("object_id", currentObject.getObjectId())
								.putExtra("parent_id", currentObject.getContainerId())
								.putExtra("index", (long) currentObject.getIndexObjectInContainer())
								.putExtra("total", (long) playlistInfo.getTotal())
								.putExtra("sort_criteria", playlistInfo.getSortCriteria())
								.putExtra("seekToMSec", iMediaPlayerService.getCurrentPosition());

					}
					catch (Exception e)
					{
						e.printStackTrace();
						return;
					}

					// The result is set with code 2 rather than RESULT_OK, and the activity
					// finishes below.
					MusicPlayerActivity.this.setResult(2, intent);
				}
				else
				{
					try
					{
						// Total and sort criteria come from the service here. playlistInfo, when
						// present, gets the current item's index before it is attached.
						intent = new DidlObjectInfoIntent(null, currentObject.getUdn(),
														  currentObject.getContainerId(),
														  iMediaPlayerService.getTotal(), iMediaPlayerService.getSortCriteria(),
														  currentObject);

						if (playlistInfo != null)
						{
							playlistInfo.setIndex(currentObject.getIndexObjectInContainer());
						}

						intent.putExtra("palylistInfo", playlistInfo);
						intent.putExtra("seekToMSec", iMediaPlayerService.getCurrentPosition());

					}
					catch (RemoteException e)
					{
						e.printStackTrace();
						return;
					}
					try
					{
						// The target is named by package and class, so a missing activity throws
						// and is caught here. The screen then stays open.
						MusicPlayerActivity.this.startActivity(
								intent.setClassName(DmpConstants.DMP_PACKAGE_NAME,
													"com.belrobex.dixim.android.dmp.RelayActivity"));

					}
					catch (Exception e)
					{
						e.printStackTrace();
						return;
					}
				}


				// Reached only when either branch succeeds; every failure returns earlier.
				MusicPlayerActivity.this.finish();
			}

		});

		//リモート時は押させない
		b.setVisibility( mIsRemoteDeviceConnected ? View.INVISIBLE : View.VISIBLE);
	}

	private void updateContentsDuration()
	{
		if (iMediaPlayerService == null)
		{
			return;
		}
		try
		{
			if (iMediaPlayerService.hasDuration())
			{
				// The duration arrives in milliseconds and is shown in whole seconds.
				duration.setText(TimeUtil.convertSecToHhmmss(iMediaPlayerService.getDuration() / 1000));
			}
		}
		catch (final RemoteException ex)
		{
			ex.printStackTrace();
		}
	}

	private void cancelSeekBarTimer()
	{
		if (seekBarTimer != null)
		{
			seekBarTimer.cancel();
			seekBarTimer = null;
		}
	}

	private void startSeekBarTimer()
	{
		cancelSeekBarTimer();
		// A fresh Timer is created even when the service is not connected. In that case no task is
		// scheduled, and the next start call cancels it.
		seekBarTimer = new Timer(false);
		if (iMediaPlayerService == null)
		{
			return;
		}
		try
		{
			// The bar's max is set to the duration in milliseconds, so getCurrentPosition values
			// can be used directly as progress.
			if (iMediaPlayerService.hasDuration())
			{
				seekBar.setMax(iMediaPlayerService.getDuration());
				hasDuration = true;
				updatePlayerView();
			}
		}
		catch (final RemoteException ex)
		{
			ex.printStackTrace();
		}

		final TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				// The Timer runs on its own thread, so each tick posts the view work to the main
				// thread.
				seekBarHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// The position is not read while disconnected or in the ERROR state.
							if (isGetCurrentPosition() == false)
							{
								return;
							}
							final int time = iMediaPlayerService.getCurrentPosition();
							if (hasDuration)
							{
								seekBar.setProgress(time);
							}

							current.setText(TimeUtil.convertSecToHhmmss(time / 1000));
						}
						catch (final RemoteException ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}
		};
		// The first tick runs at once, then one runs every 300 ms until cancelSeekBarTimer.
		seekBarTimer.schedule(task, 0, 300);
	}

	private void cancelVolumeBarTimer()
	{
		if (volumeBarTimer != null)
		{
			volumeBarTimer.cancel();
			volumeBarTimer = null;
		}
	}

	private void startVolumeBarTimer()
	{
		cancelVolumeBarTimer();
		// A one-shot Timer. Each call replaces the previous one, so the bar hides 2000 ms after
		// the last call.
		volumeBarTimer = new Timer(false);

		final TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				volumeBarHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						volumeMode = false;
						volumeButton.setBackgroundResource(AppResourceIds.drawable.vol);
						changeVolumeMode(false);
					}
				});
			}
		};
		volumeBarTimer.schedule(task, 2000);
	}

	/**
	 * Shows either the volume block or the position block, never both. Switching the mode off also
	 * resets the volume button icon.
	 */
	private void changeVolumeMode(final boolean ison)
	{
		if (ison == true)
		{
			positionBlock.setVisibility(View.GONE);
			volumeBlock.setVisibility(View.VISIBLE);
		}
		else
		{
			volumeButton.setBackgroundResource(AppResourceIds.drawable.volume);
			volumeBlock.setVisibility(View.GONE);
			positionBlock.setVisibility(View.VISIBLE);
		}
	}

	private void execPrevious()
	{
		try
		{
			// The cache is dropped so the next track's art is loaded instead of the current one.
			loadedBitmap = null;
			if (iMediaPlayerService != null)
			{
				iMediaPlayerService.previous();
			}
		}
		catch (final RemoteException ex)
		{
			ex.printStackTrace();
		}

	}

	private void execNext()
	{
		try
		{
			loadedBitmap = null;
			if (iMediaPlayerService != null)
			{
				iMediaPlayerService.next();
			}
		}
		catch (final RemoteException ex)
		{
			ex.printStackTrace();
		}
	}

	private void execPlayPause()
	{

		try
		{
			// From a prepared, paused or completed player, pauseAudio first asks another music
			// player to pause, then play starts. From STARTED it pauses only if the service allows
			// it. Stopped or error states are ignored.
			switch (getMediaPlayerState())
			{
				case PREPARED:
				case PAUSED:
				case PLAYBACK_COMPLETED:
				{
					pauseAudio();
					iMediaPlayerService.play();
					break;
				}
				case STARTED:
				{
					if(this.canPause())
					{
						iMediaPlayerService.pause();
					}
					break;
				}
				case STOPPED:
				case ERROR:
				default:
				{
					break;
				}
			}
		}
		catch (final RemoteException ex)
		{
			ex.printStackTrace();
		}
	}

	private void updateMediaInfo()
	{
		updateImageView();
		updateTitle();
		updateArtist();
		updateAlbum();
		updateContentsDuration();
	}

	/**
	 * Returns true for every state except ERROR. It returns false when disconnected or when
	 * reading the state throws.
	 */
	private boolean isGetCurrentPosition()
	{
		if (iMediaPlayerService == null)
		{
			return false;
		}

		try
		{
			switch (getMediaPlayerState())
			{
				case PREPARED:
				case PAUSED:
				case PLAYBACK_COMPLETED:
				case STARTED:
				case STOPPED:
				{
					return true;
				}
				case ERROR:
				default:
				{
					return false;

				}

			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Refreshes the controls that mirror service state. Media text and art are refreshed
	 * separately by updateMediaInfo.
	 */
	private void updatePlayerView()
	{
		updatePlayPauseButton();
		updateSeekBar();
		updateShuffleButton();
		updateRepeatButton();
		updateMuteButton();
	}

	private void updatePlayPauseButton()
	{
		if (iMediaPlayerService == null)
		{
			return;
		}

		try
		{
			final View view = findViewById(AppResourceIds.id.PlayPauseButtonArea);
			switch (getMediaPlayerState())
			{
				case PREPARED:
				case PAUSED:
				case PLAYBACK_COMPLETED:
				case STOPPED:
				case ERROR:
				{
					view.setEnabled(true);
					playpauseButton.setBackgroundResource(AppResourceIds.drawable.play_button);
					break;
				}
				case STARTED:
				{
					// In STARTED the icon switches to pause only while the service reports it is
					// playing, and the area is disabled if pausing is not allowed. Otherwise the
					// button is left as it was.
					if (iMediaPlayerService.isPlaying())
					{
						final boolean canPause= canPause();
						view.setEnabled(canPause);
						playpauseButton.setBackgroundResource(AppResourceIds.drawable.pause_button);
					}
					break;
				}
				default:
				{
					break;
				}
			}
		}
		catch (final RemoteException ex)
		{
			ex.printStackTrace();
		}
	}

	private void updateSeekBar()
	{
		if (iMediaPlayerService == null)
		{
			return;
		}
		try
		{
			// Without a known duration the bar has no range to map positions onto, so it stays
			// disabled.
			if (!hasDuration)
			{
				seekBar.setEnabled(false);
				return;
			}

			switch (getMediaPlayerState())
			{
				case PREPARED:
				case PAUSED:
				case PLAYBACK_COMPLETED:
				case STARTED:
				{
					seekBar.setEnabled(this.canSeek());
					// The pending resume seek is tried at the first state that reaches here.
					// autoSeek is cleared even when canSeek is false, so the position is dropped
					// rather than retried.
					if (autoSeek)
					{
						if(this.canSeek())
						{
							iMediaPlayerService.seek(currentPosition);
						}
						autoSeek = false;
					}
					break;
				}
				case STOPPED:
				case ERROR:
				default:
				{
					seekBar.setEnabled(false);
					break;
				}
			}
		}
		catch (final RemoteException ex)
		{
			ex.printStackTrace();
		}
	}

	private void updateShuffleButton()
	{
		if (iMediaPlayerService == null)
		{
			return;
		}
		try
		{
			if (iMediaPlayerService.isShuffle())
			{
				shuffleButton.setBackgroundResource(AppResourceIds.drawable.shuffle_button_on);
			}
			else
			{
				shuffleButton.setBackgroundResource(AppResourceIds.drawable.shuffle_button);
			}
		}
		catch (final RemoteException ex)
		{
			ex.printStackTrace();
		}
	}

	private void updateRepeatButton()
	{
		if (iMediaPlayerService == null)
		{
			return;
		}
		try
		{
			// Mode 2 shows repeat_button_on, 1 shows repeat1_button_on, and any other value shows
			// the plain icon. This matches the cycle used by the repeat button.
			if (iMediaPlayerService.getRepeatMode() == 2)
			{
				repeatButton.setBackgroundResource(AppResourceIds.drawable.repeat_button_on);
			}
			else if (iMediaPlayerService.getRepeatMode() == 1)
			{
				repeatButton.setBackgroundResource(AppResourceIds.drawable.repeat1_button_on);
			}
			else
			{
				repeatButton.setBackgroundResource(AppResourceIds.drawable.repeat_button);
			}
		}
		catch (final RemoteException ex)
		{
			ex.printStackTrace();
		}
	}

	private void updateMuteButton()
	{
		if (iMediaPlayerService == null)
		{
			return;
		}
		try
		{
			if (iMediaPlayerService.isMute())
			{
				muteButton.setBackgroundResource(AppResourceIds.drawable.mute_on_stateful);
			}
			else
			{
				muteButton.setBackgroundResource(AppResourceIds.drawable.mute_stateful);
			}
		}
		catch (final RemoteException ex)
		{
			ex.printStackTrace();
		}
	}

	private void updateImageView()
	{
		// A cached bitmap is reused as is. Otherwise the thumbnail is loaded asynchronously into
		// imageView.
		if (loadedBitmap != null)
		{
			imageView.setImageBitmap(loadedBitmap);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.invalidate();
		}
		else
		{
			URL url = null;

			if (currentMediaInfo != null)
			{
				try
				{
					// A malformed thumbnail URL leaves url null, so the default album art is shown
					// below.
					url = new URL(currentMediaInfo.getThumbnailUrl());
				}
				catch (final MalformedURLException ex)
				{
					url = null;
				}
			}

			if (url != null)
			{
				final LoadImageAsyncTask task = new LoadImageAsyncTask(url, imageView);

				task.setBitmapEffectorInterface(new LoadImageAsyncTask.BitmapEffector()
				{
					@Override
					public Bitmap effect(final Bitmap bitmap)
					{
						// The copy is mutable ARGB_8888 so the frame can be drawn on it. The
						// framed copy is cached in loadedBitmap for later refreshes.
						final Bitmap platformBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
						BitmapUtil.drawAlbumArtFrame(platformBitmap,
													 MusicPlayerActivity.this.getResources().getColor(
															 AppResourceIds.color.music_albumart_frame));

						loadedBitmap = platformBitmap;
						return loadedBitmap;

					}
				});
				task.execute();
			}
			else
			{

				imageView
						.setImageDrawable(MusicPlayerActivity.this.getResources().getDrawable(AppResourceIds.drawable.album_art));
				imageView.invalidate();
			}
		}
	}

	/**
	 * Reports false when disconnected or when the call fails.
	 */
	private boolean canSeek()
	{
		try
		{
			if(iMediaPlayerService != null)
			{
				return iMediaPlayerService.canSeek();
			}
		}
		catch (final RemoteException ex)
		{
		}

		return false;
	}

	private boolean canPause()
	{
		try
		{
			if(iMediaPlayerService != null)
			{
				return iMediaPlayerService.canPause();
			}
		}
		catch (final RemoteException ex)
		{
		}

		return false;
	}

	private MediaPlayerController.PlayState getMediaPlayerState() throws RemoteException
	{
		if (iMediaPlayerService == null)
		{
			return MediaPlayerController.PlayState.ERROR;
		}

		// The service's status is used as an index into PlayState.values(), so its numbering must
		// follow the enum's declaration order.
		return MediaPlayerController.PlayState.values()[iMediaPlayerService.getMediaPlayerStatus()];
	}

	private void updateTitle()
	{
		final TextView obj = (TextView) this.findViewById(AppResourceIds.id.Title);

		// The title is passed through AribExternalCharConverter, while artist and album are shown
		// as stored. All three show empty text when no item is loaded.
		obj.setText(currentMediaInfo != null ? AribExternalCharConverter.getConverted(currentMediaInfo.getTitle()) : "");
	}

	private void updateArtist()
	{
		final TextView obj = (TextView) this.findViewById(AppResourceIds.id.Artist);
		obj.setText(currentMediaInfo != null ? currentMediaInfo.getArtist() : "");
	}

	private void updateAlbum()
	{

		final TextView obj = (TextView) this.findViewById(AppResourceIds.id.Album);
		obj.setText(currentMediaInfo != null ? currentMediaInfo.getAlbum() : "");
	}


	/**
	 * Registered with the service in onServiceConnected and removed in onDestroy. Callbacks that
	 * touch several views post to handler so the work runs on the main thread.
	 */
	private IMediaPlayerServiceListener.Stub iListener = new IMediaPlayerServiceListener.Stub()
	{
		@Override
		public void onError(final int step) throws RemoteException
		{
			// Steps 0 to 2 only show a toast. Step 3, the connection-timeout message, also pauses
			// playing media and closes with RESULT_CANCELED. Any other value is ignored.
			switch (step)
			{
				case 0:
					showErrorToast(AppResourceIds.string.could_not_play_music_msg);
					break;
				case 1:
					showErrorToast(AppResourceIds.string.seek_music_fail_msg);
					break;
				case 2:
					showErrorToast(AppResourceIds.string.not_playable_media_info);
					break;
				case 3:
					showErrorToast(AppResourceIds.string.timeout_connection_media_server_msg);

					//終了
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								if (iMediaPlayerService.isPlaying())
								{
									execPlayPause();
								}

								MusicPlayerActivity.this.setResult(RESULT_CANCELED);
								finish();
							}
							catch (final RemoteException ex)
							{
								ex.printStackTrace();
							}

						}
					});
					break;
			}

		}

		private void showErrorToast(final int resId)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(MusicPlayerActivity.this, resId,
					Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onUpdateDration(final int duration2) throws RemoteException
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Max and hasDuration are set before the label update, so the next poll tick
					// starts moving the thumb.
					seekBar.setMax(duration2);
					hasDuration = true;
					updateContentsDuration();
				}
			});
		}

		@Override
		public void onChangedState() throws RemoteException
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					updatePlayPauseButton();
					updateSeekBar();
				}
			});
		}

		@Override
		public void onChangeShuffleMode() throws RemoteException
		{
			updateShuffleButton();
		}

		@Override
		public void onChangeRepeatMode() throws RemoteException
		{
			updateRepeatButton();
		}

		@Override
		public void onChangeCurrentMediaInfo(final MediaObjectInfo currentMediaInfo)
				throws RemoteException
		{
			// The fields change at once, so a timer tick in between sees no duration and skips
			// progress. The view work then runs on the main thread.
			MusicPlayerActivity.this.currentMediaInfo = currentMediaInfo;
			hasDuration = false;
			loadedBitmap = null;

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The duration may already be known for the new item. If it is not,
						// onUpdateDration sets it later.
						if (iMediaPlayerService.hasDuration())
						{
							seekBar.setMax(iMediaPlayerService.getDuration());
							hasDuration = true;
							updateSeekBar();
						}
					}
					catch (final RemoteException ex)
					{
						ex.printStackTrace();
					}

					updateSeekBar();
					updateMediaInfo();

					// The poll is restarted so the bar's max and the position come from the new
					// item.
					startSeekBarTimer();
				}
			});
		}

		@Override
		public void onChangeMute() throws RemoteException
		{
			MusicPlayerActivity.this.updateMuteButton();
		}
	};

	private class MediaSessionCallbackImpl extends MediaSessionCompat.Callback
	{
		@Override
		public boolean onMediaButtonEvent(final Intent mediaButtonEvent)
		{
			final KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			if (keyEvent == null)
			{
				return false;
			}

			// Key-up events and intents without a key event return false, leaving them to the
			// session's default handling.
			if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
			{
				return false;
			}

			// Session buttons go through onKeyDown, so they follow the same rules as hardware
			// keys.
			return onKeyDown(keyEvent.getKeyCode(), keyEvent);
		}
	}

	/**
	 * 再生オーディオ停止.
	 */
	private void pauseAudio()
	{
		// Broadcasts the music-service command intent with command "pause". This asks a music
		// player that listens for it to pause before this one starts playing.
		BroadcastIntentUtil.sendBroadcastExported(MusicPlayerActivity.this, new Intent("com.android.music.musicservicecommand")
												  .putExtra("command", "pause"));
	}

}
