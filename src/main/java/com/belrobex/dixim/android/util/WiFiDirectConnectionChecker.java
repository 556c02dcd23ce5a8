/*
 * Sets up a Wi-Fi Direct manager and channel and registers a broadcast receiver for four
 * peer-to-peer actions. The order of calls matters: connect first sets the context, manager and
 * channel. Then register takes a custom receiver or the do-nothing default. unregister must come
 * before disconnect, which clears the context that unregister uses.
 */
package com.belrobex.dixim.android.util;

import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

public class WiFiDirectConnectionChecker {
  private WifiP2pManager manager = null;
  private final IntentFilter intentFilter = new IntentFilter();
  private WifiP2pManager.Channel channel = null;
  private Context context = null;
  private WiFiDirectReceiver receiver = null;

  /**
   * WiFiDirect接続を開始します
   *
   * @param context アプリケーションのコンテキスト
   * @return 常にtrue
   */
  public boolean connect(Context context) {
    this.context = context;
    // setup intentFilter to receive flagged data
    intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
    intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
    intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
    intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

    // initialize WifiP2pManager and Channel
    manager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
    // With a null listener, loss of the channel is not reported; callbacks for this channel run on
    // the main Looper.
    channel = manager.initialize(context, context.getMainLooper(), null);

    return true;
  }

  /**
   * WiFiDirect接続を終了します
   */
  public void disconnect() {
    this.context = null;
    this.manager = null;
    this.channel = null;
  }

  /**
   * WifiP2pManagerを取得します
   *
   * @return WifiP2pManager
   */
  public WifiP2pManager getManager() {
    return this.manager;
  }

  /**
   * Broadcast receiver を登録します
   */
  public void register(WiFiDirectReceiver r) {
    // The receiver gets this checker, the channel and the context before it is registered, so
    // connect must have run first or it receives nulls.
    r.initialize(this, channel, context);
    this.receiver = r;
    BroadcastIntentUtil.registerReceiverExported(context, r, intentFilter);
  }

  /**
   * 代表者との接続情報を取得する。
   *
   * 取得した代表者との接続情報は引数のinfoListenerで注入される。
   *
   * @param infoListener WifiP2pInfoを受け取るリスナー
   */
  public void requestConnectionInfo(WifiP2pManager.ConnectionInfoListener infoListener) {
    // The result arrives later through infoListener rather than as a return value.
    manager.requestConnectionInfo(channel, infoListener);
  }

  /**
   * 何も処理しないデフォルトのレシーバ
   */
  private WiFiDirectReceiver wifiReceiver = new WiFiDirectReceiver() {
    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onConnectionChanged(NetworkInfo networkInfo) {
    }

    @Override
    public void onThisDeviceChanged(WifiP2pDevice device) {
    }

    @Override
    public void onPeersChanged() {
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
    }
  };

  /*
   * ブロードキャスト登録解除
   */
  public void unregister() {
    // Does nothing if register was never called.
    if (receiver != null) {
      context.unregisterReceiver(receiver);
    }
  }

  /*
   * ブロードキャスト登録
   */
  public void register() {
    // Uses the default receiver, whose five callbacks do nothing.
    register(wifiReceiver);
  }

}
