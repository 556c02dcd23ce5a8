/*
 * Shows a spinner ProgressDialog with an optional title, a message and an optional cancel button,
 * set up through public fields before show(). A cancel is remembered, and when the view is
 * destroyed mCancelEvent is posted to a Handler so that it runs after teardown. close lets code
 * end the dialog, either as a cancel or not.
 */
package com.belrobex.dixim.android.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * スピナ付きプログレスダイアログ
 *
 */
public class SpinnerProgressDialogFragment extends DialogFragment {
  /**
   * These fields are read in onCreateDialog, so set them before show(). Later changes do not reach
   * a dialog that has already been created. All but mCancelEvent are kept in the saved state, so a
   * dialog rebuilt by the system (e.g. after a rotation) shows the same texts.
   */
  public String mTitle = null;
  public String mMessage = null;
  public String mCancel = null;
  public boolean mblCancelable = false;
  public boolean mblCancelButton = true;
  public boolean mblCanceledOnTouchOutside = false;
  public Runnable mCancelEvent = null;

  /**
   * Bound to the Looper of the thread that creates the fragment, so mCancelEvent is queued on that
   * thread instead of running inside onDestroyView.
   */
  private Handler mHandler = new Handler();
  /**
   * Set by onCancel and read only in onDestroyView; it is not saved, so a cancel before a rebuild
   * is not carried over.
   */
  private boolean mblCancel = false;

  public void close(boolean cancel) {
    if (cancel) {
      // Calling onCancel first sets mblCancel before the dismissal, so onDestroyView posts
      // mCancelEvent.
      onCancel(getDialog());
      onDismiss(getDialog());
    } else {
      onDismiss(getDialog());
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    mblCancel = true;
    super.onCancel(dialog);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      mTitle = savedInstanceState.getString("mTitle");
      mMessage = savedInstanceState.getString("mMessage");
      mCancel = savedInstanceState.getString("mCancel");
      mblCancelable = savedInstanceState.getBoolean("mblCancelable");
      mblCancelButton = savedInstanceState.getBoolean("mblCancelButton");
      mblCanceledOnTouchOutside = savedInstanceState.getBoolean("mblCanceledOnTouchOutside");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("mTitle", mTitle);
    outState.putString("mMessage", mMessage);
    outState.putString("mCancel", mCancel);
    outState.putBoolean("mblCancelable", mblCancelable);
    outState.putBoolean("mblCancelButton", mblCancelButton);
    outState.putBoolean("mblCanceledOnTouchOutside", mblCanceledOnTouchOutside);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    ProgressDialog dialog = new ProgressDialog(getActivity());
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    // A blank or whitespace-only title leaves the dialog untitled.
    String strTitle = mTitle == null ? "" : mTitle.trim();
    if (strTitle.length() > 0)
      dialog.setTitle(strTitle);
    dialog.setMessage(mMessage == null ? "" : mMessage);
    String strCancel = "";
    if (mblCancelButton) {
      if (mCancel != null) {
        strCancel = mCancel.trim();
      }
      // An unset or blank label falls back to the platform's cancel text; with mblCancelButton
      // false, strCancel stays empty.
      if (strCancel.length() <= 0) {
        strCancel = getString(android.R.string.cancel);
      }
    }
    // The button appears only when the dialog is cancelable; with mblCancelable false and
    // mblCancelButton true, there is no button and touches outside are ignored.
    if (mblCancelable && strCancel.length() > 0) {
      dialog.setButton(Dialog.BUTTON_NEGATIVE, strCancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          onCancel(dialog);
        }
      });
      setCancelable(true);
      dialog.setCanceledOnTouchOutside(mblCanceledOnTouchOutside);
    } else {
      setCancelable(mblCancelable);
      dialog.setCanceledOnTouchOutside(mblCancelable && mblCanceledOnTouchOutside);
    }
    return dialog;
  }

  @Override
  public void onDestroyView() {
    if (mblCancel) {
      if (mCancelEvent != null) {
        mHandler.post(mCancelEvent);
      }
    }
    super.onDestroyView();
  }

  public void show(FragmentManager manager) {
    show(manager, getClass().getName());
  }
}
