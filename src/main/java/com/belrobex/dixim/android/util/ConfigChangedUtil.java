/*
 * On API 29 and above, when the given configuration is portrait, sets the decor view to hide
 * navigation and then posts a reset of the flags to visible. Posting runs the reset on a later
 * pass of the UI thread's queue, after the current call returns. Other orientations and older API
 * levels do nothing.
 */
package com.belrobex.dixim.android.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;

public class ConfigChangedUtil {

    public static void configChangedMeasures(@NonNull Configuration configuration, @NonNull Activity activity) {
        if (Build.VERSION.SDK_INT >= 29) {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                View decorView = activity.getWindow().getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                decorView.post(new Runnable() {
                    @Override
                    public void run() {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                });
            }
        }
    }

}
