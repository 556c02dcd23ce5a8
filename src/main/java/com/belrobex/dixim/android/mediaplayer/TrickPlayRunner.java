/*
 * Simulates fast, slow or backward playback as a series of seeks. Each position is the start
 * position plus elapsed uptime times the speed fraction, and it is handed to
 * SeekHandler.onSeekRequest. The next seek is scheduled only after notifySeekEnd reports that the
 * previous seek finished, and no sooner than seekInterval after that seek was requested. The run
 * ends when the position clamps at 0 or duration, or when stop is called; onTrickPlayEnd is
 * delivered at most once, after which the handler reference is dropped. Work runs inline on the
 * main thread or is posted to the Handler bound to the constructing thread's looper.
 */
package com.belrobex.dixim.android.mediaplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

class TrickPlayRunner {

	public interface SeekHandler {

		void onSeekRequest(int position);
		void onTrickPlayEnd(int lastRequestedPosition, boolean reachedTheEndPosition, boolean reached0);

	}

	private boolean canceled;
	private boolean completed;
	/**
	 * Volatile because getCurrentPosition is public and may be read off the looper thread while
	 * seeks update the value.
	 */
	private volatile int currentPosition;

	private int denominator;
	private final Handler handler;
	private final int duration;

	private long lastSeekTime;
	private int numerator;

	private SeekHandler seekHandler;
	/**
	 * Minimum gap in milliseconds of uptime between successive seek requests.
	 */
	private final int seekInterval;
	private boolean seeking;
	private Runnable seekNextPositionRunnable;
	private Runnable seekEndRunnable;
	private long startTime;
	private int startPosition;

	public TrickPlayRunner(SeekHandler seekHandler, final int duration, final int seekInterval) {
		// Handler() with no arguments binds to the looper of the constructing thread, so that
		// thread needs a looper.
		handler = new Handler();
		this.numerator = 1;
		this.denominator = 1;
		this.startPosition = 0;
		this.lastSeekTime = 0;
		this.canceled = false;
		this.completed = false;
		this.seeking = false;
		this.seekHandler = seekHandler;
		this.duration = duration;
		this.seekInterval = seekInterval;
		this.seekNextPositionRunnable = new Runnable() {
			@Override
			public void run() {
				seekNextPosition();
			}
		};
		this.seekEndRunnable = new Runnable() {
			@Override
			public void run() {
				onSeekEnd();
			}
		};
	}

	private void notifyTrickPlayEnd() {
		if (seekHandler == null) {
			return;
		}
		// Depends only on the sign of the last speed, not on whether the run completed or was
		// canceled.
		boolean isReached0 = ((numerator * denominator) < 0);
		// reachedTheEndPosition is true only when the position clamped at an end and stop was not
		// called.
		seekHandler.onTrickPlayEnd(currentPosition, (completed && (! canceled)), isReached0);
		seekHandler = null;
	}

	private void onSeekEnd() {
		// Ignores seek-end reports that arrive while no seek is outstanding, such as a second
		// notifySeekEnd for the same seek.
		if (! seeking) {
			return;
		}
		seeking = false;
		if (completed || canceled) {
			notifyTrickPlayEnd();
			return;
		}
		long nowTime = SystemClock.uptimeMillis();
		long intervalCalcTime = lastSeekTime + seekInterval;
		// For example, with the last seek at 10,000 ms, a 1,000 ms interval and now at 10,300 ms,
		// the delay is 700 ms. If a seek took longer than the interval, the next one is posted
		// with no delay.
		long delay = intervalCalcTime > nowTime ? (intervalCalcTime - nowTime) : 0;
		handler.postDelayed(seekNextPositionRunnable, delay);
	}

	private void runOnMainThread(Runnable runnable) {
		if ((Thread.currentThread() == Looper.getMainLooper().getThread())) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	private void seekNextPosition() {
		if (canceled) {
			return;
		}
		long calcTime = SystemClock.uptimeMillis();
		// The position is extrapolated from the last start or speed change rather than added step
		// by step, so timing jitter does not accumulate. For example, starting at 30,000 at speed
		// 4/1 with 2,500 ms elapsed gives 30,000 + 10,000 = 40,000. Integer division truncates
		// toward zero, and the denominator must be nonzero.
		int position = startPosition + (int) (((calcTime - startTime) * numerator) / denominator);
		// Clamping at either end marks the run completed. The clamped seek is still issued, and
		// the end is reported from onSeekEnd once that seek finishes.
		if (position < 0) {
			currentPosition = 0;
			completed = true;
		} else {
			if (position > duration) {
				currentPosition = duration;
				completed = true;
			} else {
				currentPosition = position;
			}
		}
		lastSeekTime = calcTime;
		seeking = true;
		seekHandler.onSeekRequest(currentPosition);
	}

	private void setSpeedInner(int numerator, int denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
		startTime = SystemClock.uptimeMillis();
		// Rebases on the current position and time, so a speed change continues from where
		// playback is rather than jumping.
		startPosition = currentPosition;
	}

	private void startInner(int startPosition) {
		this.startPosition = startPosition;
		currentPosition = startPosition;
		startTime = SystemClock.uptimeMillis();
		// The first seek comes after a fifth of seekInterval, capped at 500 ms; for example, 1,000
		// ms gives 200 ms and 5,000 ms gives 500 ms.
		int interval = seekInterval / 5;
		interval = (interval < 500) ? interval : 500;//0.5s以上にはしない
		handler.postDelayed(seekNextPositionRunnable, interval);
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * Must be called after each onSeekRequest has been carried out; without it no further seek is
	 * scheduled and the end is never reported. It is posted so that onSeekEnd always runs on the
	 * handler's looper.
	 */
	public void notifySeekEnd() {
		handler.post(seekEndRunnable);
	}

	public void setSpeed(final int numerator, final int denominator) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				setSpeedInner(numerator, denominator);
			}
		});
	}

	public void start(final int startPosition) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				startInner(startPosition);
			}
		});
	}

	public void stop() {
		// Removes any pending seek right away, from the calling thread, before the cancel itself
		// runs.
		handler.removeCallbacks(seekNextPositionRunnable);
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (canceled) {
					return;
				}
				canceled = true;
				// If a seek is in flight, the end report waits until notifySeekEnd reaches
				// onSeekEnd, which then sees canceled.
				if (! seeking) {
					notifyTrickPlayEnd();
					return;
				}
			}
		});
	}

}
