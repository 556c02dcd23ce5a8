/*
 * Runs one protected download on the task's background thread and returns its outcome to
 * ProgressListTask. It checks that the target folder is writable and has room, asks Wi-Fi Direct
 * whether the source shares the group owner's subnet, then starts the transfer through Helper's
 * static calls. onStatusChanged records only terminal states and wakes runDownload through this
 * object's monitor, while runDownload copies progress into the item and turns a cancellation
 * request into cancelDownload.
 */
package com.belrobex.dixim.android.securedownloader;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.StatFs;
import android.util.Log;

import com.belrobex.dixim.android.securedownloader.helper.DownloadStatusListener;
import com.belrobex.dixim.android.securedownloader.helper.Helper;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.ProgressItem;
import com.belrobex.dixim.android.util.ProgressListTask;
import com.belrobex.dixim.android.util.SecureDownloadItem;
import com.belrobex.dixim.android.util.WiFiDirectConnectionChecker;

import java.net.InetAddress;

public class SecureDownloadTask extends ProgressListTask implements DownloadStatusListener {
    /**
     * Stays UNKNOWN until onStatusChanged stores CANCELED, COMPLETED or ERRORED; the download loop
     * reads it only while holding this object's lock.
     */
    DownloadStatus status = DownloadStatus.UNKNOWN;
    /**
     * Id from Helper.startDownload; 0 means nothing was started.
     */
    int downloadId = 0;
    /**
     * Written by the Wi-Fi Direct callback thread and polled by runDownload, hence volatile.
     */
    volatile boolean connectionInfoReady = false;
    volatile boolean sameSubnet = false;
    String udn;
    String controlUrl;
    Context context;
    
    public SecureDownloadTask(ProgressListTask.TaskListener listener, ProgressItem item, String udn,String controlUrl, Context context) {
        super(listener,item);
        this.udn = udn;
        this.controlUrl = controlUrl;
        this.context = context;
    }

    private void checkWifiDirect(final String deviceAddress) {
        // Asks once for P2P connection info; the callback unregisters the checker and sets
        // connectionInfoReady even when no owner address is known, which leaves sameSubnet false.
        final WiFiDirectConnectionChecker checker = new WiFiDirectConnectionChecker();
        checker.connect(context);
        checker.register();
        
        checker.requestConnectionInfo(new WifiP2pManager.ConnectionInfoListener() {
            
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                checker.unregister();
                InetAddress ownerAddress = info.groupOwnerAddress;
                if(ownerAddress != null){
                    String ownerAddressStr = ownerAddress.getHostAddress();
                    
                    String ipAddress = DmpHelper.getDeviceIpAddress(deviceAddress);
                    
                    //フォーマットがあっているか不明。あっている前提で後ろの.以後の文字列を除去
                    String host = ownerAddressStr.substring(0, ownerAddressStr.lastIndexOf('.'));
                    String ipadd = ipAddress.substring(0, ipAddress.lastIndexOf('.'));
                    
                    Log.i("dtcp down","checkWifiDirect host="+host+" ipadd="+ipadd);
                    
                    sameSubnet = host.equals(ipadd);
                }
                connectionInfoReady = true;
            }
        });
    }
    
    @Override
    protected boolean onDoInBackground() {
            boolean result = runDownload();
            // Unregisters this task from Helper with the last downloadId whatever the result.
            Helper.removeCallback(downloadId);
        return result;
    }
    
    private boolean runDownload() {
        SecureDownloadItem item = (SecureDownloadItem)getProgressItem();
        // 転送ディレクトリが書き込み可能か事前チェック
        if (! item.checkWritable()) {
            return false;
        }
        
        // ディスクの空き容量を確認
        StatFs stat = new StatFs(item.getSaveToDir());
        // Casting before the multiply keeps the product in long: 1,000,000 free blocks of 4096
        // bytes give 4,096,000,000, beyond the int range. A size of 0 means unknown and skips the
        // check.
        long avairableBytes = stat.getAvailableBlocks() * (long)stat.getBlockSize();
        Log.i("dtcp down","move kick dir="+item.getSaveToDir());
        Log.i("dtcp down","size "+item.getSize());
        if (item.getSize() != 0 && avairableBytes < item.getSize()) {
            item.setError(12);
            return false;
        }
        
        checkWifiDirect(item.getUdn());
                
        int elapsed = 0;
        // Each pass waits up to 1 s and elapsed grows after the check, so the earliest start is
        // the fourth pass, at 3000; until connectionInfoReady is set, only cancellation ends the
        // loop.
        while (true) {
            synchronized(this) {
                try {
                    wait(1 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            // キャンセル時も保存先を記録して終了する
            if (isCancelled()) {
                item.setSavedItemDir(Helper.getDownloadedFilePath());
                Helper.removeCallback(downloadId);
                this.onPostExecute(true);
                return true;
            }
            
            if (elapsed >= 3 * 1000 && connectionInfoReady) {
                
                Log.i("dtcp down","skipWlanCheck"+sameSubnet);   
                // A source on the same subnet tells Helper to skip its Wi-Fi check.
                Helper.setSkipWifiCheck(sameSubnet);
                
                downloadId = Helper.startDownload(item.getResourceUrl(), item.getDidlXml(), item.getIndexInXml(),  udn,controlUrl, item.getSaveToDir(), this);
                
                if (downloadId == 0) {
                    return false;
                }else {
                    Log.i("dtcp down","move start");
                }
                
                // サイズが未取得の場合はダウンロード開始後に再チェック
                if (item.getSize() == 0) {
                    long downloadSize = Helper.getDownloadLength();
                    item.setSize(downloadSize);
                    Log.i("dtcp down","size "+item.getSize());
                    if (item.getSize() != 0 && avairableBytes < item.getSize()) {
                        item.setError(12);
                        Helper.cancelDownload();
                        return false;
                    }
                }
                boolean isCanceld = false;
                // Waits in 1 s steps; notifyAll from onStatusChanged ends a wait early once a
                // terminal status arrives.
                while(true) {
                    synchronized(this) {
                	
                        // ステータスが状態確定していなければまだダウンロードを続けていると判断する
                        if (status == DownloadStatus.UNKNOWN) {
                            try {
                            wait(1 * 1000);
                            } catch (InterruptedException e) {
                            e.printStackTrace();
                            }
                        } else {
                            Log.i("dtcp down","end");
                            //ステータスがエラーだったとき
                            if (!isCanceld && status == DownloadStatus.ERRORED) {
                                // CANCELED and COMPLETED both go on to record the saved path and
                                // return true; ERRORED returns false unless this task requested
                                // the cancel.
                                return false;
                            }
                            item.setSavedItemDir(Helper.getDownloadedFilePath());

                            // キャンセル時のみここで終了通知を呼ぶ
                            if (isCanceld) {
                                    Helper.removeCallback(downloadId);
                                this.onPostExecute(true);
                            }
                            return true;
                        }
                    }
                    item.setCurrentSize(Helper.getDownloadProgress());
                    Log.i("dtcp down","size "+Helper.getDownloadProgress());
                    // キャンセル要求があればダウンロードを中止し、ステータス確定まで待つ
                    if (!isCanceld && isCancelled()) {
                        // Once cancelDownload is accepted the loop keeps waiting for the terminal
                        // status; a refusal fails the run at once.
                        if ( Helper.cancelDownload()) {
                            isCanceld = true;
                        } else {
                            return false;
                        }
                    }
                }
            }
            elapsed += 1 * 1000;
        }
    }
    
    /**
     * Left empty because runDownload polls isCancelled itself.
     */
    @Override
    protected void onCancelled() {
    }

    @Override
    public void onStatusChanged(DownloadStatus status) {
        // 終了状態のみ記録して待機中のrunDownloadに通知する
        if (status == DownloadStatus.CANCELED || status == DownloadStatus.COMPLETED || status == DownloadStatus.ERRORED) {
            // Non-terminal statuses are ignored, so status stays UNKNOWN for the whole transfer.
            synchronized (this) {
                this.status = status;
                Log.i("DownloadTask","status chenge="+status);
                this.notifyAll();
            }
        }
    }
}
