/*
 * Queues a DIDL item's resource for download through a bound secure-download service, and provides
 * the checks and dialogs around that step. downloadResource chooses a mounted storage, builds a
 * DidlObjectInfo from the item and resource, and hands it to the service together with the local
 * DMS UDN and its control URL. isDownloadable and isSelectableResource decide whether an item
 * qualifies. showConfirmDownloadDialog calls downloadResource only on the positive button. The
 * class keeps no fields; all state comes from the host activity passed in.
 */
package com.belrobex.dixim.android.dmp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Window;

import com.belrobex.dixim.android.dmp.customize.StoragePaths;
import com.belrobex.dixim.android.dmp.resselector.HttpGetResSelector;
import com.belrobex.dixim.android.dmp.resselector.SecureDownloadResSelector;
import com.belrobex.dixim.android.securedownloader.ISecureDownloadService;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlObjectInfoFactory;
import com.belrobex.dixim.android.util.MessageDialogFragment;
import com.belrobex.dixim.android.util.ResInfo;
import com.belrobex.dixim.android.util.WithBindServiceActivity;

public class ResourceDownloader {
  public void downloadResource(DidlObjectListActivity hostActivity, BrowseItem item, ResInfo resource) {
    // Starts from the preferred storage index; if that storage is not mounted, findMountedIndex
    // supplies another, with -1 meaning none is mounted.
    int dirIndex = DownloadDirPreferences.getSecureDownloadDirIndex(hostActivity);

    if (!StoragePaths.getSecureContentsStorages(hostActivity).isIndexMounted(dirIndex)) {
      dirIndex = StoragePaths.getSecureContentsStorages(hostActivity).findMountedIndex();
    }

    // With no mounted storage, a message dialog is shown and nothing is queued.
    if (dirIndex == -1) {
      MessageDialogFragment dialogFragment = new MessageDialogFragment();
      dialogFragment.mTitle = hostActivity.getString(AppResources.string.K1);
      dialogFragment.mMessage = hostActivity.getString(AppResources.string.v3);
      dialogFragment.show(hostActivity.getSupportFragmentManager());
      return;
    }

    // The label at the chosen index is what the service receives as the download directory.
    String downloadDir = (String) StoragePaths.getSecureContentsStorages(hostActivity).getLabels().get(dirIndex);
    ISecureDownloadService downloadService = getSecureDownloadService(hostActivity);

    // A RemoteException is printed and swallowed, so the log lines below run whether or not
    // queuing succeeded.
    try {
      downloadService.addItem(toDidlObjectInfo(item, resource), downloadDir,
          hostActivity.getLocalDmsUdn(), DmpHelper.getDeviceConrtolUrl(hostActivity.getLocalDmsUdn()));
    } catch (RemoteException ex) {
      ex.printStackTrace();
    }

    Log.i("DmpMode", "add res addinfo=" + resource.getAdditionalInfo());
    Log.i("DmpMode", "add res url=" + resource.getResourceUrl());
  }

  public DidlObjectInfo toDidlObjectInfo(BrowseItem item, ResInfo resource) {
    return DidlObjectInfoFactory.create(item.createDidlObjectInfo(), resource);
  }

  /**
   * Looks up the bound binder by the interface's class name; returns null if none is found,
   * otherwise the proxy from Stub.asInterface.
   */
  public ISecureDownloadService getSecureDownloadService(WithBindServiceActivity activity) {
    IBinder binder = activity.findWithBindService(ISecureDownloadService.class.getName());
    return binder == null ? null : ISecureDownloadService.Stub.asInterface(binder);
  }

  /**
   * Downloadable means a non-container item on a selected server other than the local DMS, with a
   * resource selection HttpGetResSelector accepts among the item's resources.
   */
  public boolean isDownloadable(DidlObjectListActivity hostActivity, BrowseItem item) {
    if (item == null) {
      return false;
    }
    if (item.isContainer()) {
      return false;
    }
    if (hostActivity.getSelectedDevice() == null) {
      return false;
    }
    if (hostActivity.isLocalDms()) {
      return false;
    }
    if (!HttpGetResSelector.isValidSelection(item.getResInfos())) {
      return false;
    }
    return true;
  }

  public boolean isSelectableResource(DidlObjectListActivity hostActivity, BrowseItem item, boolean allowSamsungDownload) {
    if (item == null) {
      return false;
    }
    if (item.isContainer()) {
      return false;
    }
    if (hostActivity.getSelectedDevice() == null) {
      return false;
    }
    if (hostActivity.isLocalDms()) {
      return false;
    }
    // True only when the flag is false and the resources hold a restricted item; with the flag true this
    // always returns false.
    return !allowSamsungDownload && SecureDownloadResSelector.hasRestrictedItem(item.getResInfos());
  }

  public boolean showNoResourceDialog(DidlObjectListActivity hostActivity) {
    // The dialog has only an OK button that just dismisses; the method always returns true.
    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    builder.setMessage(hostActivity.getResources().getString(AppResources.string.S));
    builder.setPositiveButton(AppResources.string.f4, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    AlertDialog dialog = builder.create();
    // The title feature is requested before show, since window features cannot be requested after
    // the window is displayed.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.show();
    return true;
  }

  /**
   * Confirming runs downloadResource and then onConfirmed. onConfirmed also runs when
   * downloadResource returned early because no storage was mounted. Cancelling does nothing, and
   * the method always returns true.
   */
  public boolean showConfirmDownloadDialog(DidlObjectListActivity hostActivity, BrowseItem item, ResInfo resource, Runnable onConfirmed) {
    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    builder.setMessage(hostActivity.getResources().getString(AppResources.string.E0));
    builder.setPositiveButton(AppResources.string.f4, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        downloadResource(hostActivity, item, resource);

        if (onConfirmed != null) {
          onConfirmed.run();
        }
      }
    });
    builder.setNegativeButton(AppResources.string.n0, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    AlertDialog dialog = builder.create();
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.show();
    return true;
  }
}
