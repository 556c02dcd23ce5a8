/*
 * A Runnable that calls the subclass's main() only while its owner Activity is non-null and not
 * finishing, so posted work is dropped once that screen is closing.
 */
package com.belrobex.dixim.android.util;

import android.app.Activity;

public abstract class SafetyRunnable implements Runnable {
  private Activity mOwnerActivity;

  public SafetyRunnable(Activity activity) {
    mOwnerActivity = activity;
  }

  public final Activity getOwnerActivity() {
    return mOwnerActivity;
  }

  protected abstract void main();

  @Override
  public final void run() {
    if (mOwnerActivity == null)
      return;
    if (mOwnerActivity.isFinishing())
      return;
    main();
  }
}
