/*
 * Reports whether any display known to the DisplayManager has type value 3, reading each display's
 * type through reflection on getType. A null context gives false, and so does failing reflection
 * on every display. Each error is logged and the loop moves on to the next display, returning true
 * at the first match.
 */
package com.belrobex.dixim.android.dmp;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import java.lang.reflect.Method;

public class DisplayChecker {

    private static final String TAG = "CheckDisplay";

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isWifiDisplayConnected(Context context) {
        if (context == null) return false;
        
        DisplayManager displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] list = displayManager.getDisplays();
        for (Display display : list) {
            Method method;
            try {
                // getType is looked up by reflection, not called directly; a failed lookup skips
                // only this display.
                method = display.getClass().getMethod("getType");
                if (method == null) continue;
            } catch (Exception e) {
                Log.e(TAG, "Can,t get display Type.");
                e.printStackTrace();
                continue;
            }

            try {
                Object type = method.invoke(display);
                // 3: Wi-Fi ディスプレイの種別
                if ((Integer)type == 3 ) return true;
            } catch (Exception e) {
                Log.e(TAG, "Can,t invoke display Type.");
                e.printStackTrace();
            }
        }

        return false;
    }
}
