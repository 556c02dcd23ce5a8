/*
 * Uploads one UploadItem in the background and tracks its progress. runUpload first polls
 * DmpHelper.setDmsOnUploader once a second until it succeeds or times out. It then starts
 * DmpHelper.upload with this object as both listeners and blocks on its own monitor. The
 * synchronized callbacks update the shared status and byte counts and call notifyAll to wake it.
 * The loop ends on a terminal transfer state, and onDoInBackground clears the upload request once
 * runUpload returns.
 */
package com.belrobex.dixim.android.dmp;

import android.util.Log;

import com.belrobex.dixim.android.upnp.controlpoint.helper.ByteProgressListener;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.upnp.controlpoint.helper.TransferListener;
import com.belrobex.dixim.android.util.ProgressItem;
import com.belrobex.dixim.android.util.ProgressListTask;

public class UploadTask extends ProgressListTask implements TransferListener, ByteProgressListener {

	/**
	 * Stays UNKNOWN until onTransferStateChanged stores CANCELED, COMPLETED or ERRORED. It is
	 * guarded by this object's monitor.
	 */
	TransferState status = TransferState.UNKNOWN;

	long totalSize = 0;
	long currentSize = 0;
	/**
	 * Stays 0 until DmpHelper.upload returns an id. A return of 0 from upload means the upload did
	 * not start.
	 */
	int uploadId = 0;

	public UploadTask(ProgressListTask.TaskListener listener, ProgressItem progressItem) {
		super(listener, progressItem);
	}

	private final static int GOAL = 10000;
	private final static int RETRY = 2000;
	private final static int INTERVAL = 1000;

	private boolean runUpload() {
		UploadItem uploadItem = (UploadItem) getProgressItem();
		String path = uploadItem.getPath();
		Log.i("UploadTask", "path=" + path);
		Log.i("UploadTask", "pn=" + uploadItem.getDlnaPn());

		if (path == null) {
			return false;
		}

		//タイムアウトを10秒とする
		int elapsedMillis = 0;

		//フォルダのセットに成功するか、タイムアウトするまで繰り返す
		while (true) {
			//1秒待機
			synchronized (this) {
				// Each pass first waits one INTERVAL. setDmsOnUploader is tried from the pass
				// where elapsedMillis reaches RETRY, and the timeout check comes after the try.
				// Attempts therefore run at 2000 through 11000 ms, ten in all, and false comes
				// after about twelve seconds of waiting.
				try {
					wait(INTERVAL);
				} catch (InterruptedException e) {
				}
			}

			// A cancel during this phase clears the request while uploadId is still 0, reports
			// false to onPostExecute and returns true.
			if (isCancelled()) {
				DmpHelper.clearUploadRequest(uploadId);
				this.onPostExecute(false);
				return true;
			}

			//2秒以上経っていたら
			if (RETRY <= elapsedMillis) {

				//フォルダの指定に成功したら
				if (DmpHelper.setDmsOnUploader(uploadItem.getObjectId2()) != 0) {
					break; //ループを抜ける
				}
				Log.i("UploadTask", "retry setDmsOnUploader");
			}

			//10秒以上経っていたらタイムアウト
			if (GOAL < elapsedMillis) {
				Log.i("UploadTask", "failed setDmsOnUploader");
				return false;
			}
			elapsedMillis += INTERVAL;
		}

		// Passing this as both listeners routes progress and state callbacks into
		// onBytesTransferred and onTransferStateChanged.
		uploadId = DmpHelper.upload(path, uploadItem.getDlnaPn(), this, this);
		if(uploadId == 0){
			Log.i("UploadTask", "Failed DmpHelper.upload");
			return false;
		}

		boolean calledCancelUpload = false;

		for (;;) {
			TransferState currentStatus;
			synchronized (this) {
				currentStatus = status;
				if (currentStatus == TransferState.UNKNOWN) {
					try {
						// This wait has no timeout and is released by either callback, so a cancel
						// is noticed only at the next callback. The byte counts copied to the item
						// afterwards are the latest ones reported.
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					uploadItem.setSize(totalSize);
					uploadItem.setCurrentSize(currentSize);
				}
			}
			if (currentStatus != TransferState.UNKNOWN) {
				//現在のステータスから、Uploadが正しく終了したかを判断
				if (calledCancelUpload != true && currentStatus == TransferState.ERRORED) {
					return false;
				}

				//Uploadをキャンセルした場合はUIのリストから消す
				if (calledCancelUpload == true) {
					DmpHelper.clearUploadRequest(uploadId);
					this.onPostExecute(false);
				}
				break;
			}

			if (calledCancelUpload != true) {
				// cancelUpload is requested at most once. The loop then keeps waiting until the
				// transfer reports a terminal state.
				if (this.isCancelled()) {
					//Uploadをキャンセルし、現在処理しているファイルの、Uploadが完全に終わるまで待機
					if (DmpHelper.cancelUpload() == true) {
						calledCancelUpload = true;
					} else {
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public synchronized void onTransferStateChanged(TransferState state) {
		// Intermediate states are ignored, so runUpload wakes for a state change only when the
		// transfer has ended.
		if (state == TransferState.CANCELED ||
		    state == TransferState.COMPLETED ||
		    state == TransferState.ERRORED) {
			status = state;
			Log.i("UploadTask", "status chenge=" + state);
			this.notifyAll();
		}
	}

	@Override
	public synchronized void onBytesTransferred(long current, long max) {
		currentSize = current;
		totalSize = max;
		notifyAll();
	}

	@Override
	protected boolean onDoInBackground() {
		boolean result = true;
		String mimeType = getProgressItem().getResourceMimetype();
		if (mimeType == null) {
			return false;
		}
		// DTCP-protected content is rejected before any upload work starts.
		if(mimeType.equals("application/x-dtcp1")){
			return false;
		}
		result = runUpload();
		DmpHelper.clearUploadRequest(uploadId);
		return result;
	}
}
