package com.belrobex.dixim.android.dmp;

import android.view.View;

/**
 * 画面を閉じる onClick リスナー。
 */
class CloseClickListener implements View.OnClickListener {
  /** SelectDeleteListActivity */
  final SelectDeleteListActivity activity;

  /**
   * コンストラクタ。
   * @param activity SelectDeleteListActivity
   */
  CloseClickListener(SelectDeleteListActivity activity) {
    // Closes the delete list screen when its button is clicked.
    this.activity = activity;
  }

  /* (非 Javadoc)
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v) {

    activity.finish();
  }
}
