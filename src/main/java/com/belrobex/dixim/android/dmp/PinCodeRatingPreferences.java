/*
 * Adds a PIN-protected rating preference to a settings screen and keeps the chosen rating level in
 * static state. A click opens PIN setup if no PIN is stored, or PIN entry otherwise. A correct PIN
 * leads to an options dialog for picking a rating or changing the PIN. The PIN, XORed with a fixed
 * constant, and the rating index are saved as strings through DmpProviderHelper. loadRatingLevel
 * reads the rating back into the field that getRatingLevel returns.
 */
package com.belrobex.dixim.android.dmp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrobex.dixim.android.dmp.customize.DefaultVersionProvider;
import com.belrobex.dixim.android.dmp.customize.VersionCheck;

public class PinCodeRatingPreferences {

    private static final String PIN_CODE_KEY = "PinCode";
    private static final String RATING_SETTING_KEY = "RatingSetting";

    private static final int DEFAULT_VALUE = 0;
    public static final int DEFAULT_GRAVITY = Gravity.CENTER;

    /**
     * Decided once when the class loads. When false, addPreferences adds nothing and
     * loadRatingLevel leaves ratingLevel unchanged.
     */
    private static boolean ratingEnabled = VersionCheck.getProvider() instanceof DefaultVersionProvider;
    /**
     * Zero-based index into the rating choice array, starting at 0. It is static, so a pick made
     * in any dialog is what getRatingLevel returns everywhere.
     */
    private static int ratingLevel = 0;

    private AlertDialog ratingDialog = null; // singleのchoice dialogの選択時に閉じるのに必要。

    public static int getRatingLevel() {
        return ratingLevel;
    }

    /**
     * Call before getRatingLevel to pick up the saved value. A null lookup keeps the current
     * level, and a stored "2" restores level 2.
     */
    public static void loadRatingLevel(Context context) {
        if (ratingEnabled) {
            String setting = DmpProviderHelper.getSettingValue(context.getContentResolver(), RATING_SETTING_KEY);
            if (setting != null) {
                ratingLevel = Integer.parseInt(setting);
            }
        }
    }

    /**
     * Stored and typed PINs both pass through this XOR and are compared in encoded form, so
     * settings hold only the encoded number.
     */
    private static int encodePin(int pin) {
        return pin ^ 0x2ed5;
    }

    /**
     * Reads the stored PIN afresh on each click. Null sends the user to setup; any stored value
     * leads to PIN entry. Returning true marks the click handled.
     */
    private void bindRatingPreference(Activity activity, Preference preference) {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override   
            public boolean onPreferenceClick(Preference preference) {
                String pinSetting = DmpProviderHelper.getSettingValue(activity.getContentResolver(), PIN_CODE_KEY);
                if (pinSetting == null) {
                    showPinSetupDialog(activity);
                } else {
                    showPinEntryDialog(activity);
                }
                return true;
            }
        });
    }

    /**
     * Asks for the current PIN using the layout that showPinSetDialog also uses, and opens the
     * options dialog only on a match.
     */
    private void showPinEntryDialog(final Activity activity) {
        View view = LayoutInflater.from(activity).inflate(PAppResources.layout.X, (ViewGroup)activity.findViewById(PAppResources.id.C3));
        TextView textView = (TextView)view.findViewById(PAppResources.id.d3);
        textView.setText(PAppResources.string.Q);
        final EditText editText = (EditText)view.findViewById(PAppResources.id.e3);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // In that layout, f3 is the confirmation field used when setting a PIN; hiding it and c3
        // leaves a single input here.
        view.findViewById(PAppResources.id.f3).setVisibility(View.GONE);
        view.findViewById(PAppResources.id.c3).setVisibility(View.GONE);
        final Dialog dialog = new AlertDialog.Builder(activity)
            .setTitle(PAppResources.string.d5)
            .setView(view)
            .setCancelable(true)
            .setPositiveButton(PAppResources.string.f4, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkPin(activity, view);
                }

                // Re-reads the stored PIN at press time; when none is found the default is
                // encodePin(0), so typing "0000" matches. Input must be exactly four characters,
                // and Integer.valueOf drops leading zeros, e.g. "0042" becomes 42 before encoding.
                private void checkPin(Activity activity, View view) {
                    String pinSetting = DmpProviderHelper.getSettingValue(activity.getContentResolver(), PIN_CODE_KEY);
                    int pinValue = encodePin(DEFAULT_VALUE); // デフォルト値
                    if (pinSetting != null) {
                        pinValue = Integer.valueOf(pinSetting);
                    }

                    String pinInputText = ((EditText)view.findViewById(PAppResources.id.e3)).getEditableText().toString();
                    if (pinInputText.length() != 4) {
                        int arrayId = PAppResources.string.X2;
                        Toast.makeText(activity, arrayId, Toast.LENGTH_LONG).show();
                        return;
                    }

                    int pinInput = Integer.valueOf(pinInputText);
                    // On a wrong PIN the toast appears and the dialog has already closed, so the
                    // user must click the preference again to retry.
                    if (pinValue != encodePin(pinInput)) {
                        int arrayId = PAppResources.string.a3;
                        Toast.makeText(activity, arrayId, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        showPinOptions(activity);
                    }
                }
            })
            .setNegativeButton(PAppResources.string.P3, null)
            .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The soft keyboard is raised automatically only in portrait orientation.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    InputMethodManager inputMethodManager = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(editText, 0);
                }
            }
        });
        dialog.show();
    }

    /**
     * First-time path: confirming opens showPinSetDialog with showPinOption true, so the options
     * dialog follows a successful save.
     */
    private void showPinSetupDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(PAppResources.string.d5)
                .setCancelable(true)
                .setMessage(PAppResources.string.R)
                .setNegativeButton(PAppResources.string.n0, null)
                .setPositiveButton(PAppResources.string.f4, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPinSetDialog(activity, true);
                    }
                })
                .show();
    }

    /**
     * Single-choice list preselected at ratingLevel. A pick is saved at once, so the positive
     * button only closes the dialog.
     */
    private void showRatingChoice(final Activity activity) {
        ratingDialog = new AlertDialog.Builder(activity)
                    .setTitle(PAppResources.string.e5)
                    .setCancelable(true)
                    .setSingleChoiceItems(PAppResources.array.x, ratingLevel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the position in the choice array; it is kept in memory and
                            // saved as its decimal string, then the list closes on this first
                            // pick.
                            ratingLevel = which;
                            DmpProviderHelper.saveSettingValue(activity.getContentResolver(), RATING_SETTING_KEY, String.valueOf(which));
                            ratingDialog.dismiss();
                        }
                    })
                    .setPositiveButton(PAppResources.string.e0, null)
                    .show();
    }

    /**
     * Reached only after a correct PIN or a first-time save. One row opens the rating choice and
     * the other changes the PIN.
     */
    private void showPinOptions(final Activity activity) {
        View view = LayoutInflater.from(activity).inflate(PAppResources.layout.b0, (ViewGroup)activity.findViewById(PAppResources.id.C3));

        view.findViewById(PAppResources.id.G1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRatingChoice(activity);
            }
        });
        view.findViewById(PAppResources.id.d3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing false means a successful change ends with a toast and opens no second
                // options dialog.
                showPinSetDialog(activity, false);
            }
        });

        new AlertDialog.Builder(activity)
                .setTitle(PAppResources.string.z4)
                .setView(view)
                .setPositiveButton(PAppResources.string.e0, null)
                .show();
    }

    /**
     * Collects a new PIN twice, in e3 and f3, and saves it encoded. showPinOption is true on the
     * first-time path and false when changing the PIN from the options dialog.
     */
    private void showPinSetDialog(final Activity activity, final boolean showPinOption) {
        View view = LayoutInflater.from(activity).inflate(PAppResources.layout.X, (ViewGroup)activity.findViewById(PAppResources.id.C3));
        final EditText editText = (EditText)view.findViewById(PAppResources.id.e3);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        EditText confirmEditText = (EditText)view.findViewById(PAppResources.id.f3);
        confirmEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        final Dialog dialog = new AlertDialog.Builder(activity)
            .setTitle(PAppResources.string.N0)
            .setView(view)
            .setCancelable(true)
            .setPositiveButton(PAppResources.string.f4, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text1 = ((EditText)view.findViewById(PAppResources.id.e3)).getEditableText().toString();
                    String text2 = ((EditText)view.findViewById(PAppResources.id.f3)).getEditableText().toString();
                    // Checks run in order, the match first and then the length. "123" in both
                    // fields fails on length; "1234" against "1243" fails on the match.
                    if (!text1.equals(text2)) {
                        int arrayId = PAppResources.string.a3;
                        Toast.makeText(activity, arrayId, Toast.LENGTH_LONG).show();
                    } else if (text1.length() != 4) {
                        int arrayId = PAppResources.string.X2;
                        Toast.makeText(activity, arrayId, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        String pinCode = String.valueOf(encodePin(Integer.valueOf(text1)));
                        DmpProviderHelper.saveSettingValue(activity.getContentResolver(), PIN_CODE_KEY, pinCode);
                        // The saved value is read back and compared with the encoded PIN. If the
                        // read gives null or a different number, an error toast replaces the
                        // success steps.
                        String checkSetting = DmpProviderHelper.getSettingValue(activity.getContentResolver(), PIN_CODE_KEY);
                        if (checkSetting == null || Integer.valueOf(checkSetting) != encodePin(Integer.valueOf(text1))) {
                            Toast.makeText(activity, PAppResources.string.b3, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (showPinOption) {
                            showPinOptions(activity);
                            Toast.makeText(activity, PAppResources.string.J8, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, PAppResources.string.Z7, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            })
            .setNegativeButton(PAppResources.string.P3, null)
            .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    InputMethodManager inputMethodManager = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(editText, 0);
                }
            }
        });
        dialog.show();
    }

    /**
     * Call from the fragment's preference setup. The XML resource must hold a preference keyed
     * "preference_rating_entry", which gets the click listener.
     */
    public void addPreferences(PreferenceFragment targetActivity) {
        if (ratingEnabled) targetActivity.addPreferencesFromResource(PAppResources.xml.f);

        // レーティング設定項目のクリック時の処理を登録
        if (ratingEnabled) bindRatingPreference(targetActivity.getActivity(), targetActivity.findPreference("preference_rating_entry"));
    }
}
