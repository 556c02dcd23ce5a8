/*
 * Shows a list of option codes as localized text in an AlertDialog and reports the chosen code, or
 * a cancel, to a listener. It can also send Handler messages when the view is destroyed.
 * newInstance stores the options and listener in static fields, so every instance shares them and
 * the latest call wins. onCreateDialog reads those statics to build the rows. The cancelled flag
 * set in onCancel decides in onDestroyView whether okHandler or cancelHandler gets a message, and
 * destroyHandler gets one in both cases.
 */
package com.belrobex.dixim.android.dmp.customize;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.belrobex.dixim.android.dmp.AppResources;

import java.util.ArrayList;
import java.util.List;

public class OptionsDialogFragment extends DialogFragment {
    public interface OptionSelectionListener {
        public void onOptionSelected(String option);

        public void onCancelled();
    }

    /**
     * Static, so it is shared by all instances and replaced by each newInstance call.
     */
    private static OptionSelectionListener listener = null;
    public String title = null;
    public String message = null;
    public String positiveText = null;
    public String negativeText = null;
    /**
     * Clears and refills the shared options list and replaces the listener before returning. A
     * dialog already showing will then map click positions into the new list.
     */
    public static OptionsDialogFragment newInstance(List<String> options, OptionSelectionListener listener) {
        OptionsDialogFragment instance = new OptionsDialogFragment();

        OptionsDialogFragment.options.clear();
        OptionsDialogFragment.options.addAll(options);
        OptionsDialogFragment.listener = listener;
        return instance;
    }

    /**
     * Maps "MS", "MVGA", "MHD" and "EXIST_URI" to their strings; null or any other code gets the
     * default option text.
     */
    private String getOptionText(String option) {
        // optionによってテキストアイテムを切り替える
        int stringResId = AppResources.string.option_default;
        if (option != null) {
            if (option.equals("MS")) {
                stringResId = AppResources.string.option_ms;
            } else if (option.equals("MVGA")) {
                stringResId = AppResources.string.option_mvga;
            } else if (option.equals("MHD")) {
                stringResId = AppResources.string.option_mhd;
            } else if (option.equals("EXIST_URI")) {
                stringResId = AppResources.string.option_exist_uri;
            }
        }
        return getString(stringResId);
    }

    Dialog dialog = null;
    public Handler okHandler = null;
    public Handler cancelHandler = null;
    public Handler destroyHandler = null;

    /**
     * Once onCancel sets it, nothing resets it, so this instance reports a cancel from then on.
     */
    private boolean cancelled = false;
    @Override
    public void onCancel(DialogInterface dialog) {
        cancelled = true;
        if (listener != null) {
            listener.onCancelled();
        }
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // オプションの項目を構成する
        List<String> items = new ArrayList<String>();
        // Rows are built in the order of options, so a clicked position indexes back to the same
        // code in onItemClick.
        for (String option : options) {
            items.add(getOptionText(option));
        }
        ListView rateView = new ListView(getActivity());
        rateView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
        rateView.setScrollingCacheEnabled(false);
        rateView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the listener runs; with no listener, a click only
                // closes the dialog.
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (listener == null) return;

                listener.onOptionSelected(options.get(position));
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null, empty or whitespace-only title is not set, but only a null title requests
        // FEATURE_NO_TITLE below.
        String t = title == null ? "" : title.trim();
        if (t.length() > 0) {
            builder.setTitle(t);
        }
        t = message == null ? "" : message.trim();
        // The trimmed text decides whether a message is shown, while the untrimmed message is the
        // one that gets set.
        if (t != null && t.length() > 0) {
            builder.setMessage(message);
        }
        t = positiveText == null ? "" : positiveText.trim();
        // The button reads "OK" when positiveText is null or blank. Its click goes to onDismiss,
        // so cancelled stays false.
        builder.setPositiveButton(t.length() > 0 ? t : "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDismiss(dialog);
            }
        });
        // The negative button exists only for non-blank negativeText. Its click goes through
        // onCancel, which sets cancelled and notifies the listener.
        if (negativeText  != null) {
            t = negativeText.trim();
            if (t.length() > 0) {
                builder.setNegativeButton(t, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel(dialog);
                    }
                });
            }
        }
        builder.setView(rateView);
        this.dialog = builder.create();
        if (title == null) dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return this.dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs on every teardown of the view, including dismissal by an item click. That path
        // leaves cancelled false, so it sends the ok message. Each handler receives an empty
        // message with what = 0.
        if (!cancelled) {
            if (okHandler != null) {
                okHandler.sendEmptyMessage(0);
            }
        } else {
            if (cancelHandler != null) {
                cancelHandler.sendEmptyMessage(0);
            }
        }
        if (destroyHandler != null) {
            destroyHandler.sendEmptyMessage(0);
        }

    }

    /**
     * Shared option codes, filled by newInstance and read at dialog creation and on item clicks.
     */
    static List<String> options = new ArrayList<String>();
    public static String TAG = "com.belrobex.dixim.android.dmp.customize.c";

    /**
     * クラス名をタグにして表示する
     */
    public void show(FragmentManager fragmentManager) {
        // Uses the class's full name as the fragment tag rather than TAG.
        show(fragmentManager, OptionsDialogFragment.class.getName());
    }
}
