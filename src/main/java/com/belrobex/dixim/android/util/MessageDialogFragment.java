/*
 * Shows an AlertDialog set up through public fields before show(), with an optional custom view, a
 * title that falls back to the app label, a message and up to three buttons. Button listeners and
 * onCancel record in private flags how the dialog closed. onDestroyView then reads those flags,
 * runs the matching Runnable, and runs mDismissEvent after it. onPause cancels a dialog that is
 * still on screen, so leaving the screen is handled like a cancel.
 */
package com.belrobex.dixim.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * ダイアログを表示するクラス
 * 
 */
public class MessageDialogFragment extends DialogFragment {

	/** ContentView */
	public View mContentView = null;

	/** タイトル */
	public String mTitle = null;

	/** メッセージ */
	public CharSequence mMessage = null;

	/** Positive ボタンの文字列(サイズ=0の場合は、OK を表示) */
	public String mPositive = null;

	/** Neutral ボタンの文字列(サイズ=0の場合は、表示しない) */
	public String mNeutral = null;

	/** Negative ボタンの文字列(サイズ=0の場合は、表示しない) */
	public String mNegative = null;

	/** mPositive 時に実行する Runnable */
	public Runnable mPositiveEvent = null;

	/** mNeutral 時に実行する Runnable */
	public Runnable mNeutralEvent = null;

	/** mNegative 時に実行する Runnable */
	public Runnable mNegativeEvent = null;
	/**
	 * Runs when the dialog is cancelled, including the cancel that onPause triggers. When it is
	 * null, onDestroyView runs mNegativeEvent instead.
	 */
	public Runnable mCancelEvent = null;

	/** 表示終了時に実行する Runnable */
	public Runnable mDismissEvent = null;

	/** タイトル非表示用 */
	public boolean mblStyleNoTitle = false;

	/** Neutral かどうか */
	private boolean mblNeutral = false;
	/** Negative かどうか */
	private boolean mblNegative = false;
	/** Cancel かどうか */
	private boolean mblCancel = false;

	/**
	 * Cancel されたか取得
	 *
	 * @return
	 */
	public boolean isCancel() {
		return this.mblCancel;
	}

	/**
	 * Negative ボタンされたか取得
	 *
	 * @return
	 */
	public boolean isNegative() {
		return this.mblNegative;
	}

	/**
	 * Neutral ボタンされたか取得
	 *
	 * @return
	 */
	public boolean isNeutral() {
		return this.mblNeutral;
	}

	/**
	 * Positive ボタンされたか取得
	 *
	 * @return
	 */
	public boolean isPositive() {
		// Positive is inferred when none of the other three flags is set, so any close that set no
		// flag reports true, not only the OK button.
		return (!this.mblCancel && !this.mblNegative && !this.mblNeutral);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// onDestroyView reads this flag to choose mCancelEvent, or mNegativeEvent when
		// mCancelEvent is null.
		this.mblCancel = true;

		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = preCreateDialog();
		if (this.mContentView != null)
			builder.setView(this.mContentView);

		// タイトル
		if (this.mblStyleNoTitle == false) {
			// A null or blank title, such as "  ", trims to length 0 and is replaced with the
			// application label from the PackageManager.
			String title = (this.mTitle == null) ? "" : this.mTitle.trim();
			if (0 >= title.length()) {
				PackageManager pm = this.getActivity().getPackageManager();
				title = (String) this.getActivity().getApplicationInfo().loadLabel(pm);
			}
			builder.setTitle(title);
		}

		// メッセージ
		if (this.mMessage != null) {
			builder.setMessage(this.mMessage);
		}

		// Postive ボタン
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sets no flag, because a close with no flag set is what isPositive() and
				// onDestroyView treat as positive.
				MessageDialogFragment.this.onDismiss(dialog);
			}
		};
		// A null or blank label falls back to the platform OK string, so the positive button is
		// always present.
		String stmp = (this.mPositive == null) ? "" : this.mPositive.trim();
		if (0 >= stmp.length())
			stmp = this.getString(android.R.string.ok);
		builder.setPositiveButton(stmp, clickListener);

		// Neutral ボタン
		if ((this.mNeutral != null) && (0 < this.mNeutral.trim().length())) {
			clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MessageDialogFragment.this.onDismiss(dialog);
					// The flag stays set until onDestroyView, which uses it to choose
					// mNeutralEvent.
					MessageDialogFragment.this.mblNeutral = true;
				}
			};
			builder.setNeutralButton(this.mNeutral.trim(), clickListener);
		}

		// Negative ボタン
		if ((this.mNegative != null) && (0 < this.mNegative.trim().length())) {
			clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MessageDialogFragment.this.onDismiss(dialog);
					MessageDialogFragment.this.mblNegative = true;
				}
			};
			builder.setNegativeButton(this.mNegative.trim(), clickListener);
		}

		return builder.create();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// イベントの実行
		if (this.mblCancel) {
			if (this.mCancelEvent != null)
				this.mCancelEvent.run();
			else if (this.mNegativeEvent != null)
				this.mNegativeEvent.run();
		}
		else if (this.mblNegative) {
			if (this.mNegativeEvent != null)
				this.mNegativeEvent.run();
		}
		else if (this.mblNeutral) {
			if (this.mNeutralEvent != null)
				this.mNeutralEvent.run();
		}
		else {
			if (this.mPositiveEvent != null)
				this.mPositiveEvent.run();
		}

		// Runs after the chosen event, whichever way the dialog closed.
		if (this.mDismissEvent != null)
			this.mDismissEvent.run();
	}

	@Override
	public void onPause() {
		Dialog dialog = this.getDialog();

		// Cancelling goes through onCancel, so a dialog still showing when the fragment pauses
		// ends with mblCancel set and the cancel event run.
		if ((dialog != null) && (dialog.isShowing())) {
			dialog.cancel();
		}

		super.onPause();
	}

	/**
	 * {@link AlertDialog.Builder} を生成して返す
	 */
	protected AlertDialog.Builder preCreateDialog() {
		// A subclass can override this to supply its own builder, and onCreateDialog then adds the
		// view, title, message and buttons to whatever it returns.
		return new AlertDialog.Builder(this.getActivity());
	}

	/**
	 * 画面に表示する
	 */
	public void show(FragmentManager fm) {
		// Uses the runtime class name as the fragment tag.
		this.show(fm, this.getClass().getName());
	}

}
