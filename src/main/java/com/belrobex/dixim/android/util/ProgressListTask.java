/*
 * Runs a subclass's onDoInBackground on a worker thread and hands its boolean result, with the
 * ProgressItem given at construction, to an optional TaskListener on the UI thread; progress
 * updates go to the same listener.
 */
package com.belrobex.dixim.android.util;

import android.os.AsyncTask;

public abstract class ProgressListTask extends AsyncTask<Void, Void, Boolean> {
	public static interface TaskListener {
		public void onPostExcute(ProgressItem item, boolean value);
		public void onProgressUpdate();
	}

	private TaskListener listener;
	private ProgressItem item;

	public ProgressListTask(TaskListener tl, ProgressItem item) {
		if (null == item) {
			throw new IllegalArgumentException("ProgressItem is null");
		}
		this.listener = tl;
		this.item = item;
	}

	public void cancel() {
		// Passes true so that a running worker thread is interrupted.
		this.cancel(true);
	}

	protected ProgressItem getProgressItem() {
		return item;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return this.onDoInBackground();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (null == this.listener) {
			return;
		}
		listener.onPostExcute(item, result);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		if (null == this.listener) {
			return;
		}
		listener.onProgressUpdate();
	}

	protected abstract boolean onDoInBackground();
}
