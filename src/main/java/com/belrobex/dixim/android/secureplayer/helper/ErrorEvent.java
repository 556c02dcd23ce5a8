package com.belrobex.dixim.android.secureplayer.helper;

import java.util.EventObject;

/**
 * エラーイベント情報
 */
public class ErrorEvent extends EventObject {

	/**
	 * Fixed so serialized events stay compatible. Change it only when the serialized form changes
	 * on purpose.
	 */
	private static final long serialVersionUID = -4672697774012668572L;
	private int result;
	private long arg;
	
	/**
	 * コンストラクタ
	 * @param source このイベントを送信したオブジェクト
	 * @param rc     エラーコード
	 * @param arg    エラー引数
	 */
	public ErrorEvent(Object source, int rc, long arg) {
		super(source);
		
		this.result = rc;
		this.arg = arg;
	}
	
	public long getArg() {
		return arg;
	}
	
	public int getResult() {
		return result;
	}

}
