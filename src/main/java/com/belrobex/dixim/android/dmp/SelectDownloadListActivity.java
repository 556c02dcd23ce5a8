/*
 * Shows browse results as checkable rows, lets the user pick items and then downloads the picked
 * ones one at a time before closing. onItemsLoaded wraps each loaded BrowseItem in a DownloadItem
 * kept in allItems and copies them into visibleItems, the list the base class displays. The
 * confirm button snapshots the selected entries into selectedItems and starts downloadNext at
 * index zero. downloadNext walks that snapshot through the shared currentIndex, sending
 * secure-capable items through a resource choice and the ResourceDownloader and queueing the rest
 * on the bound download service. Both services are only registered in onCreate, and secureMode is
 * set once they connect, so filtering depends on that order.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.belrobex.dixim.android.dmp.resselector.BaseResSelector;
import com.belrobex.dixim.android.dmp.resselector.ResSelectorFactory;
import com.belrobex.dixim.android.securedownloader.ISecureDownloadService;
import com.belrobex.dixim.android.securedownloader.SecureDownloadService;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.ListItem;
import com.belrobex.dixim.android.util.ResInfo;

import java.util.ArrayList;
import java.util.List;

public class SelectDownloadListActivity extends DidlObjectListActivity 
                                        implements AdapterView.OnItemClickListener, ListItemFilter {

    /**
     * Intent extra key looked up in onCreate.
     */
    private static final String DOWNLOAD_UDN_KEY = "download_udn";

    /**
     * Download Item
     */
    public class DownloadItem extends ListItem {
        /**
         * Wrapped browse result; every display getter below forwards to it, while the selection
         * flag is kept through setSelected and isSelected.
         */
        private BrowseItem item;

        DownloadItem(BrowseItem item, boolean selected) {
            this.item = item;
            setSelected(selected);
        }
        
        public BrowseItem getMediaItem() {
            return item;
        }

        public List<ResInfo> getResources() {
            return item.getResInfos();
        }

        @Override
        public boolean containDescription() {
            return item.containDescription();
        }

        public DidlObjectInfo createDidlObjectInfo() {
            return item.createDidlObjectInfo();
        }

        @Override
        public int getDefaultIconResourceId() {
            return item.getDefaultIconResourceId();
        }

        @Override
        public String getFirstInfo() {
            return item.getFirstInfo();
        }

        @Override
        public String getFourthInfo() {
            return item.getFourthInfo();
        }

        @Override
        public Bitmap getIcon() {
            return item.getIcon();
        }

        @Override
        public IconType getIconType() {
            // The icon type is fixed for every row, whatever the wrapped item is.
            return IconType.THUMBNAIL;
        }

        @Override
        public String getIconUrl() {
            return item.getIconUrl();
        }
        
        @Override
        public String getSecondInfo() {
            return item.getSecondInfo();
        }

        @Override
        public int getSubIconId() {
            // Containers are tested first, so a container gets its own sub-icon even if flagged
            // selected; leaf items show one icon when selected and another when not.
            if (isContainer()) {
                return AppResources.drawable.J1;
            }
            if (isSelected()) {
                return AppResources.drawable.V0;
            }
            return AppResources.drawable.U0;
        }

        @Override
        public String getThirdInfo(Context context) {
            return item.getThirdInfo(context);
        }

        @Override
        public String getTitle() {
            return item.getTitle();
        }

        public boolean isContainer() {
            return item.isContainer();
        }

        @Override
        public void setIcon(Bitmap bitmap) {
            item.setIcon(bitmap);
        }

    }

    /**
     * Rows the base class shows through loadItems, so positions in onItemActivated index into this
     * list; it is rebuilt as a copy of allItems in onResume and onItemsLoaded.
     */
    private final ArrayList<DownloadItem> visibleItems = new ArrayList<DownloadItem>();
    /**
     * Master list whose selection flags drive confirm, select-all and the counts; entries are only
     * appended here, so selections survive onResume.
     */
    private final ArrayList<DownloadItem> allItems = new ArrayList<SelectDownloadListActivity.DownloadItem>();
    
    /**
     * Only the first menu key press triggers invalidateOptionsMenu; later presses pass straight
     * through.
     */
    private boolean menuKeyPending = true;

    private Button confirmButton;
    private Button selectAllButton;
    private Button deselectAllButton;

    /**
     * Stays false until onResumeWithServiceConnected runs, and is passed to isSelectableResource
     * in both accept and downloadNext.
     */
    private boolean secureMode = false;
    private BaseResSelector resSelection = null;
    private ResourceDownloader downloadPolicy = new ResourceDownloader();

    /**
     * Snapshot of the selected items taken when confirm is pressed; later selection changes do not
     * affect a run already started.
     */
    private ArrayList<DownloadItem> selectedItems = new ArrayList<DownloadItem>();
    /**
     * Cursor into selectedItems shared by downloadNext, downloadWithResChoice and the activation
     * callback; it marks the next item to process.
     */
    int currentIndex;
    
    boolean downloadStarted = false;
    
    /**
     * Returns null until the service binding has connected, and downloadNext then skips the
     * plain-download branch for every item.
     */
    private IDownloadService getDownloadService() {
        IBinder downloadService = findWithBindService(IDownloadService.class.getName());
        if (downloadService == null) {
            return null;
        }
        IDownloadService service = IDownloadService.Stub.asInterface(downloadService);
        return service;
    }

    private boolean downloadItem(BrowseItem item) {
        return downloadWithResChoice(item);
    }

    /**
     * Only leaf items that accept allows change state; containers and rejected items keep their
     * current flag.
     */
    private void setAllSelected(boolean value) {
        for (DownloadItem item : allItems) {
            if (!item.isContainer() && accept(item)) {
                item.setSelected(value);
            }
        }
    }

    /**
     * Picks a resource, starts its download, then advances the cursor and re-enters downloadNext
     * to carry on with the rest, always returning true.
     */
    private boolean downloadWithResChoice(BrowseItem item) {
        ResSelectorFactory factory = new ResSelectorFactory();
        resSelection = factory.createSelector(0, item.getResInfos());
        List<ResInfo> resources = resSelection.getResources();
        
        int select = 0;
        // With one resource the index stays 0; with three and the setting stored as "false",
        // select becomes 2, while a missing setting defaults to "true" and keeps index 0.
        if (resources.size() >= 2)
        {
            String toLow = DmpProviderHelper.getSettingValue(getContentResolver(), "preference_set_high_priority_to_low_definition");
            if (toLow == null)
            {
                toLow = String.valueOf(true);
            }
            // high priority disabled: take the last (lowest definition) resource
            if (toLow.equals(String.valueOf(false)))
                select = resources.size()-1;
        }

        downloadPolicy.downloadResource(this, item, resources.get(select));
        
        // Advancing before the nested call is what keeps downloadNext from starting the same entry
        // again.
        currentIndex++;
        
        downloadNext();
        return true;
    }

    @Override
    protected void openItem(BrowseItem item) {
    }

    @Override
    protected void onItemActivated(AdapterView<?> parent, View view, int position, long id) {
        DownloadItem item = visibleItems.get(position);
        // Rows that accept rejects, such as containers, cannot be toggled.
        if (item == null || !accept(item)) {
            return;
        }
        item.setSelected(!item.isSelected());
        // isSearchMode is true when any item in allItems is selected, so confirm is enabled only
        // while something is ticked.
        confirmButton.setEnabled(isSearchMode());
        refreshData();
    }

    @Override
    protected List<? extends ListItem> loadItems() {
        return visibleItems;
    }

    @Override
    protected int getBackgroundRes() {
        return AppResources.drawable.i;
    }  
    
    /**
     * Processes selectedItems from currentIndex and finishes the activity only when the loop
     * reaches the end without handing control elsewhere.
     */
    public void downloadNext() {
        IDownloadService service = getDownloadService();
        ISecureDownloadService sservice = downloadPolicy.getSecureDownloadService(this);
        boolean onSuspend = false;
        while (currentIndex < selectedItems.size()) {
            DownloadItem dItem = selectedItems.get(currentIndex);
            // The secure branch is tested first, so an item that is both securely selectable and
            // plainly downloadable always goes the secure way.
            if (sservice != null && downloadPolicy.isSelectableResource(this, dItem.item, secureMode)) {
                try {
                    if (!sservice.isActivated()) {
                        // currentIndex is not advanced here, so a RESULT_OK callback resumes at
                        // this same item; any other result leaves the activity open with the run
                        // stopped.
                        startActivation(sservice.getPrivateDataHomePath(), null, 
                                       new WithDiximServiceActivity.ActivityResultCallback(){
                                           @Override
                                           public void onResult(Context context, int resultCode) {
                                               if (resultCode == RESULT_OK) {
                                                   downloadNext();
                                               }
                                           }
                                       });
                        onSuspend = true;
                        break;
                    }
                } catch (RemoteException exp) {
                    // A failed activation check is only logged and execution falls through to the
                    // download attempt for this item.
                    exp.printStackTrace();
                }

                // downloadItem always returns true after its nested downloadNext has handled the
                // remaining items, so this loop stops and must not call finish itself.
                if (downloadItem(dItem.item)) {
                    onSuspend = true;
                    break;
                }
            }
            else if (service != null && downloadPolicy.isDownloadable(this, dItem.item)) {
                ResSelectorFactory factory = new ResSelectorFactory();
                // Plain downloads use a type 1 selector and queue its first resource.
                BaseResSelector resSelector = factory.createSelector(1, dItem.item.getResInfos());
                ResInfo res = resSelector.getResource(0);
                try {
                    service.addItem(downloadPolicy.toDidlObjectInfo(dItem.item, res));
                } catch (RemoteException exp) {
                    // A failed addItem is logged and the loop moves on to the next item.
                    exp.printStackTrace();
                }
            }
            // Reached for queued items and for items neither branch accepts, which are skipped.
            currentIndex++;
        }

        if (!onSuspend) {
            finish();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((Button)findViewById(AppResources.id.b)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        ((Button)findViewById(AppResources.id.v)).setVisibility(View.GONE);
        
        confirmButton = ((Button)findViewById(AppResources.id.F));
        confirmButton.setText(AppResources.string.u2);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stops before any download when the selection limit check fails.
                if (!checkSelectionLimit(getString(AppResources.string.p2))) {
                    return;
                }

                // Built from allItems rather than visibleItems, so downloads follow allItems order
                // and include every selected entry.
                selectedItems.clear();
                for (DownloadItem item : allItems) {
                    if (item.isSelected())
                        selectedItems.add(item);
                }

                
                if (allItems.size() == 0) {
                    return;
                }
                // Resetting the cursor starts each confirm as a fresh run over the new snapshot.
                currentIndex = 0;
                downloadStarted = false;
                downloadNext();
            }
        });

        selectAllButton = (Button)findViewById(AppResources.id.E);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setAllSelected(true);
                if (isSearchMode()) {
                    confirmButton.setEnabled(true);
                }
                refreshData();
            }
            
        });
        
        deselectAllButton = (Button)findViewById(AppResources.id.j);
        deselectAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setAllSelected(false);
                confirmButton.setEnabled(false);
                refreshData();
            }
            
        });
        
        Bundle param = getIntent().getExtras();
        param.getString(DOWNLOAD_UDN_KEY);
        {
            // Only registers the bindings; the binders are fetched later with findWithBindService
            // and can still be null when a download starts.
            Intent intent = new Intent(IDownloadService.class.getName()).setClass(this,
                                         DownloadService.class);
            registerWithBindService(IDownloadService.class.getName(), intent, false);
            intent = new Intent(ISecureDownloadService.class.getName()).setClass(this, 
                                         SecureDownloadService.class);
            registerWithBindService(ISecureDownloadService.class.getName(), intent, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        visibleItems.clear();
        for (DownloadItem item : allItems) {
            visibleItems.add(item);
        }
        confirmButton.setEnabled(isSearchMode());
        refreshData();
    }

    @Override
    protected void onResumeWithServiceConnected() {
        super.onResumeWithServiceConnected();
        
        // Refreshed each time services connect on resume, which changes what accept and
        // downloadNext treat as securely downloadable.
        secureMode = isRemoteConnected();
    }

    @Override
    protected void onEmpty() {
        TextView emptyText = (TextView)findViewById(AppResources.id.T2);
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(AppResources.string.l0);
    }

    @Override
    protected void onItemsLoaded(List<ListItem> result) {
        for (ListItem item : result) {
            // Each loaded entry is cast to BrowseItem and appended; items from earlier loads stay
            // in allItems.
            allItems.add(new DownloadItem((BrowseItem)item, false));
        }
        visibleItems.clear();
        for (DownloadItem item : allItems) {
            visibleItems.add(item);
        }
        refreshData();
    }
    
    @Override
    protected boolean isGridDefault() {
        return false;
    }
    
    @Override
    protected boolean isSortSupported() {
        return false;
    }

    /**
     * Rejects containers; a leaf is accepted if it is securely selectable under the current
     * secureMode or downloadable through the plain service.
     */
    public boolean accept(ListItem item) {
        DownloadItem dItem = (DownloadItem)item;
        if (dItem.isContainer()) {
            return false;
        }
        
        if (downloadPolicy.isSelectableResource(this, dItem.item, secureMode))
            return true;
        return downloadPolicy.isDownloadable(this, dItem.item);
    }

    @Override
    protected boolean isPlayable(ListItem item) {
        return false;
    }
 
    @Override
    protected int getSelectionCount() {
        int count = 0;
        for (DownloadItem item : allItems) {
            if (item.isSelected())
                count++;
        }
        return count;
    }

    @Override
    protected boolean isSearchMode() {
        for (DownloadItem item : allItems) {
            if (item.isSelected()) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (menuKeyPending && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            invalidateOptionsMenu();
            menuKeyPending = false;
        }
        return super.dispatchKeyEvent(event);
    } 
    
    @Override
    protected int getLayoutRes() {
        return AppResources.layout.C;
    }
    
    @Override
    protected void initContentView() {
        setContentView(AppResources.layout.H);
        findViewById(AppResources.id.c).setBackgroundResource(getBackgroundRes());
    }

    @Override
    protected String getScreenTitle() {
        return (String)getText(AppResources.string.t2);
    }

}
