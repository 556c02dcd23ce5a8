/*
 * Compile-time boolean switches, plus two strings derived from the app package name when the class
 * initializes. Other definition classes copy packageName, so the first access to any of them fixes
 * it.
 */
package com.belrobex.dixim.android.definitions;

/**
 * Fixed feature switches and the application's package-derived names.
 */
public class FeatureFlags {
	/**
	 * Being static final fields set from literals, these are compile-time constants inlined into
	 * each referencing class. A change only takes effect after every user is recompiled, and the
	 * compiler may drop branches that test them.
	 */
	public final static boolean featureFlag25 = true;
	public final static boolean featureFlag26 = true;
	public final static boolean featureFlag27 = false;
	public final static boolean featureFlag01 = false;
	public final static boolean featureFlag02 = true;
	public final static boolean featureFlag03 = false;
	public final static boolean featureFlag04 = true;
	public final static boolean featureFlag05 = true;
	public final static boolean featureFlag06 = true;
	public final static boolean featureFlag07 = true;
	public final static boolean featureFlag08 = true;
	public final static boolean featureFlag09 = true;
	public final static boolean featureFlag10 = true;
	public final static boolean featureFlag11 = false;
	public final static boolean featureFlag12 = true;
	public final static boolean featureFlag13 = true;
	public final static boolean featureFlag14 = false;
	public final static boolean featureFlag15 = false;
	public final static boolean featureFlag16 = true;
	public final static boolean featureFlag17 = false;
	public final static boolean featureFlag18 = false;
	public final static boolean featureFlag19 = true;
	public final static boolean featureFlag20 = true;
	public final static boolean featureFlag21 = false;
	public final static boolean featureFlag22 = false;
	public final static boolean featureFlag23 = true;
	public final static boolean featureFlag24 = true;

	/**
	 * Not a compile-time constant: it is computed by a method call during class initialization and
	 * read only that once. If the call returns null, the replace call in the next field throws and
	 * class initialization fails.
	 */
	public final static String packageName = BaseApplication.getAppPackageName();
	/**
	 * String.replace swaps every ".dmp." for ".dms.", so "a.dmp.b" becomes "a.dms.b_preferences".
	 * A name with no ".dmp.", including one that only ends in ".dmp", just gains the suffix.
	 */
	public final static String preferencesName = packageName.replace(".dmp.", ".dms.") + "_preferences";
}
