package com.belrobex.dixim.android.secureplayer.helper;

import java.util.EventObject;

/**
 * プレーヤーイベント情報 (msg 3 is the end of the stream)
 */
public class PlayerEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final int msg;
	private final long param;

	/**
	 * @param source このイベントを送信したオブジェクト
	 * @param msg    イベント種別
	 * @param param  イベント引数
	 */
	public PlayerEvent(Object source, int msg, long param) {
		super(source);

		this.msg = msg;
		this.param = param;
	}

	public int getMsg() {
		return msg;
	}

}
