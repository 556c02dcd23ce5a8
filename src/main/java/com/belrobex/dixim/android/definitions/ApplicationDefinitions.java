/*
 * Exposes the app's package name as a constant taken from FeatureFlags.packageName.
 */
package com.belrobex.dixim.android.definitions;

public class ApplicationDefinitions {
    public static final String packageName = FeatureFlags.packageName;
}
