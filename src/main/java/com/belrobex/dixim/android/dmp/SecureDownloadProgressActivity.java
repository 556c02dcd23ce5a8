/*
 * Progress list screen for the secure download service, reached through an AIDL binder whose bind
 * is registered in onCreate under the service class name. Each list query (count, item, removal,
 * ending the error notification) looks the binder up again and falls back to 0, null or false when
 * none is found or the remote call throws. Alongside the list it draws a storage bar:
 * measureStorage reads block figures for the chosen storage, and refreshStorageInfo turns them
 * into used blocks plus the blocks the queued downloads will take, recomputed after each list
 * refresh.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.view.View;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.dmp.customize.StoragePaths;
import com.belrobex.dixim.android.securedownloader.ISecureDownloadService;
import com.belrobex.dixim.android.util.ProgressItem;
import com.belrobex.dixim.android.util.SecureDownloadItem;

public class SecureDownloadProgressActivity extends ProgressListActivity {

  /**
   * Looks up the binder stored under the service class name; when none is found this returns null
   * and every caller uses its fallback value.
   */
  private ISecureDownloadService getDownloadService() {
    IBinder binder = findWithBindService(getTitleText());

    if (binder == null) {
      return null;
    }

    return ISecureDownloadService.Stub.asInterface(binder);
  }

  @Override
  protected String getTitleText() {
    // This class name is both the key for the bind registry and, with the package from
    // getFilterName, the component the service intent targets.
    return "com.belrobex.dixim.android.securedownloader.SecureDownloadService";
  }

  @Override
  protected String getFilterName() {
    return DmpConstants.SECURE_DOWNLOADER_PACKAGE;
  }

  @Override
  protected String getUpdateAction() {
    return DmpConstants.SECURE_DOWNLOAD_UPDATE_ACTION;
  }

  @Override
  protected int getConfirmAllMessageRes() {
    return R.string.secure_download_confirm_all;
  }

  @Override
  protected int getConfirmItemMessageRes() {
    return R.string.secure_download_confirm_item;
  }

  @Override
  protected String getScreenTitle() {
    return getResources().getString(R.string.secure_download_progress_title);
  }

  @Override
  protected ProgressItem getProgressItem(int index) {
    ISecureDownloadService downloadService = getDownloadService();

    if (null == downloadService) {
      return null;
    }

    try {
      return downloadService.getDownloadItem(index);
    }
    catch (RemoteException e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  protected int getItemCount() {
    ISecureDownloadService downloadService = getDownloadService();

    if (null == downloadService) {
      return 0;
    }

    try {
      return downloadService.getDownloadItemListSize();
    }
    catch (RemoteException e) {
      e.printStackTrace();
      return 0;
    }
  }

  @Override
  protected boolean startProgress(ProgressItem item) {
    ISecureDownloadService downloadService = getDownloadService();

    // Reserved items count as handled without calling the service, so this succeeds even when
    // unbound; other items go to removeDownloadItem, whose result decides success.
    if (item.getState() == ProgressItem.STATE_RESERVED) {
      return true;

    }

    if (null == downloadService) {
      return false;
    }

    try {
      return downloadService.removeDownloadItem((SecureDownloadItem) item);
    }
    catch (RemoteException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Fills the three counter fields with storage figures rather than download counts: pending gets
   * the block size in bytes, completed the free blocks and failed the total blocks.
   */
  private void measureStorage(ProgressCounts counts) {
    int savedIndex = DownloadDirPreferences.getSecureDownloadDirIndex(this);
    int index = savedIndex;

    // 保存先が無効なら既定の保存先を使う
    if (!StoragePaths.getSecureContentsStorages(this).isIndexMounted(savedIndex)) {
      index = StoragePaths.getSecureContentsStorages(this).findMountedIndex();
    }
    // -1 means findMountedIndex found no mounted storage, so the saved index is kept and its label
    // is still used as the path.
    if (index == -1) {
      index = savedIndex;
    }

    String path = (String) StoragePaths.getSecureContentsStorages(this).getLabels().get(index);

    try {
      StatFs stat = new StatFs(path);

      counts.pending = stat.getBlockSize();
      counts.completed = stat.getAvailableBlocks();
      counts.failed = stat.getBlockCount();
    }
    catch (Exception e) {
      // If StatFs cannot read the path the figures become one-byte blocks with zero free and zero
      // total.
      counts.pending = 1;
      counts.completed = 0;
      counts.failed = 0;
    }
  }

  private void refreshStorageInfo() {
    ProgressCounts counts = new ProgressCounts();

    measureStorage(counts);

    // Used blocks are total minus free, e.g. 1000 total and 250 free give 750 used.
    int available = counts.completed;
    int total = counts.failed;
    int used = total - available;

    ISecureDownloadService service = getDownloadService();
    int secondaryUsed = used;

    if (service != null) {
      // Queued downloads are added only when the service binder is found; otherwise the secondary
      // value stays equal to the used value.
      for (int i = 0; i < items3.size(); i++) {
        SecureDownloadItem item = (SecureDownloadItem) items3.get(i).getProgressItem();
        Long fileSize = item.getSize();

        // With 4096-byte blocks a 10000-byte file adds (10000 + 4095) / 4096 = 3 blocks; a null
        // size adds nothing.
        if (null != fileSize) {
          // ダウンロード予定サイズをブロック数に切り上げて加算
          secondaryUsed += (fileSize + (counts.pending - 1)) / counts.pending;
        }
      }
    }

    setProgressMax(total);
    setProgress2(used);
    setSecondaryProgress2(secondaryUsed);

    // Set when used plus queued blocks reach the total; with the fallback figures (total 0, used
    // 0) and nothing queued, 0 >= 0 sets it.
    secondaryMode = (secondaryUsed >= total);

    showProgressViews();
  }

  @Override
  protected int getErrorMessageRes() {
    return R.string.secure_download_error_message;
  }

  @Override
  protected int getFailureMessageRes() {
    return R.string.secure_download_failure_message;
  }

  @Override
  protected int getBackgroundRes() {
    // When a view with this id is in the layout, the background is applied to it here as well, and
    // the same drawable id is returned either way.
    View v = findViewById(R.id.R);

    if (v != null) {
      v.setBackgroundResource(R.drawable.bg_secure_download_progress);
    }

    return R.drawable.bg_secure_download_progress;
  }

  @Override
  protected void onBeforeFinish() {
    // Asks the service to end its download error notification before the screen finishes; skipped
    // when unbound, and a remote failure is only logged.
    ISecureDownloadService binder = getDownloadService();

    if (null == binder) {
      return;
    }

    try {
      binder.endDownloadErrorNotification();
    }
    catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onWithServiceConnected() {
    super.onWithServiceConnected();
    // Once the service connects the list and storage bar are rebuilt, since queries made while
    // unbound return their fallback values.
    refreshList();
  }

  @Override
  public void refreshList() {
    super.refreshList();
    // The storage bar is recomputed after each list refresh so queued downloads are counted again.
    refreshStorageInfo();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setPolling(true);
    // The explicit intent names the secure downloader package and service class, and the bind is
    // registered under that same class name, which is the key getDownloadService looks up.
    Intent serviceIntent = new Intent();
    serviceIntent.setClassName(getFilterName(), getTitleText());
    registerWithBindService(getTitleText(), serviceIntent, false);
    View v = findViewById(R.id.S);
    if (v != null) {
      v.setVisibility(View.INVISIBLE);
    }

    showProgressViews();
    // Draws the storage bar once at start; queued downloads are counted only if the binder is
    // already found at this point.
    refreshStorageInfo();
  }
}
