/*
 * Enabled exactly when SettingsActivity.isResumePlay reports true for the context.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;

public class SettingsFeatureCheck implements FeatureCheck {

    @Override
    public boolean isEnabled(Context context) {
        if (SettingsActivity.isResumePlay(context)) return true;
        else return false;
    }
}
