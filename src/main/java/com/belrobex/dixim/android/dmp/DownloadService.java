/*
 * Runs downloads of DIDL objects as a bindable service built on ProgressListService, saving each
 * file under the currently chosen download storage. Items arrive through addItem, from the remote
 * IDownloadService stub or the local binder. createItem turns each one into a DownloadItem2 tied
 * to the target path and makes sure that directory exists. crateTask wraps the item in a
 * DownloadTask whose listener forwards progress through sendUpdate; on success it asks the media
 * scanner to index the file and records it in DownloadedContentsManager before calling finishTask.
 * onCreate registers a receiver for storage removal, deletes leftover tmp directories and creates
 * the target directory, and onDestroy unregisters the receiver.
 */
package com.belrobex.dixim.android.dmp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.dmp.customize.StoragePaths;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.ProgressItem;
import com.belrobex.dixim.android.util.ProgressListService;
import com.belrobex.dixim.android.util.ProgressListTask;

import java.io.File;

/**
 * <p>Contentダウンロードハンドリングのベースになるサービスです。</p>
 */
public class DownloadService extends ProgressListService {
    /**
     * Returned by onBind for intents that name this class explicitly, so in-process callers can
     * reach the service object through getService.
     */
    private final Binder localBinder = new DownloadBinder();
    /**
     * Filled once in onCreate and read only by removeTmpDirs; getTargetPath asks StoragePaths
     * afresh on each call instead of using this cache.
     */
    private StorageSelector storagePaths = null;

    // Member
    private final String tmpDirName = "tmp";

    // Inner classes
    public class DownloadBinder extends ProgressListBinder {
        @Override
        public DownloadService getService() {
            return DownloadService.this;
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////

    private void createTargetDirectory() {
        // The path is resolved at call time, so the directory follows whichever storage
        // getTargetPath picks now; an existing path of any kind ends the call, otherwise mkdirs
        // also creates missing parents.
        File dst = new File(getTargetPath());
        if (dst.exists()) {
            return;
        }
        dst.mkdirs();
    }

    /**
     * 保存先ディレクトリのラベルを返します。
     *
     * @return 保存先ディレクトリ名
     */
    private String getTargetPath() {
        // 設定された保存先のインデックスを取得
        int index = DownloadDirPreferences.getNonSecureDownloadDirIndex(this);
        // 選択された保存先がマウントされているか確認
        if (!StoragePaths.getDownloadStorages(this).isIndexMounted(index)) {
            // マウントされている保存先を探す
            int findMountedIndex = StoragePaths.getDownloadStorages(this).findMountedIndex();
            // Example: configured index 1 is unmounted and findMountedIndex returns 0, so the
            // label at index 0 is used; if it returns -1 (nothing mounted), index 1 is kept.
            index = (findMountedIndex != -1) ? findMountedIndex : index;
        }
        // 見つからない場合は設定されたインデックスの保存先を返す
        return StoragePaths.getDownloadStorages(this).getLabels().get(index);
    }

    /**
     * ダウンロードしたファイルをメディアスキャナに通知します。
     *
     * @param item ダウンロードアイテム
     */
    private void scanMediaFile(final DownloadItem2 item) {
        // DTCP保護コンテンツ以外はメディアスキャンを要求する
        if (!item.getResourceMimetype().equals("application/x-dtcp1")) {
            // Reached only for non-DTCP MIME types; a missing path or a directory sends no
            // broadcast.
            File file = new File(item.getSavePath());
            if (file.isFile()) {
                Uri uri = Uri.fromFile(file);
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                // The scan request lets the system media store index the new file.
                BroadcastIntentUtil.sendBroadcastSystem(this, intent);
            }
        }
    }

    // SDカードの抜き差しが合った場合の処理登録・解除
    private BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            Log.d("Downloader", "receiverExternalStorage: Action name: " + arg1.getAction()
                    + " path=" + arg1.getData().getPath()
                    + " targetpath=" + getTargetPath());

            // getTargetPath is recomputed here, so the check uses the current storage choice;
            // downloads stop only when the current target path starts with the path of the storage
            // being removed.
            if (getTargetPath() != null && getTargetPath().startsWith(arg1.getData().getPath())) {
                // 実行中ダウンロードがある場合は強制的に中止
                stopForeground(true);
                // stopForeground(true) runs first and removes the foreground notification;
                // removeAll then drops the download items held by the list service.
                removeAll();
            }
        }
    };

    /**
     * ストレージのリスナーを解除
     */
    private void unregisterStorageListener() {
        // SDカード状態監視
        unregisterStorageReceiver();
    }

    private void unregisterStorageReceiver() {
        // Called from onDestroy and pairs with the registration made in onCreate.
        unregisterReceiver(storageReceiver);
    }

    /**
     * テンポラリディレクトリを削除
     */
    private void removeTmpDirs() {
        // Internal and external storage
        for (String it : storagePaths.getLabels()) {
            // Labels whose path does not exist are skipped; "tmp" is joined to the label with no
            // separator added, so a label ending in a separator gives <label>tmp/.
            if (new File(it).exists()) {
                String tmpPath = it + tmpDirName + File.separator;
                File dir = new File(tmpPath);
                // A failed delete is only logged, so onCreate still goes on to create the target
                // directory.
                if (dir.exists() && !deleteRecursively(dir)) {
                    Log.i("removeTmpDir", "fail dell path=" + tmpPath);
                }
            }
        }
    }

    /**
     * 渡されたpathに対して再帰的にファイルを削除します。
     *
     * @param dir ディレクトリ
     * @return 削除に成功したらtrue
     */
    private boolean deleteRecursively(final File dir) {
        // ディレクトリの場合は中身を全て削除
        if (dir.isDirectory()) {
            // Children are deleted depth-first before their parent, because File.delete fails on a
            // directory that still has entries.
            for (String child : dir.list()) {
                boolean result = deleteRecursively(new File(dir, child));
                // The first failure ends the walk, so the remaining siblings and their parent stay
                // on disk.
                if (!result) return false;
            }
        }
        // ディレクトリが空になったら削除
        return dir.delete();
    }

    /**
     * ストレージのリスナーを開始
     */
    private void registerStorageListener() {
        // SDカードの抜刺し情報を受け取る
        registerStorageReceiver();
    }

    private void registerStorageReceiver() {
        // All six actions report media becoming unavailable, and any of them can make the target
        // path unusable.
        IntentFilter iF = new IntentFilter();
        iF.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        iF.addAction(Intent.ACTION_MEDIA_EJECT);
        iF.addAction(Intent.ACTION_MEDIA_REMOVED);
        iF.addAction(Intent.ACTION_MEDIA_SHARED);
        iF.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        iF.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // These media broadcasts carry a file: URI, and a filter that declares no data scheme
        // would not match intents that have data.
        iF.addDataScheme("file");
        BroadcastIntentUtil.registerReceiverSystem(this, storageReceiver, iF);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // ProgressListServiceより継承されたメソッド
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 完了時に表示する通知
     */
    @Override
    protected void completeNotification() {
        StringBuffer text = new StringBuffer(getResources().getString(R.string.h2));
        NotificationHelper.showProgressNotification(DownloadService.this, R.drawable.H2, text.toString(), getResources().getString(R.string.h2));
    }


    /**
     * 開始時に表示も通知
     */
    @Override
    protected void startNotification() {
        StringBuffer text = new StringBuffer(getResources().getString(R.string.T7));
        NotificationHelper.showForegroundNotification(DownloadService.this, R.drawable.H2, text.toString(), getResources().getString(R.string.q2));
    }

    @Override
    public int getNotificationIdBaseNumber() {
        // The base 3000 and the error id 4000 are different values, so progress notifications and
        // the error notification do not share an id.
        return 3000;
    }

    @Override
    public int getErrorNotificationId() {
        return 4000;
    }

    /**
     * ダウンロードアイテムの生成
     *
     * @param item 対象のアイテム
     * @return 生成されたアイテム
     */
    @Override
    protected ProgressItem createItem(final DidlObjectInfo item) {
        // Itemの作成
        DownloadItem2 downloadItem2 = new DownloadItem2(item, getTargetPath());
        // 保存先を再チェック→存在しない場合は作成
        createTargetDirectory();
        // The directory is created after the item is built, so it exists before the task starts
        // writing to the item's save path.
        return downloadItem2;
    }

    @Override
    protected ProgressListTask crateTask(ProgressItem progressItem) {
        return new DownloadTask(new ProgressListTask.TaskListener() {
            @Override
            public void onProgressUpdate() {
                // 進捗情報更新
                sendUpdate();
            }

            @Override
            public void onPostExcute(ProgressItem item, boolean stauts) {
                if (stauts) {
                    // The cast relies on the item being a DownloadItem2, which is what
                    // createItem(DidlObjectInfo) builds.
                    DownloadItem2 dnItem2 = (DownloadItem2) item;
                    // Notify to MediaServer
                    scanMediaFile(dnItem2);
                    // DownloadedContentsListへ登録する
                    DownloadedContentsManager.getInstance(DownloadService.this).addContent(
                            new DownloadItem(dnItem2.getUdn(), dnItem2.getObjectId(), dnItem2.getContainerId(), Boolean.FALSE, dnItem2.getSavePath()));
                }
                // 終了処理
                finishTask(item, stauts);
            }
        }, progressItem);
    }

    @Override
    protected String getUpdateAction() {
        return DmpConstants.DOWNLOAD_UPDATE_ACTION;
    }

    /**
     * The action is the AIDL interface name, so onBind matches it first and hands back the remote
     * stub even though the class is also set explicitly.
     */
    @Override
    protected Intent getStartServiceIntent() {
        // サービスをキックするだけ
        return new Intent(IDownloadService.class.getName()).setClass(this, DownloadService.class);
    }

    @Override
    protected ProgressItem createItem(final String output, final String url, final String contentId) {
        return null;
    }

    /**
     * 容量不足時に表示する通知
     */
    @Override
    protected void diskFullNotification() {
        NotificationHelper.showErrorNotification(DownloadService.this, R.drawable.I2, getResources().getString(R.string.F1), getResources().getString(R.string.k2));
    }

    /**
     * エラー発生時に表示する通知
     */
    @Override
    protected void errorNotification() {
        NotificationHelper.showErrorNotification(DownloadService.this, R.drawable.I2, getResources().getString(R.string.W2), getResources().getString(R.string.n2));
    }

    @Override
    public String getAppName() {
        return getResources().getString(R.string.K1);
    }

    @Override
    public String getClassPackageName() {
        return DmpConstants.CLASS_PACKAGE_NAME;
    }

    @Override
    public String getListActivityClassName() {
        return "com.belrobex.dixim.android.dmp.DownloadProgressActivity";
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Android specified
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private IDownloadService.Stub serviceStub = new IDownloadService.Stub() {
        @Override
        public void addItem(final DidlObjectInfo item) throws RemoteException {
            // Remote calls arrive on a binder thread and are passed straight to the inherited
            // addItem.
            DownloadService.this.addItem(item);
        }
    };

    /**
     * The action check comes first, so any intent carrying the IDownloadService action gets the
     * stub; only other intents that name this component get localBinder, and null refuses the
     * binding.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // リモートサービス用Binderの場合
        if (IDownloadService.class.getName().equals(intent.getAction())) {
            return serviceStub;
        }
        // サービス自身を指定された場合
        ComponentName component = intent.getComponent();
        if (component != null && component.equals(new ComponentName(this, DownloadService.class))) {
            return localBinder;
        }
        // それ以外
        return null;
    }

    @Override
    public void onCreate() {
        // stopForeground(true) clears any foreground state left over from an earlier run before
        // the storage receiver is registered.
        super.onCreate();
        // フォアグラウンド状態を解除
        stopForeground(true);
        // ストレージリスナー
        registerStorageListener();
        // 保存先情報の取得
        if (storagePaths == null) {
            // This must be set before removeTmpDirs, which iterates storagePaths' labels.
            storagePaths = StoragePaths.getDownloadStorages(this);
        }
        // 使用されていないテンポラリフォルダの削除する
        removeTmpDirs();
        // 保存ディレクトリの作成 フォルダが存在する場合は作らない
        createTargetDirectory();
    }

    @Override
    public void onDestroy() {
        // ストレージリスナーの解除
        unregisterStorageListener();
        // The receiver is unregistered before super.onDestroy, in the reverse order of onCreate.
        super.onDestroy();
    }
}
