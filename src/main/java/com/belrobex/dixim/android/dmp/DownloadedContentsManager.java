/*
 * Keeps one open DownloadedContentsDb for each mounted download storage, each stored at
 * <storage>/Example Media/downloaded_contents.db, in a static list. Code that touches the list
 * synchronizes on the list itself. getInstance runs init on every call, so storages mounted since
 * the last call get a DB, while DBs already held are neither reopened nor dropped when their
 * storage goes away. addContent routes a record to the DB whose storage root contains the record's
 * local path, and reload deletes records whose files no longer exist.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;

import com.belrobex.dixim.android.dmp.customize.StoragePaths;
import com.belrobex.dixim.android.util.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * DownloadedContentsDbのシングルトン・マネージャークラスです。
 * </p>
 */
public class DownloadedContentsManager {

    private static final String TAG = "DownloadedContentsManag";
    /** DBファイルとフォルダの名前 */
    public static final String APP_FOLDER_NAME = "Example Media";
    public static final String DB_FILE_NAME = "downloaded_contents.db";

    /** シングルトンインスタンス */
    private static DownloadedContentsManager instance = new DownloadedContentsManager();
    /** DB Object保持リスト */
    private static List<DownloadedContentsDb> managers = new ArrayList<DownloadedContentsDb>();

    /**
     * The private constructor means only the eagerly created static instance exists.
     */
    private DownloadedContentsManager() {
    }

    /** 保持するDB Objectを解放する */
    private static void closeAll() {
        for (DownloadedContentsDb manager : managers) {
            manager.close();
        }
        managers.clear();
    }

    /**
     * 指定されたDBパスを持つDB Objectを保持しているかを返します。
     *
     * @param databasePath DBファイルのパス
     * @return 保持していればtrue
     */
    private static boolean hasManagerForPath(String databasePath) {
        for (DownloadedContentsDb manager : managers) {
            // This is an exact string match; init builds every path the same way, so the same
            // storage always yields the same string.
            if (manager.getDatabasePath() != null && manager.getDatabasePath().equals(databasePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 格納済データから存在しないファイルのデータを削除です。
     */
    private void purgeMissingFiles() {
        // Callers must hold the managers lock, as reload does.
        for (DownloadedContentsDb manager : managers) {
            List<DownloadItem> all = manager.getAll();
            if (all == null) {
                // A null list from a DB skips that DB; later DBs are still checked.
                continue;
            }
            for (DownloadItem item : all) {
                // ローカルパスがないものは処理しない
                if (item.getLocalPath() == null) {
                    continue;
                }
                if (!(new File(item.getLocalPath()).exists())) {
                    // The record is removed by the item's name and url, which are passed as the
                    // remote id pair.
                    manager.deleteByRemoteId(item.getName(), item.getUrl());
                }
            }
        }
    }

    public static DownloadedContentsManager getInstance(Context context) {
        // init runs on every call, so a newly mounted storage gets its DB the next time anyone
        // asks for the instance.
        init(context);
        return instance;
    }

    private DownloadedContentsDb findManagerForPath(String targetPath) {
        // With no path nothing can match, and addContent then returns false.
        if ((targetPath == null) || targetPath.equals("")) {
            return null;
        }
        // The path is made absolute so that a relative path can be compared against the absolute
        // storage roots.
        targetPath = new File(targetPath).getAbsolutePath();
        for (DownloadedContentsDb manager : managers) {
            String databasePath = manager.getDatabasePath();
            if (databasePath == null) {
                continue;
            }
            String appFolderName = File.separator + APP_FOLDER_NAME + File.separator + DB_FILE_NAME;
            // Example: "/storage/sd/Example Media/downloaded_contents.db" gives root
            // "/storage/sd", which matches "/storage/sd/Video/a.mp4" but not "/storage/sdx/a.mp4",
            // because the prefix test requires a separator after the root.
            String rootPath = databasePath.replace(appFolderName, "");
            // The first DB whose root directory contains the absolute target path wins, so list order
            // decides overlapping roots.
            if (targetPath.equals(rootPath) || targetPath.startsWith(rootPath + File.separator)) {
                return manager;
            }
        }
        return null;
    }

    /**
     * 初期化処理です。マウントされている保存先ごとに、
     * <保存先>/APP_FOLDER_NAME/DB_FILE_NAME のDBを開きます。開いているDBはそのまま使います。
     *
     * @param context コンテキスト
     */
    public static void init(Context context) {
        // This is the same lock that addContent and reload take, so the list is never changed
        // while being walked.
        synchronized (managers) {
            for (Storage storage : StoragePaths.getDownloadStorages(context).getStorages()) {
                if (!storage.isMounted()) {
                    continue;
                }
                String databasePath = new File(new File(storage.getStoragePath(), APP_FOLDER_NAME), DB_FILE_NAME).getPath();
                if (hasManagerForPath(databasePath)) {
                    continue;
                }
                DownloadedContentsDb manager = new DownloadedContentsDb(context.getApplicationContext());
                // A DB that fails to open is not kept, so the next init call tries that storage
                // again.
                if (manager.open(databasePath)) {
                    managers.add(manager);
                }
            }
        }
    }

    /**
     * 指定されたリモートアイテムに対応するローカルアイテムを返します。現在は常にnullを返します。
     *
     * @param remoteObjectId リモートのオブジェクトID
     * @param containerId    コンテナID
     * @return 常にnull
     */
    public DownloadItem findContent(String remoteObjectId, String containerId) {
        return null;
    }

    /**
     * 指定されたリモートアイテムが存在するかを返します。現在は常にfalseを返します。
     *
     * @param remoteObjectId リモートのオブジェクトID
     * @param containerId    コンテナID
     * @return 常にfalse
     */
    public boolean hasContent(String remoteObjectId, String containerId) {
        return false;
    }

    /**
     * Content Dataを、そのローカルパスを含む保存先のDBに追加します。
     *
     * @param downloadedContent 加えるContentのDataオブジェクト
     * @return 保存できた場合はtrue
     */
    public boolean addContent(DownloadItem downloadedContent) {
        synchronized (managers) {
            DownloadedContentsDb manager = findManagerForPath(downloadedContent.getLocalPath());
            // Returns false when no open DB covers the path or when save fails.
            return manager != null && manager.save(downloadedContent);
        }
    }

    /**
     * Content Dataを削除します。現在は何も行わずfalseを返します。
     *
     * @param downloadedContent 削除するContentのDataオブジェクト
     * @return 常にfalse
     */
    public boolean removeContent(DownloadItem downloadedContent) {
        return false;
    }

    /**
     * DownloadedContentsManagerを再読み込みします。ファイルが無くなったデータを削除します。
     */
    public void reload() {
        synchronized (managers) {
            // The lock is held for the whole purge, so init cannot add a DB midway through it.
            purgeMissingFiles();
        }
    }

    /**
     * 更新されたデータを保存します。現在は何も行いません。
     */
    public void flush() {
    }

    /**
     * リソースを解放します。現在は何も行いません。
     */
    public void releaseAll() {
    }

    public boolean isContentDownloaded(String filePath) {
        return false;
    }
}
