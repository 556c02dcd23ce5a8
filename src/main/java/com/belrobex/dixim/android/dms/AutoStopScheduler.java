/*
 * Broadcasts a stored Intent once an idle period has passed, using a background thread that wakes
 * every minute. schedule restarts the countdown. disable and enable keep a counter so nested
 * disables need matching enables before schedule can start a thread again. cancel stops a pending
 * countdown by setting a flag and interrupting the thread.
 */
package com.belrobex.dixim.android.dms;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.belrobex.dixim.android.util.BroadcastIntentUtil;

/**
 * アイドル時間が一定時間続いた場合に、指定のIntentをブロードキャストするクラス。 利用者は、ブロードキャストを受信したらDMSを停止させる。 disable/enable呼び出しで状態を切り替えられる。
 * disableの呼び出し回数を数え、同じ回数だけenableが呼ばれたときに有効になる。
 */
class AutoStopScheduler {

	private final Context context;
	private final Intent operation;

	/**
	 * 自動停止スリープ指定分
	 */
	private int stopDelayMinutes = 0;
	private Thread schedulerThread;

	/**
	 * disableが呼ばれた回数。
	 * enableが呼ばれるとデクリメントする。
	 */
	private int disabledCount = 0;
	
	/**
	 * キャンセルされたかどうか
	 */
	private boolean isCancelled;

	public AutoStopScheduler(Context context, Intent operation) {
		isCancelled = false;
		this.context = context;
		this.operation = operation;
	}

	/**
	 * タイマーを中止する。
	 */
	public synchronized void cancel() {
		isCancelled = true;
		if (schedulerThread != null && schedulerThread.isAlive()) {
			schedulerThread.interrupt();
		}
	}

	/**
	 * スケジュールの実行を禁止し、残存タイマーを無効にする。
	 */
	public synchronized void disable() {
		cancel();
		disabledCount += 1;
	}

	/**
	 * schedule()の以降の実行を許可し、有効になればタイマーを開始する。
	 */
	public synchronized void enable() {
		// The timer restarts only when the count returns to exactly 0. More enables than disables
		// leave the count negative and the scheduler disabled.
		disabledCount -= 1;
		if (isEnabled()) {
			schedule();
		}
	}

	public synchronized Boolean isEnabled() {
		return disabledCount == 0;
	}

	/**
	 * タイマーを開始する。 実行許可が発行されているときのみ有効。
	 */
	public synchronized void schedule() {
		// The previous thread is stopped by the interrupt; the flag is reset right after, so the
		// interrupt is what ends the old wait.
		cancel();
		isCancelled = false;
		if (!isEnabled()) {
			return;
		}

		schedulerThread = new Thread(() -> {
			// The deadline is computed when the thread starts running. For example, 5 minutes
			// gives 300000 ms. Because the thread sleeps in 60-second steps, the broadcast comes
			// at the first wake-up at or after the deadline.
			long targetTime = SystemClock.elapsedRealtime() + stopDelayMinutes * 60L * 1000;
			try {
				while (!isCancelled && SystemClock.elapsedRealtime() < targetTime) {
					Thread.sleep(60 * 1000);
				}
				if (!isCancelled && !Thread.currentThread().isInterrupted()) {
					BroadcastIntentUtil.sendBroadcastNotExported(context, operation);
				}
			} catch (InterruptedException e) {
				Log.d("AutoStopScheduler", "Scheduler thread interrupted");
			}
		});

		schedulerThread.start();
	}

	/**
	 * Affects only countdowns whose thread starts after the call, since each thread reads the
	 * value once.
	 */
	void setStopDelayMinutes(int stopDelayMinutes) {
		this.stopDelayMinutes = stopDelayMinutes;
	}

}
