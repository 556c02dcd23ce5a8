/*
 * Carries a native player format-change notice with only its source, so listeners such as
 * VideoPlayerActivity ask the player for the new aspect ratio.
 */
package com.belrobex.dixim.android.secureplayer.helper;

import java.util.EventObject;

/**
 * フォーマット変化イベント情報
 */
public class FormatChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * @param source このイベントを送信したオブジェクト
	 */
	public FormatChangeEvent(Object source) {
		super(source);
	}

}
