/*
 * Base screen that lists UPnP devices known to the bound DMP service; subclasses decide how each
 * DeviceInfo becomes a list item. Once the service connects, the current UDN list is loaded. After
 * that, device added and removed broadcasts update deviceItems, and the list reads that same
 * collection through loadItems. A refresh asks the service to search again and schedules an
 * empty-view check. For two seconds afterwards, finish is deferred by that same time.
 */
package com.belrobex.dixim.android.dmp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.ListItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class DeviceListActivity extends ListActivity implements AdapterView.OnItemClickListener, ListItemFilter {

  /** デバイスリスト */
  private final ArrayList<ListItem> deviceItems = new ArrayList<ListItem>();

  /** デバイスレシーバ */
  private DeviceReceiver deviceReceiver = new DeviceReceiver();

  /** デバイスリスト更新中の画面終了の遅延時間(ミリ秒) */
  private int refreshDelayMs = 0;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);

    // ブロードキャスト受信設定
    BroadcastIntentUtil.registerReceiverNotExported(this, deviceReceiver, new IntentFilter(DmpService.ACTION_DEVICE_ADDED));
    BroadcastIntentUtil.registerReceiverNotExported(this, deviceReceiver, new IntentFilter(DmpService.ACTION_DEVICE_REMOVED));

    // デバイスリストされる前の状態
    refreshDelayMs = 0;

    findViewById(AppResources.id.b).setVisibility(View.GONE);

    ((Button) findViewById(AppResources.id.A)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onRefreshRequested();
      }
    });
  }

  @Override
  public void onDestroy() {
    deviceItems.clear();

    // ブロードキャスト受信設定の解除
    unregisterReceiver(deviceReceiver);

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (menuHandler.onOptionsItemSelected(this, item)) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);

    // Without a bound service the resolution is left as it was; otherwise the default display's
    // current width and height go to DmpHelper.
    if (getDmpService() == null) {
      return;
    }

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    int w = display.getWidth();
    int h = display.getHeight();

    DmpHelper.setResolution(w, h);
  }

  @Override
  protected void onWithServiceConnected() {
    loadDeviceList();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * デバイスが検出済みかどうかを判定します。
   *
   * @param item リスト項目
   * @return 検出済みのデバイスの場合はtrue
   */
  @Override
  public boolean accept(ListItem item) {

    // A device is accepted only when the service reports it as discovered. Null items, other item
    // types, a RemoteException or an unknown UDN all reject it.
    if (item == null) {
      return false;
    }
    if (!(item instanceof DmpDeviceItem)) {
      return false;
    }

    DmpDeviceItem deviceItem = (DmpDeviceItem) item;
    String udn = deviceItem.getUdn();

    DeviceInfo deviceInfo = null;
    try {
      deviceInfo = getDmpService().getUpnpDeviceInfo(udn);
    } catch (RemoteException e) {
      e.printStackTrace();
      return false;
    }
    if (deviceInfo == null) {
      return false;
    }

    if (deviceInfo.isDiscovered()) {
      return true;
    }
    return false;
  }

  /**
   * デバイスリストを追加または変更します。
   *
   * @param udn UDN
   */
  private void addOrUpdateDevice(String udn) {

    DeviceInfo deviceInfo = null;
    try {
      deviceInfo = getDmpService().getUpnpDeviceInfo(udn);
    } catch (RemoteException e) {
      e.printStackTrace();
      deviceInfo = null;
    }
    if (deviceInfo == null) {
      return;
    }

    // The subclass may return null to keep the device out of the list.
    DmpDeviceItem found = createDeviceItem(deviceInfo);
    if (found == null) {
      return;
    }

    // 同じものがすでに含まれている場合のチェック
    for (ListItem foundItem : deviceItems) {
      // deviceItems holds one item per UDN, and only DmpDeviceItems are ever put in it, so the
      // cast holds. A device seen again keeps its position and only its item object is replaced.
      DmpDeviceItem i = (DmpDeviceItem) foundItem;
      if (i.getUdn().equals(found.getUdn())) {
        int index = deviceItems.indexOf(foundItem);
        deviceItems.set(index, found);
        return;
      }
    }

    // 見付かったデバイスを追加
    deviceItems.add(found);

    // The empty view is hidden only when a new device is appended, not on replacement.
    View emptyView = (TextView) findViewById(AppResources.id.T2);
    if (emptyView.getVisibility() == View.VISIBLE) {
      emptyView.setVisibility(View.GONE);
    }
  }

  public abstract DmpDeviceItem createDeviceItem(DeviceInfo info);

  protected DmpDeviceItem getDeviceItem(int position) {
    return (DmpDeviceItem) getItems().get(position);
  }

  @Override
  protected void onItemActivated(AdapterView<?> parent, View view, int position, long id) {
  }

  @Override
  protected boolean isPlayable(ListItem item) {
    return false;
  }

  @Override
  protected boolean canPlay(ListItem item) {
    return accept(item);
  }

  @Override
  protected boolean isSortable() {
    return true;
  }

  @Override
  protected boolean isGridDefault() {
    return true;
  }

  /**
   * The default true makes a refresh button press clear the list before searching, via
   * onRefreshRequested.
   */
  protected boolean isRefreshOnResume() {
    return true;
  }

  protected void onRefreshRequested() {
    refreshDeviceList2(isRefreshOnResume());
  }

  /**
   * デバイスリストを更新します。
   */
  protected void resetDeviceList() {
    // Unlike refreshDeviceList2, this always clears the list and asks the service for a forced
    // search.
    clearItems();
    deviceItems.clear();
    refreshData();
    requestDeviceRefresh(true);
  }

  protected void requestDeviceRefresh(boolean force) {

    // The empty check is scheduled first, so it still runs three seconds later even when no
    // service is bound.
    onEmpty();

    // アイコンリセット
    for (ListItem item : deviceItems) {
      item.setIcon(null);
    }

    // サービスが取得できない場合はスキップする
    if (getDmpService() == null) {
      return;
    }

    // 探索待ちの間は画面終了を遅延させる
    refreshDelayMs = 2000;

    // デバイスリストを更新
    try {
      // A failed remote call is ignored; the delay and its reset are scheduled either way.
      getDmpService().refreshDeviceList(force);
    } catch (RemoteException e) {
    }

    // refreshDelayMs is only ever 0 or 2000. The delay argument is read now, so the reset to 0
    // runs 2000 ms later. finish posts with the value current at its own call, so a finish 500 ms
    // after a refresh still waits the full 2000 ms.
    getHandler().postDelayed(new Runnable() {
      @Override
      public void run() {
        refreshDelayMs = 0;
      }
    }, refreshDelayMs);
  }

  /**
   * デバイスリストの表示を更新します。
   *
   * @param reset リストをクリアするかどうか
   */
  protected void refreshDeviceList2(boolean reset) {

    if (reset) {
      clearItems();
      deviceItems.clear();
      refreshData();
    }

    requestDeviceRefresh(false);
  }

  /**
   * デバイスリストを読込みます。
   */
  private void loadDeviceList() {

    List<String> deviceList = null;
    try {
      // On a RemoteException the list is left as it was and nothing is redrawn.
      deviceList = getDmpService().getDeviceList();
    } catch (RemoteException e) {
      e.printStackTrace();
      return;
    }

    for (String udn : deviceList) {
      addOrUpdateDevice(udn);
    }

    // One redraw after all devices are merged rather than one per device.
    refreshData();
  }

  /**
   * Called after a found device has been added to the list.
   */
  protected void onDeviceListUpdated() {
  }

  @Override
  protected List<? extends ListItem> loadItems() {
    // Hands out the same list object that addOrUpdateDevice edits, not a copy.
    return deviceItems;
  }

  @Override
  protected int getBackgroundRes() {
    return 0;
  }

  protected void setEmptyViewVisible(boolean visible) {
    findViewById(AppResources.id.T2).setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void onEmpty() {
    // The check runs after three seconds and shows the empty view only if the displayed items are
    // still empty then; it never hides it.
    getHandler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (getItems().isEmpty()) {
          setEmptyViewVisible(true);
        }
      }
    }, 3000);
  }

  @Override
  protected int getFocusViewId() {
    return AppResources.id.A;
  }

  @Override
  protected String getScreenTitle() {
    return null;
  }

  @Override
  public void finish() {
    // 画面遷移のディレイ
    getHandler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // Calls the superclass finish directly, since this class's finish would only post another
        // delayed task.
        DeviceListActivity.super.finish();
      }
    }, refreshDelayMs);
  }

  /**
   * デバイス変更時のレシーバクラスです。
   */
  private class DeviceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts are dropped while no service is bound, because addOrUpdateDevice calls the
      // service without a null check.
      if (getDmpService() == null) {
        return;
      } else if (intent.getAction().equals(DmpService.ACTION_DEVICE_ADDED)) {
        onDeviceFound(intent);
      } else if (intent.getAction().equals(DmpService.ACTION_DEVICE_REMOVED)) {
        onDeviceChanged(intent);
      }
    }

    private void onDeviceFound(Intent intent) {
      addOrUpdateDevice(intent.getStringExtra("udn"));
      refreshData();
      onDeviceListUpdated();
    }

    private void onDeviceChanged(Intent intent) {
      // A removed device is not taken out of deviceItems; when its UDN is listed, refreshData runs
      // once and the loop stops.
      for (Iterator iter = deviceItems.iterator(); iter.hasNext(); ) {
        ListItem item = (ListItem) iter.next();
        String udn = ((DmpDeviceItem) item).getUdn();
        if (udn.equals(intent.getStringExtra("udn"))) {
          refreshData();
          break;
        }
      }
    }

  }

}
