/*
 * Dialog that asks the user to name a launcher shortcut for a bookmarked item and, on confirm,
 * sends the launcher install-shortcut broadcast. Callers set objectId, parentId and title before
 * showing it. The edit field keeps title trimmed and in sync, and the positive button is enabled
 * only while title is non-empty. The shortcut reopens the app through BootupSplashActivity with
 * both ids and the title as extras.
 */
package com.belrobex.dixim.android.dmp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.MessageDialogFragment;
import com.belrobex.dixim.android.util.SafetyRunnable;

/**
 * ブックマークの登録を行うためのダイアログ。<br/>
 */
public class ShortcutDialogFragment extends MessageDialogFragment {

    /**
     * Both ids must be set by the caller; if either is null, confirming does nothing.
     */
    public String objectId = null;
    public String parentId = null;
    public String title = "";

    private void createShortcut() {
        // Returns silently when the fragment is detached or any field is null, so a confirm after
        // the activity is gone has no effect.
        if (getActivity() == null || objectId == null || parentId == null || title == null) return;

        // ブックマークをタップした時の動作を設定
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
        shortcutIntent.setClassName(getActivity(), BootupSplashActivity.class.getName());
        shortcutIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        );
        shortcutIntent.putExtra(DidlObjectListActivity.EXTRA_BOOKMARK_OBJECT_ID, objectId);
        shortcutIntent.putExtra(DidlObjectListActivity.EXTRA_BOOKMARK_CONTAINER_ID, parentId);
        shortcutIntent.putExtra("title", title);

        // 設定された動作でブックマーク作成用のIntent設定
        Intent shortcut = new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
                getActivity(), PAppResources.drawable.U1));
        // Legacy launcher action; the broadcast carries the nested launch intent, name and icon
        // resource set above.
        shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        // ブックマーク作成Intentを送信
        BroadcastIntentUtil.sendBroadcastSystem(getActivity(), shortcut);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTitle = this.getString(PAppResources.string.K);
        mNegative = this.getString(android.R.string.cancel);
        // The confirm action runs createShortcut wrapped in a SafetyRunnable bound to the current
        // activity.
        mPositiveEvent = new SafetyRunnable(getActivity()) {

            @Override
            protected void main() {
                createShortcut();
            }
        };

        mContentView = LayoutInflater.from(getActivity()).inflate(PAppResources.layout.i, null);

        // getButton needs the AlertDialog type, which is why the result is cast.
        final AlertDialog dialog = (AlertDialog)super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(title.length() > 0);
            }
        });

        final EditText text = (EditText)mContentView.findViewById(PAppResources.id.F1);
        text.setText(title);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit stores the trimmed text: "  Music " becomes "Music", while "   "
                // becomes "" and disables the positive button.
                title = s.toString();
                title = title.trim();

                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(title.length() > 0);
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }
            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // A dialog keeps one show listener, so this replaces the one set above. It repeats the
        // button check, then asks for the soft keyboard in portrait.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(title.length() > 0);
                if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    InputMethodManager inputMethodManager = (InputMethodManager)getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(text, 0);
                }
            }
        });

        return dialog;
    }
}
