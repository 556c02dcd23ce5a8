/*
 * Gives static code a way to reach the running application without a Context: attachBaseContext
 * stores it in a weak reference, and getInstance and getAppPackageName read it back.
 */
package com.belrobex.dixim.android.definitions;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public abstract class BaseApplication extends Application {
    private static WeakReference<BaseApplication> instanceRef;

    public static BaseApplication fromContext(Context context) {
        // The cast throws ClassCastException unless the app's Application class extends this one.
        return (BaseApplication) context.getApplicationContext();
    }

    @NonNull
    public static BaseApplication getInstance() {
        // Null covers both cases: attachBaseContext has not run yet, or the referent has been
        // collected.
        BaseApplication instance = (instanceRef == null) ? null : instanceRef.get();
        if (instance == null) {
            throw new RuntimeException("Application not initialized.");
        }
        return instance;
    }

    public static String getAppPackageName() {
        return getInstance().getPackageName();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instanceRef = new WeakReference<>(this);
    }
}
