/*
 * Plays one protected video item full screen through the native secure player. onCreate builds the
 * item from the intent extras, creates and configures the player, initialises DTCP-IP with the
 * player's data home, opens the resource and starts playback; any failure shows a toast and
 * finishes. Native listener callbacks arrive off the main thread and are posted through a
 * main-looper handler. Key presses adjust the volume, toggle pause or close the activity, and
 * onDestroy stops and terminates the player.
 */
package com.belrobex.dixim.android.secureplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.belrobex.dixim.android.player.AppResourceIds;
import com.belrobex.dixim.android.secureplayer.helper.ErrorEvent;
import com.belrobex.dixim.android.secureplayer.helper.FormatChangeEvent;
import com.belrobex.dixim.android.secureplayer.helper.PlayerEvent;
import com.belrobex.dixim.android.secureplayer.helper.SecurePlayerFactory;
import com.belrobex.dixim.android.secureplayer.helper.SecurePlayerJni;
import com.belrobex.dixim.android.secureplayer.helper.SecurePlayerManagerEventListener;
import com.belrobex.dixim.android.secureplayer.helper.StateChangeEvent;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.EnvironmentUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays one protected (DTCP-IP or encrypted) video item through the native secure player. The
 * item comes as the DidlObjectInfo bundle keys of the intent, with the options the list screens
 * add (user agent, buffering size, start position).
 */
public class VideoPlayerActivity extends Activity implements SecurePlayerManagerEventListener {
	/**
	 * This is the intent extra key for a User-Agent string; when present, that string is sent as
	 * an additional request header.
	 */
	public static final String OPTION_USER_AGENT = VideoPlayerActivity.class.getName() + ".OPTION_USER_AGENT";

	/** Player event that ends the stream; SecurePlayerJni drops the wake lock on it too. */
	private static final int PLAYER_EVENT_END_OF_STREAM = 3;

	/**
	 * The handler is bound to the main looper so that listener callbacks, which run on the native
	 * thread, can touch views and finish the activity.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private SecurePlayerJni player;
	private SecureVideoView videoView;
	private VolumeControl volumeControl;
	/**
	 * Pause state is tracked here, and the play/pause keys consult this flag rather than the
	 * player.
	 */
	private boolean paused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Without a resource URL there is nothing to open, so the activity closes before creating
		// a player. The player then stays null, and onDestroy checks for that.
		if (extras == null || extras.getString("resourceUrl") == null) {
			finish();
			return;
		}
		DidlObjectInfo item = new DidlObjectInfo(extras);

		videoView = new SecureVideoView(this);
		setContentView(videoView);
		volumeControl = new SystemVolumeControl(this, new ProgressDialog(this));

		// The listener, wake mode, screen-on flag and extra headers are all set before open and
		// play. A missing skipWifiStatus extra counts as false.
		player = SecurePlayerFactory.newInstance(this).createSecurePlayer();
		player.setListener(this);
		player.setWakeMode(this, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
		player.setScreenOnWhilePlaying(true);
		player.setSkipWifiStatusCheck(extras.getBoolean("skipWifiStatus", false));
		String userAgent = extras.getString(OPTION_USER_AGENT);
		if (userAgent != null) {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("User-Agent", userAgent);
			player.setAdditionalHeaders(headers);
		}
		videoView.init(player);

		// DTCP-IP needs the device key of the player's data home, as DtcpRemoteAccessRegisterService does.
		if (player.dtcpInit(EnvironmentUtil.getPrivateDataHome(this, EnvironmentUtil.ACTIVATE_DATA_HOME.PLAYER)) != 0
				|| player.open(item.getResourceUrl(), 0, extras.getInt("buffering_size", 0), false,
				item.isVideoBroadcast(), item) != 0) {
			// At this point the player has already been created, so onDestroy still stops and
			// terminates it after finish.
			showErrorAndFinish();
			return;
		}
		int seekToMSec = extras.getInt("seekToMSec", 0);
		// A start position is applied only when it is positive and the stream supports seeking;
		// otherwise playback starts from the beginning.
		if (seekToMSec > 0 && player.isSupportedSeek()) {
			player.seekTo(seekToMSec);
		}
		player.play();
	}

	@Override
	protected void onDestroy() {
		// player is null only when onCreate returned early for missing extras, and then videoView
		// and volumeControl are also unset, so this one check covers all three.
		if (player != null) {
			videoView.clear();
			player.stop();
			player.term();
			// The player is cleared so that a format-change runnable posted later, which checks
			// player, does nothing after destruction.
			player = null;
			volumeControl.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Volume keys are consumed only when the volume control accepts them; otherwise they
			// fall through to the default handling.
			if (volumeControl != null && volumeControl.acceptableVolumeKey()) {
				volumeControl.adjustVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP
						? VolumeControl.ADJUST_RAISE : VolumeControl.ADJUST_LOWER);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			if (player != null) {
				// PLAY only resumes, PAUSE only pauses and PLAY_PAUSE flips the state. For
				// example, PAUSE while already paused changes nothing. The key is consumed either
				// way.
				if (paused && keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE) {
					player.resume();
					paused = false;
				} else if (!paused && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY) {
					player.pause();
					paused = true;
				}
			}
			return true;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			// Stop closes the activity, and onDestroy then stops and terminates the player.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showErrorAndFinish() {
		Toast.makeText(this, AppResourceIds.string.could_not_play_video_msg, Toast.LENGTH_SHORT).show();
		finish();
	}

	// The listener methods run on the native player's thread.
	@Override
	public void onError(ErrorEvent event) {
		// The error is posted to the main thread because the toast and finish must run there.
		handler.post(new Runnable() {
			@Override
			public void run() {
				showErrorAndFinish();
			}
		});
	}

	@Override
	public void onStateChange(StateChangeEvent event) {
	}

	@Override
	public void onPlayerEvent(PlayerEvent event) {
		// Only the end of the stream is acted on; every other message is ignored.
		if (event.getMsg() == PLAYER_EVENT_END_OF_STREAM) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
	}

	@Override
	public void onFormatChange(FormatChangeEvent event) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// This can run after onDestroy has cleared player, hence the check.
				if (player != null) {
					videoView.setAspectRatio(player.getVideoAspectRatio());
				}
			}
		});
	}
}
