/*
 * Implements VolumeControl on the system music stream through AudioManager, and sends the
 * activity's and the dialog's hardware volume keys to that stream. After destroy drops the
 * AudioManager, the audio methods do nothing or return fixed values: maximum 100, volume 0, and
 * keys not accepted.
 */
package com.belrobex.dixim.android.secureplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;

public class SystemVolumeControl implements VolumeControl {
	private Activity activity = null;
	private Dialog progressDialog = null;
	private final int streamType = AudioManager.STREAM_MUSIC;
	/**
	 * Kept locally because the mute state is never read back from AudioManager; setMute still
	 * updates it after destroy.
	 */
	private boolean mute = false;
	private AudioManager audioManager = null;
	
	/**
	 * コンストラクタ
	 * @param activity
	 * @param progress
	 */
	public SystemVolumeControl(Activity activity, Dialog progress) {
		this.activity = activity;
		progressDialog = progress;
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		
		// ボリュームキーで操作する音量を音楽ストリームにする
		progressDialog.setVolumeControlStream(streamType);
		activity.setVolumeControlStream(streamType);
	}
	
	public boolean acceptableVolumeKey() {
		if(audioManager == null) {
			return false;
		}
		// False once another stream has been chosen for the activity's volume keys.
		return activity.getVolumeControlStream() == streamType;
	}

	public void adjustVolume(int direction) {
		if(audioManager == null) {
			return;
		}
		// 音量を調整し、音量UIを表示する
		audioManager.adjustStreamVolume(streamType, direction, AudioManager.FLAG_SHOW_UI);	
	}

	public void destroy() {
		progressDialog = null;
		activity = null; 
		audioManager = null;
	}

	public int getMaxVolume() {
		// 100 is returned only when no AudioManager is held, that is after destroy.
		int result = 100;
		if( audioManager != null ) {
			result = audioManager.getStreamMaxVolume(streamType);
		}
		return result;
	}

	public boolean getMute() {
		return mute;
	}

	public int getVolume() {
		int result = 0;
		if( audioManager != null ) {
			result = audioManager.getStreamVolume(streamType);
		}
		return result;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
		
		if(audioManager == null) {
			return;
		}
		// ミュート状態を変更
		audioManager.setStreamMute(streamType, mute);
	}

	/**
	 * Passes flag 0, so the level changes without showing the system volume UI, unlike
	 * adjustVolume.
	 */
	public void setVolume(int volume) {
		if(audioManager == null) {
			return;
		}
		// 値を変更（UIは表示しない）
		audioManager.setStreamVolume(streamType, volume, 0);
	}

}
