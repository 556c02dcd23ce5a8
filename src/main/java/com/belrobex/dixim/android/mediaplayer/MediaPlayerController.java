/*
 * Defines the contract for a media player front end. Callers set a MediaSourceInfo data source,
 * prepare, start, pause, seek and stop, and learn of progress through the nested listener
 * callbacks, each of which receives the controller that raised it. The PlayState enum names the
 * lifecycle stages that getState reports. Besides the usual controls it declares trick play:
 * setPlaySpeed takes the speed as a numerator/denominator fraction, and OnTrickPlayEndListener
 * reports when such play ends.
 */
package com.belrobex.dixim.android.mediaplayer;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

public interface MediaPlayerController {

	interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayerController mediaPlayerController, int percent);
	}

	interface OnCompletionListener {
		void onCompletion(MediaPlayerController mediaPlayerController, boolean completionError);
	}

	interface OnErrorListener {
		/**
		 * BaseMediaPlayerController.notifyError passes this return value back to its caller, and
		 * an unset listener counts as false.
		 */
		boolean onError(MediaPlayerController mediaPlayerController, int what, int extra);
	}

	interface OnPreparedListener {
		void onPrepared(MediaPlayerController mediaPlayerController);
	}

	interface OnSeekCompleteListener {
		void onSeekComplete(MediaPlayerController mediaPlayerController);
	}

	interface OnTrickPlayEndListener {
		void onTrickPlayEnd(MediaPlayerController mediaPlayerController);
	}

	interface OnVideoSizeChangedListener {
		/**
		 * Reports the pixel size and a separate aspect-ratio pair; SizedSurfaceView.setSurfaceSize
		 * takes the same four values in the same order.
		 */
		void onVideoSizeChanged(MediaPlayerController mediaPlayerController, int width, int height, int aspectRatioWidth, int aspectRatioHeight);
	}

	/**
	 * PREPARED through PLAYBACK_COMPLETED are the states BaseMediaPlayerController.isPrepared
	 * treats as prepared.
	 */
	enum PlayState {
		IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED,
	  	PAUSED, PLAYBACK_COMPLETED, END, ERROR
	};

	PlayState getState();
	int getBufferPercentage();
	int getCurrentPosition();
	int getDuration();
	int getVideoAspectRatioHeight();
	int getVideoAspectRatioWidth();
	int getVideoHeight();
	int getVideoWidth();
	boolean isError();
	boolean isLooping();
	boolean isPaused();
	boolean isPlaying();
	boolean isPrepared();
	boolean isSupportedPause();
	boolean isSupportedSeamlessSlowForward();
	boolean isSupportedSeek();
	void pause();
	void prepareAsync();
	void release();
	void seekTo(int position);
	void setDataSource(MediaSourceInfo mediaSourceInfo) throws IOException;
	void setDataSource(MediaSourceInfo mediaSourceInfo, Map<String, String> headers) throws IOException;
	void setDisplay(SurfaceHolder sh);
	void setLooping(boolean looping);
	void setMute(boolean mute);
	void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
	void setOnCompletionListener(OnCompletionListener listener);
	void setOnErrorListener(OnErrorListener listener);
	void setOnPreparedListener(MediaPlayerController.OnPreparedListener listener);
	void setOnSeekCompleteListener(OnSeekCompleteListener listener);
	void setOnTrickPlayEndListener(OnTrickPlayEndListener listener);
	void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
	/**
	 * Speed is given as a fraction, e.g. 2/1 for double speed. TrickPlayRunner.setSpeed uses the
	 * same form, and there a negative ratio moves the position backward.
	 */
	void setPlaySpeed(int numerator, int denominator);
	void setScreenOnWhilePlaying(boolean screenOn);
	void setWakeMode(Context context, int mode);
	void start();
	void stop();

}
