/*
 * Builds a MessageDialogFragment whose content view is inflated and filled here before the
 * fragment is returned, so callers can show it without further setup. Message and title are both
 * parsed as HTML; links in the message become clickable through LinkMovementMethod, and tapping
 * the title opens the given url in whatever app handles ACTION_VIEW.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrobex.dixim.android.util.MessageDialogFragment;

public class MessageDialogFactory {
	public static MessageDialogFragment createMessageDialog(final Context context, LayoutInflater inflater,
			String message, String title, final String url) {
		MessageDialogFragment fragment = new MessageDialogFragment();

		fragment.mContentView = inflater.inflate(AppResources.layout.G, null, false);
		TextView contentTextView = (TextView) fragment.mContentView.findViewById(AppResources.id.P2);
		contentTextView.setText(Html.fromHtml(message));
		contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

		TextView titleTextView = (TextView) fragment.mContentView.findViewById(AppResources.id.J1);
		titleTextView.setText(Html.fromHtml(title));
		titleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The url is parsed only when the title is tapped, not when the dialog is built.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(intent);
			}
		});
		return fragment;
	}
}
