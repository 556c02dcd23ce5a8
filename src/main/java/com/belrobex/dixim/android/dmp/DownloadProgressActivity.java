/*
 * Shows the download queue kept by the bound DownloadService, together with a storage bar. The
 * list size and items come from the service and fall back to 0 or null while it is not bound. When
 * the service connects, the list is refreshed and the bar is worked out from the file system of
 * the selected download storage: used blocks as primary progress, and used blocks plus the blocks
 * of queued items as secondary progress.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.view.View;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.dmp.customize.StoragePaths;
import com.belrobex.dixim.android.util.ProgressItem;
import com.belrobex.dixim.android.util.ProgressListService;

public class DownloadProgressActivity extends ProgressListActivity
{
    /**
     * Returns null until the binding registered in onCreate is connected.
     */
    private DownloadService getDownloadService()
    {
        IBinder binder = findWithBindService(DownloadService.class.getName());
        return binder == null ? null : ((DownloadService.DownloadBinder)binder).getService();
    }
    
    /**
     * The label at the chosen index is used as the file-system path for StatFs. The counts fields
     * carry storage figures: pending holds the block size, completed the available blocks and
     * failed the total block count.
     */
    private void fillStorageStats(ProgressCounts stats)
    {
        int savedIndex = DownloadDirPreferences.getNonSecureDownloadDirIndex(this);
        int mountedIndex;
        StorageSelector storages = StoragePaths.getDownloadStorages(this);
        // The saved index is tested against the download storages. If it is not mounted, the first
        // mounted download storage is used. If none is mounted (-1), the saved index is kept.
        if (!storages.isIndexMounted(savedIndex))
            mountedIndex = StoragePaths.getDownloadStorages(this).findMountedIndex();
        else
            mountedIndex = savedIndex;
        
        int selectedIndex = mountedIndex != -1 ? mountedIndex : savedIndex;
        storages = StoragePaths.getDownloadStorages(this);
        String filePath = (String)storages.getLabels().get(selectedIndex);
        StatFs fs = new StatFs(filePath);
        stats.pending = fs.getBlockSize();
        stats.completed = fs.getAvailableBlocks();
        stats.failed = fs.getBlockCount();
    }
    
    /**
     * With 1000 total and 300 free blocks, primary is 700. A queued 10000-byte item on 4096-byte
     * blocks adds (10000 + 4095) / 4096 = 3 blocks, making secondary 703. secondaryMode turns on
     * once secondary reaches or passes the total, meaning the queue would fill the storage.
     */
    private void refreshStorageProgress()
    {
        ProgressCounts stats = new ProgressCounts();
        fillStorageStats(stats);
        int maxBlocks = stats.failed;
        int availableBlocks = stats.completed;
        int primaryBlocks = maxBlocks - availableBlocks;
        int secondaryBlocks = primaryBlocks;
        
        DownloadService service = getDownloadService();
        // Without the service only used blocks are shown; secondary then equals primary.
        if (service != null)
        {
            for (int i = 0; i < items3.size(); i++)
            {
                Long objSize = items3.get(i).getProgressItem().getSize();
                if (objSize != null)
                {
                    long sizeBytes = objSize;
                    // round up to whole storage blocks
                    int contentBlocks = (int)((sizeBytes + stats.pending - 1) / stats.pending);
                    
                    secondaryBlocks += contentBlocks;
                }
            }
        }
        
        this.setProgressMax(maxBlocks);
        this.setProgress2(primaryBlocks);
        this.setSecondaryProgress2(secondaryBlocks);
        this.secondaryMode = secondaryBlocks >= maxBlocks;
        this.showProgressViews();
    }

    /**
     * Also sets the same drawable on list container R when present, as well as returning it.
     */
    @Override
    protected int getBackgroundRes()
    {
        View listContainer = findViewById(AppResources.id.R);
        if (listContainer != null)
            listContainer.setBackgroundResource(AppResources.drawable.D0);
        return AppResources.drawable.D0;
    }
    
    /**
     * Ends the service's error notification; skipped if the service is not bound.
     */
    @Override
    protected void onBeforeFinish()
    {
        ProgressListService service = getDownloadService();
        if (service == null)
            return;
        
        service.endErrorNotification();
    }
    
    @Override
    protected String getTitleText()
    {
        return "com.belrobex.dixim.android.dmp.DownloadService";
    }

    @Override
    protected int getConfirmAllMessageRes()
    {
        return AppResources.string.C0;
    }

    @Override
    protected int getConfirmItemMessageRes()
    {
        return AppResources.string.B0;
    }

    @Override
    protected int getErrorMessageRes()
    {
        return AppResources.string.l2;
    }

    @Override
    protected int getFailureMessageRes()
    {
        return AppResources.string.o2;
    }

    @Override
    protected ProgressItem getProgressItem(int position)
    {
        ProgressListService service = getDownloadService();
        if (service == null)
            return null;
        return service.getProgressItem(position);
    }

    @Override
    protected int getItemCount()
    {
        ProgressListService service = getDownloadService();
        if (service == null)
            return 0;
        return service.getProgressItemListSize();
    }

    @Override
    protected String getFilterName()
    {
        return DmpConstants.FILTER_NAME;
    }

    @Override
    protected String getUpdateAction()
    {
        return DmpConstants.UPDATE_ACTION;
    }

    
    @Override
    protected String getScreenTitle()
    {
        return getResources().getString(AppResources.string.v2);
    }
    
    /**
     * Returns false while unbound; otherwise returns the result of the service removing the item.
     */
    @Override
    protected boolean startProgress(ProgressItem item)
    {
        ProgressListService service = getDownloadService();
        if (service == null)
            return false;
        return service.removeProgressItem(item);
    }
    
    /**
     * Binds DownloadService, hides view S and shows the progress views before any storage numbers
     * are set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = new Intent(this, DownloadService.class);
        
        registerWithBindService(DownloadService.class.getName(), intent, false);
        
        View bandView = findViewById(AppResources.id.S);
        if (bandView != null)
            bandView.setVisibility(View.INVISIBLE);
        
        showProgressViews();
    }

    /**
     * The list and storage bar are refreshed only after the service connects, because both read
     * its items.
     */
    @Override
    protected void onWithServiceConnected()
    {
        super.onWithServiceConnected();
        
        refreshList();
        refreshStorageProgress();
    }
}
