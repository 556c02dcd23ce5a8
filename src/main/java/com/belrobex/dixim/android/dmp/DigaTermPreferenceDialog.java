/*
 * Shows a dark-themed dialog with four options for the "prefrence_diga_term" preference and writes
 * the chosen value back. showDigaTermDialog labels four buttons from the diga_term_labels array
 * and checks the radio button that matches the stored value. It keeps the dialog and the calling
 * fragment in static fields. A button click calls onDigaTermSelected, which saves the value at the
 * same index of diga_term_values, asks the fragment to refresh its summary and cancels the dialog.
 * The static fields are cleared when that dialog is dismissed, and the dialog is dismissed when
 * the owning activity is destroyed.
 */
package com.belrobex.dixim.android.dmp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import java.util.Arrays;
import java.util.List;

public class DigaTermPreferenceDialog {

    /**
     * Holds the dialog from the latest showDigaTermDialog call. onDigaTermSelected cancels it, and
     * the dismiss listener sets it to null only if it is still this same dialog.
     */
    private static AlertDialog digaTermDialog = null; ///< ダイアログ
    /**
     * Fragment from the latest showDigaTermDialog call. onDigaTermSelected reads it, so a click
     * must happen while it is set.
     */
    private static SettingsActivity.SettingsPreferenceFragment preferenceFragment = null; ///< 設定画面フラグメント

    /** RadioButtonのIDを返す
     *
     * @param index ボタンのインデックス
     */
    private static int getRadioButtonId(int index) {
        // Maps indexes 0 to 3 to the four option ids. Any other index leaves 0, including -1 from
        // indexOfDigaTerm when the stored value is not in the list.
        int id = 0;

        switch(index) {
        case 0:
            id = AppResources.id.diga_term_option_1;
            break;
        case 1:
            id = AppResources.id.diga_term_option_2;
            break;
        case 2:
            id = AppResources.id.diga_term_option_3;
            break;
        case 3:
            id = AppResources.id.diga_term_option_4;
            break;
        }

        return id;
    }


    /** ダイアログを取得
     *
     *
     */
    private static AlertDialog getDigaTermDialog() {
        return digaTermDialog;
    }

    /** 設定値を取得
     *
     * @param context
     */
    public static String getDigaTermSetting(Context context) {
        SharedPreferences preferences = SettingsActivity.getPreferences(context);
        // When preferences are unavailable, the default "all" is returned, the same as when
        // nothing is stored.
        if( preferences == null ) {
            return "all";
        }
        return preferences.getString("prefrence_diga_term", "all");
    }

    /** 設定項目のインデックスを取得する
     *
     * @param context
     * @param value
     */
    private static int indexOfDigaTerm(Context context, String value) {
        List<String> list = Arrays.asList(context.getResources().getStringArray(AppResources.array.diga_term_values));
        // Returns the position in diga_term_values, or -1 if the value is absent; for example, the
        // default "all" gives -1 unless that array contains it.
        return list.indexOf(value);
    }

    /** 設定値を保存する
     *
     * @param context
     * @param which 選択された項目
     */
    private static void saveDigaTermSetting(Context context, int which) {
        List<String> list = Arrays.asList(context.getResources().getStringArray(AppResources.array.diga_term_values));

        SharedPreferences preferences = SettingsActivity.getPreferences(context);
        if( preferences == null ) {
            Log.e("PreferenceDialogDigaTer", "setDigaTermSetting:error");
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        // which must be a valid index into diga_term_values (0 to 3 from the buttons), and that
        // array must line up with diga_term_labels so the saved value matches the label that was
        // clicked.
        editor.putString("prefrence_diga_term", list.get(which));
        // commit writes synchronously, so the getDigaTermSetting read that follows in
        // onDigaTermSelected sees the new value.
        editor.commit();
    }

    /**
     * ダイアログの表示
     *
     * @param fragment
     */
    public static void showDigaTermDialog(final SettingsActivity.SettingsPreferenceFragment fragment) {

        final Context context = fragment.getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle(AppResources.string.diga_term_title);

        // レイアウトの読み込み
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(AppResources.layout.dialog_diga_term, null);


        // Labels are taken by index 0 to 3, so the labels array needs at least four entries; each
        // button's index is the one later passed to saveDigaTermSetting.
        List<String> servers = Arrays.asList(context.getResources().getStringArray(AppResources.array.diga_term_labels));

        Button button = (Button)view.findViewById(AppResources.id.diga_term_option_1);
        button.setText(servers.get(0));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDigaTermSelected(0);
            }
        });

        button = (Button)view.findViewById(AppResources.id.diga_term_option_2);
        button.setText(servers.get(1));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDigaTermSelected(1);
            }
        });

        button = (Button)view.findViewById(AppResources.id.diga_term_option_3);
        button.setText(servers.get(2));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDigaTermSelected(2);
            }
        });

        button = (Button)view.findViewById(AppResources.id.diga_term_option_4);
        button.setText(servers.get(3));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDigaTermSelected(3);
            }
        });

        String digaTerm = getDigaTermSetting(context);

        RadioGroup radioGroup = (RadioGroup)view.findViewById(AppResources.id.diga_term_radio_group);
        // Converts the stored value to an index and then to a button id; for example, the value at
        // position 2 of diga_term_values checks diga_term_option_3.
        int id = getRadioButtonId(indexOfDigaTerm(context, digaTerm));
        radioGroup.check(id);

        builder.setView(view);
        builder.create();

        // show() builds and displays the dialog, and the result is kept in the static fields that
        // the click handlers rely on.
        final AlertDialog dialog = builder.show();
        digaTermDialog = dialog;
        preferenceFragment = fragment;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                // Compared with the current field so that dismissing an older dialog does not
                // clear the state of a newer one shown later.
                if (digaTermDialog == d) {
                    digaTermDialog = null;
                    preferenceFragment = null;
                }
            }
        });
        final Activity owner = fragment.getActivity();
        // Registered on the application so the dialog is dismissed when the fragment's activity is
        // destroyed; the callback removes itself at that point.
        owner.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {
                if (a == owner) {
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                    dialog.dismiss();
                }
            }
        });
    }

    /** 項目を選択した時のコールバック
     *
     * @param which 選択された項目のインデックス
     */
    private static void onDigaTermSelected(int which) {

        // Relies on preferenceFragment being set by showDigaTermDialog and not yet cleared by the
        // dismiss listener.
        Activity activity = preferenceFragment.getActivity();

        // 設定項目を反映する
        saveDigaTermSetting(activity, which);

        // 再読み込み
        SettingsActivity.SettingsPreferenceFragment fragment = preferenceFragment;
        // Reads the setting back after the save so the summary shows what was actually stored.
        fragment.updateDigaTermSummary(getDigaTermSetting(fragment.getActivity()));

        // ダイアログのキャンセル
        getDigaTermDialog().cancel();
    }
}
