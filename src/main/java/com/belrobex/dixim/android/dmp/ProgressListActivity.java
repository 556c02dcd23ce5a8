/*
 * Base screen that lists progress items supplied by a subclass and keeps them current. onResume
 * registers a receiver for the subclass's update action and starts a one-second refresh task, and
 * onPause removes both. Each tick rebuilds only the active row, while a broadcast, a confirmed
 * restart or, when polling, the 31st tick rebuilds the whole list from getItemCount and
 * getProgressItem. Rows can be restarted one at a time or all together after a confirmation
 * dialog. Leaving through key code 4 or the b button passes each failed item to startProgress
 * before onBeforeFinish and finish.
 */
package com.belrobex.dixim.android.dmp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.ListItem;
import com.belrobex.dixim.android.util.ProgressItem;

import java.util.ArrayList;
import java.util.List;

public abstract class ProgressListActivity extends ListActivity
    implements AdapterView.OnItemClickListener, ListItemFilter {
  /**
   * Built in onCreate and posted in onResume. onPause removes it, and so does reloadItems when the
   * source is empty and polling is off.
   */
  private Runnable refreshTask;
  /**
   * Rows shown by the adapter. reloadItems rebuilds this list, and loadItems returns it as it
   * stands.
   */
  protected final List<ProgressListItem> items3 = new ArrayList<ProgressListItem>();
  /**
   * Index in the subclass's item source of the row that each tick refreshes; reloadItems leaves it
   * at -1 when it finds no non-null item.
   */
  private int activeIndex = 0;
  /**
   * Index in items3 of that same row. It differs from activeIndex when null source items were
   * skipped.
   */
  private int activeRow = 0;
  /**
   * The row chosen in onItemActivated, which the restart dialog's positive button starts.
   */
  private ProgressListItem selectedItem = null;
  private ProgressListActivity.ProgressReceiver progressReceiver =
      new ProgressListActivity.ProgressReceiver();
  /**
   * When true, the task reloads the whole list on the 31st tick, and reloadItems does not stop the
   * task even if the source is empty.
   */
  private boolean polling = false;
  private int pollTicks = 0;
  /**
   * Chooses which bar is shown, q3 in secondary mode and p3 otherwise, and which label text goes
   * with it.
   */
  protected boolean secondaryMode = false;
  /**
   * Makes sure the first key 82 press refreshes the options menu only once.
   */
  private boolean menuHintPending = true;

  protected abstract int getItemCount();

  protected abstract ProgressItem getProgressItem(int position);

  protected abstract void onBeforeFinish();

  protected abstract boolean startProgress(ProgressItem item);

  protected abstract String getFilterName();

  protected abstract String getTitleText();

  protected abstract int getFailureMessageRes();

  protected abstract int getErrorMessageRes();

  protected abstract String getUpdateAction();

  protected abstract int getConfirmItemMessageRes();

  protected abstract int getConfirmAllMessageRes();

  /**
   * Rebuilds the list when an intent carrying the subclass's update action arrives; onResume
   * registers the receiver with that same action as its filter.
   */
  private class ProgressReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(ProgressListActivity.this.getUpdateAction())) {
        ProgressListActivity.this.refreshList();
      }
    }
  }

  @Override
  @SuppressLint("RestrictedApi")
  public boolean dispatchKeyEvent(KeyEvent event) {
    // An event with key code 4 and action 0 is consumed here and ends the screen through
    // cancelAndFinish, bypassing the default handling.
    if ((event.getAction() == 0) && (event.getKeyCode() == 4)) {
      cancelAndFinish();
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Calls startProgress for each row whose item is neither STATE_FAILED nor STATE_RESERVED, then
   * rebuilds the list once at the end.
   */
  private void startAllItems() {
    if (getItems().isEmpty()) {
      return;
    }
    for (ListItem item : getItems()) {
      ProgressListItem progressListItem = (ProgressListItem) item;
      if ((progressListItem.getProgressItem().getState() != ProgressItem.STATE_FAILED)
          && (progressListItem.getProgressItem().getState() != ProgressItem.STATE_RESERVED)) {
        startRow(progressListItem);
      }
    }
    refreshList();
  }

  /**
   * Skips a null row, and also a row whose progress item is null.
   */
  private void startRow(ProgressListItem progressListItem) {
    if (progressListItem != null) {
      ProgressItem progressItem = progressListItem.getProgressItem();
      if (progressItem != null) {
        startProgress(progressItem);
      }
    }
  }

  /**
   * The positive button starts selectedItem and then rebuilds the list; the negative button only
   * cancels the dialog.
   */
  private void confirmRestartItem() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getConfirmItemMessageRes());
    builder.setCancelable(true);
    builder.setPositiveButton(AppResources.string.f4, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            startRow(selectedItem);
            refreshList();
          }
        });
    builder.setNegativeButton(AppResources.string.P3, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    builder.create();
    builder.show();
  }

  private void confirmStartAll() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getConfirmAllMessageRes());
    builder.setCancelable(true);
    builder.setPositiveButton(AppResources.string.f4, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            startAllItems();
          }
        });
    builder.setNegativeButton(AppResources.string.P3, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    builder.create();
    builder.show();
  }

  /**
   * Returns true as soon as one row is not STATE_FAILED. Returns false for an empty list or for a
   * list where every row has failed.
   */
  private boolean hasUnfinishedItems() {
    if (getItems().isEmpty()) {
      return false;
    }
    for (ListItem item : getItems()) {
      if (((ProgressListItem) item).getProgressItem().getState() != ProgressItem.STATE_FAILED) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected BaseItemAdapter createAdapter(AbsListView view) {
    return new ItemListAdapter(this, getLayoutRes(), items3, this);
  }

  /**
   * Rows in STATE_FAILED are ignored. Any other row becomes selectedItem, and the restart
   * confirmation opens.
   */
  @Override
  protected void onItemActivated(AdapterView<?> parent, View view, int position, long l) {
    if (getItems().isEmpty()) {
      return;
    }
    ProgressListItem progressListItem = (ProgressListItem) getItems().get(position);
    if (progressListItem.getProgressItem().getState() == ProgressItem.STATE_FAILED) {
      return;
    }
    selectedItem = progressListItem;
    confirmRestartItem();
  }

  @Override
  protected boolean isPlayable(ListItem item) {
    return false;
  }

  /**
   * Passes each STATE_FAILED row to startProgress, then lets the subclass run onBeforeFinish
   * before the activity finishes.
   */
  protected void cancelAndFinish() {
    for (ListItem item : items3) {
      ProgressListItem progressListItem = (ProgressListItem) item;
      if (progressListItem.getProgressItem().getState() == ProgressItem.STATE_FAILED) {
        startProgress(progressListItem.getProgressItem());
      }
    }
    onBeforeFinish();
    finish();
  }

  @Override
  protected List<? extends ListItem> loadItems() {
    return items3;
  }

  /**
   * Builds the state text. Failed items with error code 12 get the subclass's error message, other
   * failures get its failure message, reserved items get s2, and any other state gets null.
   */
  protected String getStateText(ProgressItem progressItem) {
    String stateText = null;
    if (progressItem.getState() == ProgressItem.STATE_FAILED) {
      int errorCode = progressItem.getError();
      if (errorCode == 12)
        stateText = getResources().getString(getErrorMessageRes());
      else {
        stateText = getResources().getString(getFailureMessageRes());
      }
    }
    else if (progressItem.getState() == ProgressItem.STATE_RESERVED) {
      stateText = getResources().getString(AppResources.string.s2);
    }
    return stateText;
  }

  @Override
  protected int getLayoutRes() {
    return AppResources.layout.D;
  }

  /**
   * p3 and q3 are kept in step because showProgressViews displays only one of them, depending on
   * secondaryMode.
   */
  protected void setProgressMax(int max) {
    ((ProgressBar) findViewById(AppResources.id.p3)).setMax(max);
    ((ProgressBar) findViewById(AppResources.id.q3)).setMax(max);
  }

  protected void setPolling(boolean enable) {
    polling = enable;
  }

  protected void setProgress2(int progress) {
    ((ProgressBar) findViewById(AppResources.id.p3)).setProgress(progress);
    ((ProgressBar) findViewById(AppResources.id.q3)).setProgress(progress);
  }

  protected void setSecondaryProgress2(int progress) {
    ((ProgressBar) findViewById(AppResources.id.p3)).setSecondaryProgress(progress);
    ((ProgressBar) findViewById(AppResources.id.q3)).setSecondaryProgress(progress);
  }

  /**
   * Works only when the layout contains R. The s3 label joins o8 with n8 in secondary mode or with
   * m8 otherwise.
   */
  protected void showProgressViews() {
    View pv = findViewById(AppResources.id.R);
    if (pv != null) {
      pv.setVisibility(View.VISIBLE);
      findViewById(AppResources.id.p3).setVisibility(
          this.secondaryMode ? View.GONE : View.VISIBLE);
      findViewById(AppResources.id.q3).setVisibility(
          !this.secondaryMode ? View.GONE : View.VISIBLE);
      String text =
          this.getString(AppResources.string.o8) + this.getString(this.secondaryMode
              ? AppResources.string.n8
              : AppResources.string.m8);
      ((TextView) findViewById(AppResources.id.s3)).setText(text);
    }
  }

  protected void reloadItems() {
    // activeIndex is reset to -1 so that the first non-null item becomes active when no item is
    // running.
    items3.clear();
    activeIndex = -1;
    int size = getItemCount();
    if ((size == 0) && (!this.polling)) {
      // With an empty source and polling off, the pending tick is removed, and the self-posting
      // chain stops until onResume posts the task again.
      getHandler().removeCallbacks(refreshTask);
    }
    for (int i = 0; i < size; i++) {
      ProgressItem progressItem = getProgressItem(i);
      if (progressItem == null) {
        continue;
      }
      // If several items are in state 2, the last one becomes the active row; with none, the first.
      if ((progressItem.getState() == ProgressItem.STATE_RUNNING) || (activeIndex < 0)) {
        // For example, with a source of [null, A, B running, C running], the null is skipped,
        // activeIndex goes 1, 2, 3 and activeRow goes 0, 1, 2, because rows count only non-null
        // items.
        activeIndex = i;
        activeRow = items3.size();
      }
      items3.add(new ProgressListItem(progressItem, getStateText(progressItem)));
    }
  }

  /**
   * Rebuilds items3 from the source and then calls refreshData so that the adapter shows the new
   * rows.
   */
  public void refreshList() {
    reloadItems();
    refreshData();
  }

  @Override
  protected void onEmpty() {}

  /**
   * Fetches the active item again by activeIndex and replaces only its row, so the one-second tick
   * avoids a full rebuild. It returns early when the list is empty, when no active item exists, or
   * when activeRow is beyond items3.
   */
  protected void refreshActiveItem() {
    if (getItems().isEmpty()) {
      return;
    }
    if ((activeIndex < 0) || (activeRow >= items3.size())) {
      return;
    }
    ProgressItem progressItem = getProgressItem(activeIndex);
    if (progressItem == null) {
      return;
    }
    items3.set(activeRow, new ProgressListItem(progressItem, getStateText(progressItem)));
    refreshItemAt(activeRow);
  }

  protected class ProgressCounts {
    int completed;
    int failed;
    int pending;
  }

  /**
   * Accepts every row, so the filter given to the adapter keeps all items.
   */
  @Override
  public boolean accept(ListItem item) {
    return true;
  }

  @Override
  protected boolean isGridDefault() {
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // S stays hidden but keeps its space, while A is removed from the layout.
    findViewById(AppResources.id.S).setVisibility(View.INVISIBLE);
    findViewById(AppResources.id.A).setVisibility(View.GONE);

    Button b1 = (Button) findViewById(AppResources.id.b);
    b1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cancelAndFinish();
      }
    });
    // Updates the active row every second and reloads the whole list every 30 ticks while polling.
    refreshTask = new Runnable() {
      public void run() {
        ProgressListActivity.this.refreshActiveItem();
        if (polling) {
          // pollTicks counts from 0 to 30, so the full reload comes on the 31st polling tick, and
          // counting then starts again from 0.
          if (pollTicks == 30) {
            refreshList();
            pollTicks = 0;
          } else {
            pollTicks += 1;
          }
        }
        // The task posts itself again after 1000 ms, so it keeps running until removeCallbacks
        // drops the pending post.
        ProgressListActivity.this.getHandler().postDelayed(refreshTask, 1000L);
      }
    };
  }

  @Override
  public void onDestroy() {
    items3.clear();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The first key 82 press calls invalidateOptionsMenu once so that onPrepareOptionsMenu updates
    // E2; later presses skip this step.
    if (menuHintPending && (keyCode == 82)) {
      invalidateOptionsMenu();
      menuHintPending = false;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // E2 asks for confirmation before starting all eligible rows.
    if (item.getItemId() == AppResources.id.E2) {
      confirmStartAll();
      return true;
    }
    if (menuHandler.onOptionsItemSelected(this, item)) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Undoes both registrations made in onResume, so no broadcast or tick reaches a paused screen.
    unregisterReceiver(progressReceiver);
    getHandler().removeCallbacks(refreshTask);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(AppResources.id.E2);
    if (item != null) {
      item.setVisible(true);
      // E2 is enabled only when at least one row is not in STATE_FAILED.
      if ((this.items3.size() == 0) || (!hasUnfinishedItems()))
        item.setEnabled(false);
      else {
        item.setEnabled(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registers the receiver as not exported, rebuilds items3, and posts the first tick one second
    // later; onPause reverses the receiver and the tick.
    BroadcastIntentUtil.registerReceiverNotExported(this, progressReceiver, new IntentFilter(getUpdateAction()));
    reloadItems();
    getHandler().postDelayed(refreshTask, 1000L);
  }
}
