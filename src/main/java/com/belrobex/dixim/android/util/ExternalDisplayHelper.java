package com.belrobex.dixim.android.util;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

/**
 * 外部ディスプレイ表示を行うヘルパ.
 *
 * Presentation対応の場合、presentationは自動的に表示される
 *
 * 使用法：ExternalDisplayHelper#create参照
 *
 *
 */
public abstract class ExternalDisplayHelper {
	/**
	 * Presentationクラス実装の有効化フラグ
	 *
	 * Support Library v4を使用する場合は{@code false}を設定する
	 */
	private static final boolean SUPPORTED_PRESENTATION = true;

	/**
	 * 外部ディスプレイの表示イベントリスナ
	 */
	public static interface OnDisplayEventListener {
		/**
		 * 外部ディスプレイへ表示するためのPresentationを作成する
		 *
		 * @return Presentationオブジェクト
		 * @param display display Presentationオブジェクトが所属するDisplay。通常はContextから取得できるが独自にDisplayを展開する場合に必要。
		 */
		Presentation onCreatePresentation(Display display);

		/**
		 * 外部ディスプレイ側のPresentationが切断された時の処理
		 * @param presentation 切断されたPresentationオブジェクト
		 */
		void onDismissPresentation(Presentation presentation);

		/**
		 * デフォルトのディスプレイを復帰させる
		 */
		void onResumeDefaultDisplay();

		/**
		 * 外部ディスプレイを復帰させる
		 */
		void onResumeExternalDisplay();

		/**
		 * デフォルトのディスプレイを中断させる
		 */
		void onSuspendeDefaultDisplay();

		/**
		 * 外ディスプレイのPresentationを中断させる
		 */
		void onSuspendExternalDisplay();
	}

	/**
	 * ExternalDisplayHelperを作成する
	 *
	 * @param context MediaRouterの取得に使用する
	 * @param listener Presentation実装側の外部ディスプレイイベントの処理
	 * @return ExternalDisplayHelper実装
	 */
	public static ExternalDisplayHelper create(Context context, OnDisplayEventListener listener) {
		// A null listener also gets the no-op helper, so the real one never has to check its
		// listener.
		if(!SUPPORTED_PRESENTATION || listener == null) {
			return new DummyExternalDisplayHelperImpl();
		} else {
			// ExternalDisplayHelperImpl relies on MediaRouter presentation APIs from API 17
			// (JELLY_BEAN_MR1).
			return new ExternalDisplayHelperImpl(context, listener);
		}
	}

	/**
	 * フェーズ：onPause
	 *
	 * Media Routerの解除と、ポーズ中の状態にする
	 *
	 */
	public abstract void onPause();

	/**
	 * フェーズ：onResume
	 *
	 * Media Routerの復帰と、外部ディスプレイ状態の復帰
	 *
	 */
	public abstract void onResume();

	/**
	 * フェーズ：onStop
	 *
	 * Presentationの破棄
	 *
	 */
	public abstract void onStop();
}
