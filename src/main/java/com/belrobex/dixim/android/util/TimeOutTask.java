/*
 * Waits on a worker thread in 500 ms steps until timeOutMs has passed, then posts the timeout
 * Runnable to the given Handler unless the task was cancelled first.
 */
package com.belrobex.dixim.android.util;

import android.os.AsyncTask;
import android.os.Handler;

public class TimeOutTask extends AsyncTask<Void, Void, Boolean> {

  private final Handler handler;
  private final Runnable runnableTimeOut;
  private final int timeOutMs;

  public TimeOutTask(Handler handler, Runnable runnableTimeOut, int timeOutMs) {
    if ((null == handler) || (null == runnableTimeOut)) {
      throw new NullPointerException("Handler or Runnable is null.");
    }
    this.handler = handler;
    this.runnableTimeOut = runnableTimeOut;
    this.timeOutMs = timeOutMs;
  }

  public void cancel() {
    this.cancel(true);
  }

  private final int INTERVAL_MS = 500;

  @Override
  protected Boolean doInBackground(Void... params) {
    // The wait rounds up to whole intervals: timeOutMs 1200 sleeps three times, 1500 ms in all.
    // Zero or a negative value skips the loop and posts right away.
    for (int nSpentTimeMs = 0; nSpentTimeMs < this.timeOutMs; nSpentTimeMs += INTERVAL_MS) {
      try {
        Thread.sleep(INTERVAL_MS);
      } catch (InterruptedException e) {
        // Do not care
      }
      if (this.isCancelled()) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    if (result) {
      if ((null != this.handler) && (null != this.runnableTimeOut)) {
        this.handler.post(this.runnableTimeOut);
      }
    }
  }
}
