/*
 * Delete-list loader callback: it appends each reported item to the activity's full list, rebuilds
 * the displayed list as a fresh copy of it, and posts a data refresh to the activity's handler
 * only when the item was updated by a browse.
 */
package com.belrobex.dixim.android.dmp;

/**
 * ItemAddCallback
 */
class ItemAddCallback extends SelectDeleteListActivity.ItemCallback {
  /** SelectDeleteListActivity */
  final SelectDeleteListActivity activity;

  /**
   * コンストラクタ。
   * @param activity SelectDeleteListActivity
   */
  ItemAddCallback(SelectDeleteListActivity activity) {
    // ItemCallback is an inner class of the activity, so its constructor needs the enclosing
    // instance given explicitly.
    activity.super();
    this.activity = activity;
  }

  /* (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.SelectDeleteListActivity.ItemCallback#onResult
   */
  @Override
  protected void onResult(SelectDeleteListActivity.SelectableItem item, boolean refresh) {
    activity.allItems.add(item);

    activity.displayedItems.clear();

    for (SelectDeleteListActivity.SelectableItem selectableItem : activity.allItems) {
      activity.displayedItems.add(selectableItem);
    }

    // refresh を要求
    if (refresh) {
      activity.getHandler().post(new RefreshRunnable(this));
    }
  }
}
