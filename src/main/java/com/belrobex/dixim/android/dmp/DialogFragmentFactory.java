/*
 * Builds a MessageDialogFragment but does not show it. Its title, message and OK-labelled positive
 * button text come from the activity's resources. The caller shows it, and no positive action is
 * set here.
 */
package com.belrobex.dixim.android.dmp;

import android.app.Activity;

import com.belrobex.dixim.android.util.MessageDialogFragment;

public class DialogFragmentFactory {

    public static MessageDialogFragment createMessageDialog(Activity activity) {
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.mTitle = activity.getString(PAppResources.string.K1);
        dialogFragment.mMessage = activity.getString(PAppResources.string.I);
        dialogFragment.mPositive = activity.getString(android.R.string.ok);

        return dialogFragment;
    }
}
