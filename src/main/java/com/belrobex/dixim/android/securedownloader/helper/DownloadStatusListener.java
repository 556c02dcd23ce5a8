/*
 * Defines the callback that reports download progress changes as one of five status values.
 */
package com.belrobex.dixim.android.securedownloader.helper;

/**
 * Helperクラスのダウンロード処理の状況ステータスを取得するためのインターフェース
 */
public interface DownloadStatusListener {

	public enum DownloadStatus {
		UNKNOWN, DOWNLOADING, COMPLETED, CANCELED, ERRORED
	}

	void onStatusChanged(DownloadStatus status);
}
