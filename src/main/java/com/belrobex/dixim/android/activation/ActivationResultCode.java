/*
 * Result codes the activation activities pass to setResult: 2 for a bad intent, 3 for a failed
 * activation.
 */
package com.belrobex.dixim.android.activation;

public class ActivationResultCode {
	/**
	 * intent の指定が間違っています。
	 */
	public static final int INVALID_INTENT_PARAM   = 2;
	/**
	 * アクティベーションエラー
	 */
	public static final int ACTIVATION_ERROR       = INVALID_INTENT_PARAM + 1; 
}
