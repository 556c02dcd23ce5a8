/*
 * An event object that holds the native player's new state as an integer together with the object
 * that sent it.
 */
package com.belrobex.dixim.android.secureplayer.helper;

import java.util.EventObject;

/**
 * 状態変化イベント情報
 */
public class StateChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final int state;

	/**
	 * @param source このイベントを送信したオブジェクト
	 * @param state  新しい状態
	 */
	public StateChangeEvent(Object source, int state) {
		super(source);

		this.state = state;
	}

}
