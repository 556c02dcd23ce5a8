/*
 * Shows a list of ResInfo choices in an AlertDialog and reports the pick or a cancel to a
 * listener. newInstance stores the list, listener and adapter in static fields, so one set exists
 * at a time and a later call replaces what an earlier dialog reads. onCreateDialog records the
 * listener and adapter it used, and onDestroy clears the statics only if they are still those. On
 * view teardown, the public Handler fields receive empty messages that tell whether the dialog was
 * cancelled.
 */
package com.belrobex.dixim.android.util.customize;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.belrobex.dixim.android.util.ResInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 独自リソースセレクタダイアログ
 *
 */
public class MultiResSelectorDialogFragment extends DialogFragment {

	public static String TAG = MultiResSelectorDialogFragment.class.getName();

	/**
	 * A click at position p delivers mList.get(p), not the adapter's item at p.
	 */
	static List<ResInfo> mList = new ArrayList<ResInfo>();;
	private static SelectedResInfoListener selectedResInfoListener = null;
	private static ResInfoAdapter adapter;

    public String mTitle = null;
    public String mMessage = null;
    public String mPositive = null;
    public String mNegative = null;

    Dialog mDialog = null;

    public Handler mPositiveHandler = null;
    public Handler mNegativeHandler = null;
    public Handler mDismissHandler = null;

    /**
     * Set by onCancel; onDestroyView uses it to choose between the positive and the negative
     * handler.
     */
    private boolean mblNegative = false;

    private SelectedResInfoListener mShownListener = null;
    private ResInfoAdapter mShownAdapter = null;


    /**
     * リソースセレクタダイアログを生成して返す
     * @param list リソースの一覧
     * @param listener リソースの選択肢イベントを受け取るリスナ
     * @param adapter 選択肢のアダプタ
     * @return 生成されたリソースセレクタダイアログ
     */
	public static MultiResSelectorDialogFragment newInstance(List<ResInfo> list, SelectedResInfoListener listener, ResInfoAdapter adapter) {
		
		MultiResSelectorDialogFragment fragment = new MultiResSelectorDialogFragment();
		// The entries are copied into the static list, so later changes to the caller's list do
		// not reach it.
		mList.clear();
		mList.addAll(list);
		selectedResInfoListener = listener;
		MultiResSelectorDialogFragment.adapter = adapter;
		return fragment;
	}

	/**
	 * 選択肢イベントを受け取るリスナ
	 */
	public interface SelectedResInfoListener {
		
		/**
		 * 選ばれたリソースの選択肢を受け取るコールバック
		 * @param info 選ばれたリソースの選択肢
		 */
		void onSelectedResInfo(ResInfo info);

		/**
		 * リソースの選択がキャンセルされたことを受け取るコールバック
		 */
		void onCanceledResInfo();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		mblNegative = true;
		if (selectedResInfoListener != null) {
			selectedResInfoListener.onCanceledResInfo();
		}
		super.onCancel(dialog);
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Snapshots of the statics; onDestroy compares them so this dialog does not clear a
    	// listener or adapter set by a newer newInstance call.
    	mShownListener = selectedResInfoListener;
    	mShownAdapter = adapter;
    	ListView listView = new ListView(getActivity());
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
        listView.setScrollingCacheEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Closes the dialog before notifying, and still closes it when no listener is set.
				if(mDialog != null) {
					mDialog.dismiss();
				}
				if (selectedResInfoListener == null) {
					return;
				}
				selectedResInfoListener.onSelectedResInfo(mList.get(position));
			}
		});

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		String title;
		if (mTitle == null) {
			title = "";
		}
		else {
			title = mTitle.trim();
		}
		// A title that is empty after trimming is not set; a null mTitle also removes the title
		// feature below.
		if (0 < title.length()) {
			builder.setTitle(title);
		}

		String message;
		if (mMessage == null) {
			message = "";
		}
		else {
			message = mMessage.trim();
		}
		if ((message != null) && (0 < message.length())) {
			// The trimmed text only decides whether a message is shown; the untrimmed mMessage is
			// what appears.
			builder.setMessage(mMessage);
		}

		String positive;
		if (mPositive == null) {
			positive = "";
		}
		else {
			positive = mPositive.trim();
		}

		// Null or blank positive text falls back to "OK".
		if (0 >= positive.length()) {
			positive = "OK";
		}
		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
                // The positive button runs both onDismiss and onCancel, so it too sets mblNegative
                // and calls onCanceledResInfo rather than onSelectedResInfo.
                onDismiss(dialog);
                onCancel(dialog);
				return;
			}
		});

		// The negative button exists only when mNegative still has text after trimming, and it
		// reports a cancel.
		if (mNegative != null) {
			String negative = mNegative.trim();

			if (0 < negative.length()) {
				builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						onCancel(dialog);
						return;
					}
				});
			}
		}

		builder.setView(listView);

		mDialog = builder.create();

		if (mTitle == null) {
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

       	return mDialog;

    }


    @Override
    public void onDestroyView() {
		super.onDestroyView();

        // The positive handler fires only when onCancel never ran; the dismiss handler fires
        // afterwards in both cases.
        if (!mblNegative) {
            if(mPositiveHandler != null)
            {
                mPositiveHandler.sendEmptyMessage(0);
            }
		} else {
			// キャンセルされた場合
            if(mNegativeHandler != null)
            {
                mNegativeHandler.sendEmptyMessage(0);
            }
		}
        
        if(mDismissHandler != null)
        {
            mDismissHandler.sendEmptyMessage(0);
        }
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // During a configuration change the statics stay set, so the recreated dialog can read
        // them again.
        if (getActivity() != null && getActivity().isChangingConfigurations()) {
            return;
        }
        // Only release what this dialog used, so a newer dialog keeps its own listener and adapter.
        if (selectedResInfoListener == mShownListener && adapter == mShownAdapter) {
            selectedResInfoListener = null;
            adapter = null;
        }
    }
    
    /*
     * リソースセレクタダイアログを表示する。
     * @param manager フラグメントマネージャ
     */
    public void show(FragmentManager manager) {
        // Uses the class name as the tag, which is the same value as TAG.
        show(manager, MultiResSelectorDialogFragment.class.getName());
    }
    
}
