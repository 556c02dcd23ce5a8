package com.belrobex.dixim.android.dmp;

/** 
 * RefreshRunnable
 */
class RefreshRunnable implements Runnable {
  /** ItemAddCallback */
  final ItemAddCallback callback;

  /**
   * コンストラクタ。
   * @param callback ItemAddCallback
   */
  RefreshRunnable(ItemAddCallback callback) {
    this.callback = callback;
  }

  /* (非 Javadoc)
   * @see java.lang.Runnable#run()
   */
  public void run() {
    // Runs on the activity's handler and reaches the activity through the callback's reference.
    callback.activity.refreshData();
  }
}
