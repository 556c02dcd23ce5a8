package com.belrobex.dixim.android.secureplayer;

/**
 * ボリュームコントロールのインタフェース
 */
public interface VolumeControl {
	
	/**
	 * 調整を反映しない
	 */
	public static final int ADJUST_SAME = 0;
	/**
	 * 調整を反映させ、音量を上げる
	 */
	public static final int ADJUST_RAISE = 1;
	/**
	 * 調整を反映させ、音量を下げる
	 */
	public static final int ADJUST_LOWER = -1;

	/**
	 * 有効なボリュームキーかどうか
	 * @return true:有効 false:無効
	 */
	boolean acceptableVolumeKey();
	
	/**
	 * ボリュームを調整し、画面表示する
	 * @param direction {@link #ADJUST_SAME} or {@link #ADJUST_RAISE} or {@link #ADJUST_LOWER}
	 */
	void adjustVolume(int direction);
	
	/**
	 * 破棄する
	 */
	void destroy();
	
	/**
	 * ボリュームの最大値を取得
	 */
	int getMaxVolume();
	
	/**
	 * ミュートかどうか
	 * @return true:ミュート中 false:ミュートしていない
	 */
	boolean getMute();
	
	/**
	 * ボリューム値を取得
	 * @return ボリューム値
	 */
	int getVolume();
	
	/**
	 * ミュートかどうかをセット
	 * @param enabled オーディオミュートにする場合は true、オーディオミュートを解除する場合は false
	 */
	void setMute(boolean enabled);
	
	/**
	 * ボリュームを設定
	 * @param volume
	 */
	void setVolume(int volume);
}
