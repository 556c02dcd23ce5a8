/*
 * Delete-list screen: loaded items are wrapped as unselected SelectableItems, resolved by
 * loadItemDetails and appended by ItemAddCallback to allItems, with displayedItems rebuilt as its
 * copy for the adapter. Selection changes only on items isDeletableDmp accepts, and the delete
 * button is enabled while any item in allItems is selected. Deleting copies selected items into
 * itemsToDelete, asks for confirmation, then walks them one at a time: deleteNextItem sets
 * currentItem and calls prepareResource, and onDataLoaded advances deleteIndex and schedules the
 * next step 10 seconds later until the list is exhausted and the screen finishes.
 */
package com.belrobex.dixim.android.dmp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.BrowseResponseEvent;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.ErrorType;
import com.belrobex.dixim.android.util.ListItem;
import com.belrobex.dixim.android.util.ResInfo;
import com.belrobex.dixim.android.util.SafetyRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * 削除リスト画面。
 */
public class SelectDeleteListActivity extends DidlObjectListActivity implements AdapterView.OnItemClickListener, ListItemFilter {
  /** Intent のキー */
  private static final String downloadUdnExtra = "download_udn";

  /** 削除ボタン */
  private Button deleteButton;

  /** 全選択ボタン */
  private Button selectAllButton;

  /** 全解除ボタン */
  private Button deselectAllButton;

  /** 表示対象アイテムリスト */
  final ArrayList<SelectableItem> displayedItems = new ArrayList<SelectableItem>();

  /** 全アイテムリスト */
  final ArrayList<SelectableItem> allItems = new ArrayList<SelectableItem>();

  /** フラグ */
  private boolean showMenuHint2 = true;

  /** フラグ */
  private boolean selectionRestricted = false;

  /** 削除対象アイテムリスト */
  private ArrayList<SelectableItem> itemsToDelete = new ArrayList<SelectableItem>();

  /** Index */
  private int deleteIndex = 0;

  /** プログレスダイアログ */
  private ProgressDialog progressDialog = null;

  /** 現在のアイテム */
  BrowseItem currentItem = null;

  /**
   * 削除確認のダイアログを表示する。
   */
  private void showDeleteConfirmation() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setMessage(R.string.delete_confirm_message);
    builder.setCancelable(true);
    // Confirming restarts at index 0 and shows the progress dialog before the first item is
    // processed; if nothing was selected, the first deleteNextItem call finishes the screen at
    // once.
    builder.setPositiveButton(R.string.delete_confirm_ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // 削除処理を開始する。
        deleteIndex = 0;
        showProgressDialog();
        deleteNextItem();
      }
    });

    builder.setNegativeButton(R.string.delete_confirm_cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // ダイアログを閉じる
        dialog.cancel();
      }
    });

    builder.create();
    builder.show();
  }

  /**
   * カレントアイテムの処理を開始する。
   */
  private void processCurrentItem() {
    // When prepareResource returns false the dialog is dismissed and no further item is scheduled,
    // because only onDataLoaded moves to the next item; the screen stays open.
    if (!prepareResource(currentItem, this)) {
      // 終了
      dismissProgressDialog();
    }
  }

  /**
   * 次アイテムの削除を開始する。
   */
  private void deleteNextItem() {
    // Runs once per item: with three items, indices 0, 1 and 2 are processed and the call made
    // with index 3 finishes the screen.
    if (deleteIndex >= itemsToDelete.size()) {
      finish();
    }
    else {
      currentItem = itemsToDelete.get(deleteIndex).getDmpItem();
      processCurrentItem();
    }
  }

  /**
   * content directory の browse によって dmp 情報を取得する。
   * @param selectableItem 対象アイテム
   * @param callback コールバック
   */
  private void loadItemDetails(final SelectableItem selectableItem, final ItemCallback callback) {
    // Browses only reference items (refID) that are not yet deletable. The browse result replaces
    // the item and triggers a refresh.
    BrowseItem item = selectableItem.getDmpItem();
    String uuid = item.getRefId();

    if ((uuid == null) || isDeletableDmp(item)) {
      // Reported synchronously, so ItemAddCallback appends the item before onItemsLoaded calls
      // refreshData.
      callback.onResult(selectableItem, false);

    }
    else {
      BrowseRequestManager brm = new BrowseRequestManager(new BrowseRequestManager.BrowseCallback() {
        @Override
        public void onBrowseResponse(BrowseResponseEvent event) {
          ErrorType errType = event.getErrorType();

          // On any error type the callback is never called, so that item never reaches allItems or
          // the displayed list.
          if (errType == ErrorType.NONE) {
            selectableItem.dmpItem = createItem(event, 0, DmpHelper.hasVendorCapability(event.getRequestedInfo().getUdn()));
            callback.onResult(selectableItem, true);
          }
        }
      });

      String udn = getSelectedDevice().getUdn();

      brm.submitBrowse(udn, uuid, BrowseItem.REQUESTED_PROPERTIES, DmpHelper2.getPlayListHeaders(udn));
    }
  }

  /**
   * アイテムが削除可能であるかを返す。
   * @param item アイテム
   * @return 削除可能の場合、真
   */
  private boolean isDeletableDmp(BrowseItem item) {
    // Rules, checked in order: a selected device with a UDN; destroy support from the item or from
    // the device's X_DMSCAP property; the item neither marked restricted nor a RestrictedDmpItem;
    // and selectionRestricted not set by a remote connection.
    if ((getSelectedDevice() == null) || (getSelectedDevice().getUdn() == null)) {
      return false;
    }

    boolean supported = item.isSupportedDestroyObject() || (getSelectedDevice().getProperty("pcatvstbdiga:X_DMSCAP") != null);

    if (item.isRestricted() || !supported) {
      return false;
    }

    if (item instanceof RestrictedDmpItem) {
      return false;
    }

    return !selectionRestricted;
  }

  /**
   * 一覧表示しているアイテムを全選択状態にする。
   * @param selected 選択状態の場合、真（全解除は偽を指定）
   */
  private void setAllSelected(boolean selected) {
    for (SelectableItem item : allItems) {
      // Containers and non-deletable items keep their current state, and the full list is walked,
      // not only the displayed one.
      if ((item.isContainer() == false) && isDeletableDmp(item.getDmpItem())) {
        item.setSelected(selected);
      }
    }
  }

  /**
   * 更新中を示すプログレスダイアログを表示する。
   */
  private void showProgressDialog() {
    // Cancelling the dialog, for example with Back, finishes the screen and abandons the remaining
    // items; touching outside does not cancel it.
    progressDialog = new ProgressDialog(this);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setCancelable(true);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.setTitle(R.string.deleting_title);
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        finish();
      }
    });
    progressDialog.setMessage(getString(R.string.deleting_message));
    progressDialog.show();
  }

  /**
   * プログレスダイアログを閉じる。
   */
  private void dismissProgressDialog() {
    // The field is cleared only when the dialog was showing, so a later call does nothing;
    // onDestroy also calls this.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  // ------------------------------------------------------------------------
  // オーバーライド
  // ------------------------------------------------------------------------

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#openItem(com.belrobex.dixim.android.dmp.BrowseItem)
   */
  @Override
  protected void openItem(BrowseItem item) {
  }

  /**
   * アイテム選択によるチェックボックスの状態を変更する。
   */
  @Override
  protected void onItemActivated(AdapterView< ? > av, View v, int pos, long id) {
    // pos indexes displayedItems, which is rebuilt as a copy of allItems. Only deletable items
    // toggle, and the delete button then follows whether any item in allItems is selected.
    SelectableItem item = displayedItems.get(pos);

    if ((item != null) && isDeletableDmp(item.getDmpItem())) {
      item.setSelected(!item.isSelected());
      deleteButton.setEnabled(isSearchMode());
      refreshData();
    }
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#loadItems()
   */
  @Override
  protected List< ? extends ListItem> loadItems() {
    // Returns the list object itself, not a copy, so later changes by ItemAddCallback and onResume
    // show after refreshData.
    return displayedItems;
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#getBackgroundRes()
   */
  @Override
  protected int getBackgroundRes() {
    return R.drawable.bg_delete_list;
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#getLayoutRes()
   */
  @Override
  protected int getLayoutRes() {
    return R.layout.delete_list_row;
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#dispatchKeyEvent(android.view.KeyEvent)
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // The first Menu key press invalidates the options menu once; since onCreateOptionsMenu
    // returns false, no menu is shown.
    if (showMenuHint2 && (event.getKeyCode() == KeyEvent.KEYCODE_MENU)) {
      invalidateOptionsMenu();
      showMenuHint2 = false;
    }

    return super.dispatchKeyEvent(event);
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#onCreateOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return false;
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#getScreenTitle()
   */
  @Override
  protected String getScreenTitle() {
    return (String) getText(R.string.delete_list_title);
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#getSelectionCount()
   */
  @Override
  protected int getSelectionCount() {
    // Counts selections across allItems, so items not in the displayed list are included.
    int count = 0;

    for (ListItem item : allItems) {
      if (item.isSelected()) {
        count++;
      }
    }

    return count;
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#initContentView()
   */
  @Override
  protected void initContentView() {
    setContentView(R.layout.delete_list);
    findViewById(R.id.delete_list_background).setBackgroundResource(getBackgroundRes());
  }

  /**
   * アイテムが選択されているかどうか調べる。
   * @return 何かアイテムが選択されている場合、真
   */
  @Override
  protected boolean isSearchMode() {
    // Here search mode means at least one item in allItems is selected; the result drives whether
    // the delete button is enabled.
    for (ListItem item : allItems) {
      if (item.isSelected()) {
        return true;
      }
    }

    return false;
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#isGridDefault()
   */
  @Override
  protected boolean isGridDefault() {
    return false;
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#isSortSupported()
   */
  @Override
  protected boolean isSortSupported() {
    return false;
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ((Button) findViewById(R.id.close_button)).setOnClickListener(new CloseClickListener(this));

    // 検索ボタンを消す。
    ((Button) findViewById(R.id.search_button)).setVisibility(View.GONE);

    deleteButton = (Button) findViewById(R.id.delete_button);
    deleteButton.setText(R.string.delete_button_label);
    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // If checkSelectionLimit returns false the press is ignored and itemsToDelete keeps its
        // previous contents.
        if (!checkSelectionLimit(getString(R.string.delete_selection_limit))) {
          return;
        }

        // The delete list is rebuilt from scratch on each press, in allItems order, so the run
        // processes items in list order.
        itemsToDelete.clear();

        for (ListItem item : allItems) {
          if (item.isSelected()) {
            itemsToDelete.add((SelectableItem) item);
          }
        }

        // With an empty list the press ends here after itemsToDelete was cleared; with items but
        // none selected, confirmation still appears and confirming finishes the screen at once.
        if (allItems.size() == 0) {
          return;
        }

        showDeleteConfirmation();
      }
    });

    selectAllButton = (Button) findViewById(R.id.select_all_button);

    selectAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setAllSelected(true);
        // Enabled only if select-all actually selected something; if every item is a container or
        // not deletable, the button keeps its state.
        if (isSearchMode()) {
          deleteButton.setEnabled(true);
        }
        refreshData();
      }
    });

    deselectAllButton = (Button) findViewById(R.id.deselect_all_button);

    deselectAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setAllSelected(false);
        deleteButton.setEnabled(false);
        refreshData();
      }
    });

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    extras.getString(downloadUdnExtra);

    // The download service is bound with its interface name as the registry key.
    intent = new Intent(IDownloadService.class.getName());
    intent.setClass(this, DownloadService.class);

    registerWithBindService(IDownloadService.class.getName(), intent, false);
  }

  /**
   * {@link #progressDialog}を解放する。
   * {@link android.app.Activity#onDestroy}をオーバーライド。
   */
  @Override
  public void onDestroy() {
    dismissProgressDialog();
    super.onDestroy();
  }

  /**
   * 画面を更新する。
   * {@link android.app.Activity#onResume()}をオーバーライド。
   */
  @Override
  public void onResume() {
    // displayedItems is refilled from allItems on each resume, and the delete button follows the
    // current selection.
    super.onResume();

    // displayedItemsを全アイテムで上書き
    displayedItems.clear();
    for (SelectableItem item : allItems) {
      displayedItems.add(item);
    }

    deleteButton.setEnabled(isSearchMode());
    refreshData();
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#onResumeWithServiceConnected()
   */
  @Override
  protected void onResumeWithServiceConnected() {
    super.onResumeWithServiceConnected();

    // While a remote connection is active, selectionRestricted makes isDeletableDmp and accept
    // reject every item.
    selectionRestricted = isRemoteConnected();
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#onDataLoaded()
   */
  @Override
  protected void onDataLoaded() {
    // 10秒後に次のアイテムを処理する
    deleteIndex++;
    // Because the index moves before the post, the delayed call handles the next item, and after
    // the last item the screen finishes 10 seconds after its data loaded.
    getHandler().postDelayed(new SafetyRunnable(this) {
      protected void main() {
        deleteNextItem();
      }
    }, 10000);
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#onResourceCancelled()
   */
  @Override
  protected void onResourceCancelled() {
    // Cancelling a resource only closes the dialog; deleteIndex stays and no next item is
    // scheduled, so the screen remains open.
    dismissProgressDialog();
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#onEmpty()
   */
  @Override
  protected void onEmpty() {
    TextView empty = (TextView) findViewById(R.id.empty_text);
    empty.setVisibility(View.VISIBLE);
    empty.setText(R.string.delete_list_empty);
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#onItemsLoaded(java.util.List)
   */
  @Override
  protected void onItemsLoaded(List<ListItem> items) {
    // Each loaded item starts unselected and gets its own ItemAddCallback; items needing no browse
    // are appended before refreshData below, while browsed ones arrive later and post their own
    // refresh.
    for (ListItem item : items) {
      loadItemDetails(new SelectableItem((BrowseItem) item, false), new ItemAddCallback(this));
    }
    refreshData();
  }

  /**
   * アイテムが削除リストに表示可能かを確認する。
   * @param item ListItem
   * @return 表示可能の場合、真
   */
  @Override
  public boolean accept(ListItem item) {
    // The cast assumes the list holds only SelectableItems; the checks repeat isDeletableDmp on
    // the wrapped item, so both methods give the same answer for the same item.
    SelectableItem selectableItem = (SelectableItem) item;

    if ((getSelectedDevice() == null) || (getSelectedDevice().getUdn() == null)) {
      return false;
    }

    boolean supported = selectableItem.getDmpItem().isSupportedDestroyObject() || (getSelectedDevice().getProperty("pcatvstbdiga:X_DMSCAP") != null);

    if (selectableItem.getDmpItem().isRestricted() || !supported) {
      return false;
    }

    if (selectableItem.getDmpItem() instanceof RestrictedDmpItem) {
      return false;
    }

    return !selectionRestricted;
  }

  /*
   * (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DidlObjectListActivity#isPlayable(com.belrobex.dixim.android.util.ListItem)
   */
  @Override
  protected boolean isPlayable(ListItem item) {
    return false;
  }

  /**
   * SelectableItem
   */
  public class SelectableItem extends ListItem {

    /** DMP アイテム */
    private BrowseItem dmpItem;

    /**
     * コンストラクタ。
     * @param item  DMPアイテム
     * @param selected 削除リストに選択されている場合、真
     */
    SelectableItem(BrowseItem item, boolean selected) {
      // Wraps a BrowseItem and delegates display data to it. loadItemDetails may replace the wrapped
      // item after a browse.
      dmpItem = item;
      setSelected(selected);
    }

    /**
     * アイテムを取得する。
     * @return DMP アイテム
     */
    public BrowseItem getDmpItem() {
      return dmpItem;
    }

    /**
     * リソース情報リストを取得する。
     * @return リソース情報リスト
     */
    public List<ResInfo> getResInfoList() {
      return dmpItem.getResInfos();
    }

    /* (非 Javadoc)
     * @see com.belrobex.dixim.android.util.ListItem#containDescription()
     */
    @Override
    public boolean containDescription() {
      return dmpItem.containDescription();
    }

    /**
     * DIDL オブジェクト情報を生成する。
     * @return DIDL オブジェクト情報
     */
    public DidlObjectInfo createDidlObjectInfo() {
      return dmpItem.createDidlObjectInfo();
    }

    /* (非 Javadoc)
     * @see com.belrobex.dixim.android.util.ListItem#getDefaultIconResourceId()
     */
    @Override
    public int getDefaultIconResourceId() {
      return dmpItem.getDefaultIconResourceId();
    }

    /* (非 Javadoc)
     * @see com.belrobex.dixim.android.util.ListItem#getFirstInfo()
     */
    @Override
    public String getFirstInfo() {
      return dmpItem.getFirstInfo();
    }

    /* (非 Javadoc)
     * @see com.belrobex.dixim.android.util.ListItem#getFourthInfo()
     */
    @Override
    public String getFourthInfo() {
      return dmpItem.getFourthInfo();
    }

    /* (非 Javadoc)
     * @see com.belrobex.dixim.android.util.ListItem#getIcon()
     */
    @Override
    public Bitmap getIcon() {
      return dmpItem.getIcon();
    }

    /* (非 Javadoc)
     * @see com.belrobex.dixim.android.util.ListItem#getIconType()
     */
    @Override
    public IconType getIconType() {
      // Always thumbnail, whatever the wrapped item would report.
      return IconType.THUMBNAIL;
    }

    /* (非 Javadoc)
     * @see com.belrobex.dixim.android.util.ListItem#getIconUrl()
     */
    @Override
    public String getIconUrl() {
      return dmpItem.getIconUrl();
    }

    /* (非 Javadoc)
     * @see com.belrobex.dixim.android.util.ListItem#getSecondInfo()
     */
    @Override
    public String getSecondInfo() {
      return dmpItem.getSecondInfo();
    }

    /* (非 Javadoc)
     * @see com.belrobex.dixim.android.util.ListItem#getSubIconId()
     */
    @Override
    public int getSubIconId() {
      // Containers show the container icon regardless of selection; other items show a checkbox
      // that reflects isSelected.
      if (isContainer()) {
        return R.drawable.icon_container;
      }

      return isSelected() ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked;
    }

    /* (非 Javadoc)
     * @see com.belrobex.dixim.android.util.ListItem#getThirdInfo(android.content.Context)
     */
    @Override
    public String getThirdInfo(Context context) {
      return dmpItem.getThirdInfo(context);
    }

    /* (非 Javadoc)
     * @see com.belrobex.dixim.android.util.ListItem#getTitle()
     */
    @Override
    public String getTitle() {
      return dmpItem.getTitle();
    }

    /**
     * コンテナであるかを返す。
     * @return コンテナの場合、真
     */
    public boolean isContainer() {
      return dmpItem.isContainer();
    }

    /* (非 Javadoc)
     * @see com.belrobex.dixim.android.util.ListItem#setIcon(android.graphics.Bitmap)
     */
    @Override
    public void setIcon(Bitmap bmp) {
      dmpItem.setIcon(bmp);
    }
  }

  /**
   * Callback
   */
  abstract class ItemCallback {
    /**
     * アイテムの取得結果を通知する。
     * @param par 対象アイテム
     * @param added browse で情報を更新した場合、真
     */
    protected abstract void onResult(SelectableItem par, boolean added);
  }
}
