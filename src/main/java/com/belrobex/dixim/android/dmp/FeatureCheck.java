/*
 * Contract for deciding, per Context, whether a feature is turned on.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;

public interface FeatureCheck {
    public boolean isEnabled(Context context);
}
