/*
 * Wraps the DmcController returned by getInstance() to control playback of a media URI, and passes
 * the controller's callbacks on to two listeners supplied by the caller. initialize stores a
 * StateListener and a PlaybackListener. It then registers this object with the controller as both
 * its playback listener and its error listener while connecting and setting the media. Most
 * callbacks reach the listeners by posting to the Handler given to the constructor, so listener
 * code runs on that handler's thread. A callback that arrives with no listener registered is
 * dropped. Control methods such as play, pause, stop and seek delegate directly, while isActive
 * and isPlaying work out their answer from the controller's transport state string.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

import android.content.Context;
import android.os.Handler;

import com.belrobex.dixim.android.util.ErrorType;

public class PlaybackControlPoint implements DmcController.PlaybackListener, DmcController.ErrorListener {

	/**
	 * Compared with equals() against controller.getTransportState() in isActive and isPlaying, so
	 * the spelling must match exactly.
	 */
	public static final String STATE_STOPPED = "STOPPED";
	public static final String STATE_PLAYING = "PLAYING";
	public static final String STATE_TRANSITIONING = "TRANSITIONING";
	public static final String STATE_PAUSED_PLAYBACK = "PAUSED_PLAYBACK";
	public static final String STATE_PAUSED_RECORDING = "PAUSED_RECORDING";
	public static final String STATE_RECORDING = "RECORDING";
	public static final String STATE_NO_MEDIA_PRESENT = "NO_MEDIA_PRESENT";
	
	public final static String EVENT_VOLUME_CHANGED = "RCS_VOLUME_CHANGED";
	public final static String EVENT_MUTE_CHANGED = "RCS_MUTE_CHANGED";
	
	/**
	 * Every posting callback uses this handler, and it is set only by the constructor.
	 */
	private Handler handler = null;
	private DmcController controller = DmcController.getInstance();
	/**
	 * Both listeners stay null until initialize runs, so callbacks before then return false or do
	 * nothing.
	 */
	private StateListener stateListener = null;
	private PlaybackListener playbackListener = null;
	
	/**
	 * Holds the last URI reported through onMediaInfo, and stays null until the first such
	 * callback.
	 */
	private String currentUri = null;
	
	/**
	 * Delegates without touching local state, so currentUri changes only when the controller later
	 * reports media info.
	 */
	public boolean setMedia(String uri, int duration)
	{
		return controller.setMedia(uri, duration);
	}
	
	public boolean setMute(boolean mute)
	{
		return controller.setMute(mute);
	}
	
	public boolean changeVolume(int volume)
	{
		return controller.setVolume(volume);
	}
	
	public boolean stop()
	{
		return controller.stop();
	}
	
	public boolean hasDuration()
	{
		return controller.forceStop() != 0;
	}
	
	public void connect(Context context)
	{
		controller.release(context);
	}
	
	public PlaybackControlPoint(Handler handler)
	{
		this.handler = handler;
	}
	
	@Override
	public boolean onTransportError(final ErrorType errorType) {
		if (stateListener != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					stateListener.onErrorOccurred(errorType);
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public boolean onStateChanged(final String state) {
		if (stateListener != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					stateListener.onTransportStateChanged(state);
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public void onActionFailed(final String arg0) {
		if (stateListener != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					stateListener.onActionFailed(arg0);
				}
			});
		}
	}

	@Override
	public void onRequestCompleted() {
		if (stateListener != null) {
			stateListener.onPlaybackFinished();
		}
	}

	@Override
	public void onMediaInfo(final int positionInSeconds, final String duration, final String uri, final String artist, final String albumArt) {
		// currentUri is set before the listener check, so getCurrentUri holds the latest report
		// even when no StateListener is registered.
		currentUri = uri;
		if (stateListener != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					stateListener.onEventReceived(positionInSeconds, duration, uri, artist, albumArt);
				}
			});
		}
	}

	@Override
	public void onMuteChanged(final boolean value) {
		if (playbackListener != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					playbackListener.onMuteChanged(value);
				}
			});
		}
	}

	@Override
	public void onVolumeChanged(final int value) {
		if (playbackListener != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					playbackListener.onVolumeChanged(value);
				}
			});
		}
	}

	@Override
	public boolean onSeekFailed(final ErrorType errorType) {
		if (playbackListener != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					playbackListener.onPlayError(errorType);
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public boolean onVolumeFailed(final ErrorType errorType) {
		if (playbackListener != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					playbackListener.onTransportError(errorType);
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public boolean onPauseFailed(final ErrorType errorType) {
		if (playbackListener != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					playbackListener.onSeekError(errorType);
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public boolean onPlayFailed(final ErrorType errorType) {
		if (playbackListener != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					playbackListener.onRecordError(errorType);
				}
			});
			return true;
		}
		return false;
	}
	
	/**
	 * A null state or NO_MEDIA_PRESENT gives false. Otherwise a DMR-compatible controller gives
	 * true in every state, and any other controller gives true for every state except STOPPED. For
	 * example, STOPPED gives true when isDmrCompatible() is true and false when it is not, while
	 * PAUSED_PLAYBACK gives true either way.
	 */
	public boolean isActive()
	{
		String state = controller.getTransportState();
		if (state == null) {
			return false;
		}

		else if (state.equals(STATE_NO_MEDIA_PRESENT))
		{
			return false;
		}
		else
		{
			if(controller.isDmrCompatible()) {
				return true;
			} else {
				if(state.equals(STATE_STOPPED)) {
					return false;
				} else {
					return true;
				}
			}
		}
	}
	
	public String getCurrentUri() {
		return currentUri;
	}
	
	public boolean requestTransportInfo() {
		return controller.isPlaying();
	}
	
	public boolean requestPositionInfo() {
		return controller.getVolume() != 0;
	}
	
	public boolean requestVolume() {
		return controller.isMuted();
	}
	
	public boolean isSameDevice(String uri, String metadata) {
		return controller.checkDeviceCompatibility(uri, metadata);
	}
	
	/**
	 * PAUSED_PLAYBACK is ruled out first, and isActive decides every other case. For example,
	 * TRANSITIONING on a controller that is not DMR-compatible counts as playing, while STOPPED on
	 * the same controller does not.
	 */
	public boolean isPlaying() {
		String state = controller.getTransportState();
		if (state != null  && state.equals(STATE_PAUSED_PLAYBACK)) {
			return false;
		}
		return isActive();
	}
	
	public boolean isSeeking() {
		return controller.hasPendingRequest();
	}
	
	/**
	 * Gives the same answer as isActive, with no separate connection check.
	 */
	public boolean isConnected() {
		return isActive();
	}

	public boolean pause() {
		return controller.pause();
	}
	
	public boolean play() {
		return controller.play();
	}
	
	/**
	 * The listeners are stored before connectAndSetMedia, so callbacks raised while it runs
	 * already find them. This object is passed twice, as the controller's playback listener and as
	 * its error listener. Calling initialize again replaces both listeners.
	 */
	public boolean initialize(Context context, StateListener stateListener, PlaybackListener listener, String uri, int seek) {
		this.stateListener = stateListener;
		this.playbackListener = listener;
		return controller.connectAndSetMedia(context, this, this, uri, seek);
	}
	
	/**
	 * Returns false without contacting the controller whenever isActive is false, for example when
	 * the state is NO_MEDIA_PRESENT.
	 */
	public boolean seek(int seek) {
		if(!isActive()) {
			return false;
		}
		
		return controller.seek(true, seek);
	}

	/**
	 * Receives the transport-level callbacks relayed above; all of them arrive through the handler
	 * except onPlaybackFinished.
	 */
	public interface StateListener {
		void onActionFailed(String action);
		boolean onTransportStateChanged(String state);
		boolean onErrorOccurred(ErrorType errorType);
		void onPlaybackFinished();
		void onEventReceived(int positionInSeconds, String duration, String uri, String artist, String albumart);		
	}
	
	/**
	 * Receives mute, volume and error notifications, each posted through the handler.
	 */
	public interface PlaybackListener {
		boolean onSeekError(ErrorType errorType);
		boolean onPlayError(ErrorType errorType);
		boolean onRecordError(ErrorType errorType);
		boolean onTransportError(ErrorType errorType);
		void onMuteChanged(boolean value);
		void onVolumeChanged(int value);
	}
}
