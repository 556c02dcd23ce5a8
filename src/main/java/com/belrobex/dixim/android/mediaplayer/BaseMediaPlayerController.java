/*
 * Holds the shared state and listener wiring for player controllers. Subclasses move playback
 * through PlayState with setState and call the protected notify methods to forward events. The
 * is-queries are all derived from getState. State reads and writes are synchronized on the
 * instance, but listener fields are not, so each notify method copies its field into a local
 * before the null check, and the listener it checks is the one it calls. An unset listener makes
 * its event a no-op.
 */
package com.belrobex.dixim.android.mediaplayer;

public abstract class BaseMediaPlayerController implements MediaPlayerController {

	private OnBufferingUpdateListener mOnBufferingUpdateListener;

	private OnCompletionListener mOnCompletionListener;

	private OnErrorListener mOnErrorListener;

	private MediaPlayerController.OnPreparedListener mOnPreparedListener;

	private OnSeekCompleteListener mOnSeekCompleteListener;

	private OnTrickPlayEndListener mOnTrickPlayEndListener;

	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

	/**
	 * Starts as IDLE and changes only through setState.
	 */
	private MediaPlayerController.PlayState mState = MediaPlayerController.PlayState.IDLE;

	@Override
	public synchronized MediaPlayerController.PlayState getState() {
		return mState;
	}

	@Override
	public boolean isError() {
		return getState() == MediaPlayerController.PlayState.ERROR;
	}

	@Override
	public boolean isPaused() {
		return getState() == MediaPlayerController.PlayState.PAUSED;
	}

	@Override
	public boolean isPlaying() {
		return getState() == MediaPlayerController.PlayState.STARTED;
	}

	/**
	 * Every state reached after preparation counts, including STOPPED and PLAYBACK_COMPLETED;
	 * IDLE, INITIALIZED, PREPARING, END and ERROR give false.
	 */
	@Override
	public boolean isPrepared() {
		switch (getState()) {
		case PREPARED:
		case STARTED:
		case STOPPED:
		case PAUSED:
		case PLAYBACK_COMPLETED:
			return true;
		default:
			return false;
		}
	}

	protected void notifyBufferingUpdate(int percent) {
		OnBufferingUpdateListener l = mOnBufferingUpdateListener;
		if (l == null) {
			return;
		}
		l.onBufferingUpdate(this, percent);
	}

	protected void notifyCompletion(boolean completionError) {
		OnCompletionListener l = mOnCompletionListener;
		if (l == null) {
			return;
		}
		l.onCompletion(this, completionError);
	}

	/**
	 * Returns false when no error listener is set, otherwise whatever the listener returns, which
	 * the calling subclass gets back.
	 */
	protected boolean notifyError(int what, int extra) {
		OnErrorListener l = mOnErrorListener;
		if (l == null) {
			return false;
		}
		return l.onError(this, what, extra);
	}

	protected void notifyPrepared() {
		MediaPlayerController.OnPreparedListener l = mOnPreparedListener;
		if (l == null) {
			return;
		}
		l.onPrepared(this);
	}

	protected void notifySeekComplete() {
		OnSeekCompleteListener l = mOnSeekCompleteListener;
		if (l == null) {
			return;
		}
		l.onSeekComplete(this);
	}

	protected void notifyTrickPlayEnd() {
		OnTrickPlayEndListener l = mOnTrickPlayEndListener;
		if (l == null) {
			return;
		}
		l.onTrickPlayEnd(this);
	}

	protected void notifyVideoSizeChanged(int width, int height, int aspectRatioWidth, int aspectRatioHeight) {
		OnVideoSizeChangedListener l = mOnVideoSizeChangedListener;
		if (l == null) {
			return;
		}
		l.onVideoSizeChanged(this, width, height, aspectRatioWidth, aspectRatioHeight);
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	@Override
	public void setOnPreparedListener(MediaPlayerController.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}

	@Override
	public void setOnTrickPlayEndListener(OnTrickPlayEndListener listener) {
		mOnTrickPlayEndListener = listener;
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	/**
	 * Synchronized to pair with getState, so a read on another thread sees the latest value
	 * written here.
	 */
	protected synchronized void setState(MediaPlayerController.PlayState state) {
		mState = state;
	}

}
