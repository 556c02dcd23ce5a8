/*
 * Shows a support dialog for a registration error. It fills the base MessageDialogFragment fields
 * with a title, an inflated layout and a single OK button, lets the base class create the dialog,
 * and then fills the layout's text views. The support block lists the DR-formatted error code and
 * the current time, and a link view opens a support web page.
 */
package com.belrobex.dixim.android.dmp.dtcpplus;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrobex.dixim.android.dmp.AppResources;
import com.belrobex.dixim.android.util.MessageDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RegistrationErrorDialog extends MessageDialogFragment {

    private int errorCode;

    public RegistrationErrorDialog(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTitle = getString(AppResources.string.support_dialog_title);
        mContentView = LayoutInflater.from(getActivity()).inflate(AppResources.layout.support_dialog, null);
        mPositive = getString(android.R.string.ok);
        mNegative = null;
        // OK and cancel run no extra code.
        mPositiveEvent = new Runnable() {
            @Override
            public void run() {
            }
        };
        mCancelEvent = new Runnable() {
            @Override
            public void run() {
            }
        };

        // The fields above are assigned before this call, and the views inside mContentView are
        // filled after it, on the same inflated layout.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        String errorCodeForHelp = ErrorCodes.formatRegisterCode(errorCode);

        final TextView textView = (TextView) mContentView.findViewById(AppResources.id.support_info_text);

        Date dt = new Date();
        // Formats the current time in the default locale, with the default time zone's name in
        // brackets.
        DateFormat sdfUTC = new SimpleDateFormat("yyyy'/'MM'/'dd'/' kk':'mm':'ss '['z']'", Locale.getDefault());

        // Five lines joined by newlines: a separator, the error code label with the DR code, the
        // date label with the time, the extra label and value, and a closing separator.
        textView.setText(getString(AppResources.string.support_info_separator) + "\n" + getString(AppResources.string.support_info_error_code_label) + errorCodeForHelp + "\n" + getString(AppResources.string.support_info_date_label) + sdfUTC.format(dt) + "\n" + getString(AppResources.string.support_info_extra_label) + getString(AppResources.string.support_info_extra_value) + "\n" + getString(AppResources.string.support_info_separator));

        TextView textView1 = (TextView) mContentView.findViewById(AppResources.id.support_message_text);
        textView1.setText(Html.fromHtml(getString(AppResources.string.support_message)));

        TextView links = (TextView) mContentView.findViewById(AppResources.id.support_link_text);
        links.setText(Html.fromHtml(getString(AppResources.string.support_link_label)));

        // The click starts an ACTION_VIEW intent from the view's context, so the page opens in
        // whichever app handles that URL.
        links.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/products-services/catv-service/support"));
                v.getContext().startActivity(i);
            }
        });

        return dialog;
    }
}
