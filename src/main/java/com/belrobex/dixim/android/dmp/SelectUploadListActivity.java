/*
 * Lets the user tick listed items and queue them for upload to a media server through a bound
 * upload service. Loaded BrowseItems are wrapped as UploadItems in allItems and copied into
 * visibleItems for display, with selection flags living on the wrappers. When the launching intent
 * names a target server, the upload button queues the selected uploadable items at once and
 * finishes. Otherwise it opens UploadDmsListActivity with the first selected item, and
 * onActivityResult queues the items to the server it returns. Each queued entry pairs the item's
 * DIDL info with the first resource of a type 2 selector, wrapped in a DidlItemInfo.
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
import com.belrobex.dixim.android.dmp.resselector.FileResSelector;
import com.belrobex.dixim.android.dmp.resselector.ResSelectorFactory;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.ListItem;
import com.belrobex.dixim.android.util.ResInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Select upload list.
 */
public class SelectUploadListActivity extends DidlObjectListActivity 
                                      implements AdapterView.OnItemClickListener, ListItemFilter {

    /**
     * Extra key for the target server UDN; its presence decides whether a server picker is shown.
     */
    private static final String UPLOAD_UDN_KEY = "upload_udn";

    private static final String DIDL_ITEM_KEY = "didlitem";  

    /**
     * Request code that onActivityResult matches for the server picker result; other codes go to
     * the base class.
     */
    private static final int REQUEST_CODE_UPLOAD_DMS = 1104;

    /**
     * Upload Item
     */
    public class UploadItem extends ListItem {
        /**
         * Wrapped browse result; the display getters forward to it while the selection flag stays
         * on this wrapper.
         */
        private BrowseItem item;

        UploadItem(BrowseItem item, boolean selected) {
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
            // Containers are tested before selection, so they keep their own sub-icon whatever
            // their flag.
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
     * Rows given to the base class by loadItems; onItemActivated positions index into it, and it
     * is rebuilt from allItems on resume and after loading.
     */
    private final ArrayList<UploadItem> visibleItems = new ArrayList<UploadItem>();
    /**
     * Master list holding selection state; loads only append to it.
     */
    private final ArrayList<UploadItem> allItems = new ArrayList<UploadItem>();
    
    /**
     * Null unless the launching intent carried a target UDN; the upload button sends the user to
     * the server picker while it is null.
     */
    private String dmsUdn = null;
    /**
     * Read from the launching intent and passed unchanged to the server picker.
     */
    private String localDms = null;

    private Button uploadButton;
    private Button selectAllButton;
    private Button deselectAllButton;
 
    private boolean menuKeyPending = true;

    /**
     * Returns null until the upload service binding has connected.
     */
    private IUploadService getUploadService() {
        IBinder uploadService = findWithBindService(IUploadService.class.getName());
        if (uploadService == null) {
            return null;
        }
        return IUploadService.Stub.asInterface(uploadService);
    }
    
    /**
     * An item qualifies only if it is non-null, not a container and has a file resource; this is
     * checked at queue time, so ticked items failing it are skipped without notice.
     */
    private boolean isUploadable(UploadItem item) {
        if (item == null) {
            return false;
        }
        if (item.isContainer()) {
            return false;
        }
        /* check for file resource */
        if (FileResSelector.hasFileResource(item.getResources()) == false) {
            return false;
        }
        return true;
    }

    /**
     * Unlike the row toggle, no accept call is made here; only containers are excluded, which has
     * the same effect since accept rejects only containers.
     */
    private void setAllSelected(boolean value) {
        for (UploadItem item : allItems) {
            if (!item.isContainer()) {
                item.setSelected(value);
            }
        }
    }

    /**
     * Queues every selected uploadable item for dmsUdn and always returns true; the single try
     * around the loop means one RemoteException stops the remaining items.
     */
    private boolean uploadSelected() {
        DidlItemInfo item = null;
        
        try {
            for (UploadItem uItem : allItems) {
                if (uItem.isSelected() && isUploadable(uItem)) {
                    ResSelectorFactory factory = new ResSelectorFactory();
                    // Fetched per item; the click handler checks the service is bound before
                    // calling this method.
                    IUploadService service = getUploadService();
                    BaseResSelector selector= 
                                factory.createSelector(2, uItem.getResources());
                    // A type 2 selector is used and its first resource supplies the URL, MIME
                    // type, extra info and size sent to the service.
                    ResInfo local = selector.getResource(0);
                    
                    item = new DidlItemInfo(dmsUdn, 
                                            uItem.createDidlObjectInfo(),
                                            local.getResourceUrl(),
                                            local.getResourceMimetype(),
                                            local.getAdditionalInfo(),
                                            local.getSize());
                    service.addItem(item);
                }
            }
        }
        catch (RemoteException exp) {
            exp.printStackTrace();
        }
        
        return true;
    }
    
    @Override
    protected void openItem(BrowseItem item) {
    }

    @Override
    protected void onItemActivated(AdapterView<?> parent, View view, int position, long id) {
        UploadItem item = visibleItems.get(position);
        // Containers fail accept, so they cannot be toggled.
        if (item == null || !accept(item)) {
            return;
        }
        item.setSelected(!item.isSelected());
        // Enabled only while at least one item in allItems is selected.
        uploadButton.setEnabled(isSearchMode());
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
    
    @Override
    protected int getLayoutRes() {
        return AppResources.layout.C;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first menu key press triggers invalidateOptionsMenu.
        if (menuKeyPending && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            invalidateOptionsMenu();
            menuKeyPending = false;
        }
        return super.dispatchKeyEvent(event);
    } 
    
    @Override
    protected String getScreenTitle() {
        return (String)getText(AppResources.string.F8);
    }

    @Override
    protected boolean isSortSupported() {
        return false;
    }

    @Override
    protected boolean isGridDefault() {
        return false;
    }

    @Override
    protected void initContentView() {
        setContentView(AppResources.layout.H);
        findViewById(AppResources.id.c).setBackgroundResource(getBackgroundRes());
    }
    
    @Override
    protected int getSelectionCount() {
        int count = 0;
        for (UploadItem item : allItems) {
            if (item.isSelected())
                count++;
        }
        return count;
    }
    
    @Override
    protected boolean isSearchMode() {
        for (UploadItem item : allItems) {
            if (item.isSelected()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding is registered before the views are set up, but the binder may not be
        // available until later.
        Intent intent = new Intent(IUploadService.class.getName()).setClass(this,
                        UploadService.class);
        registerWithBindService(IUploadService.class.getName(), intent, false);

        ((Button)findViewById(AppResources.id.b)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ((Button)findViewById(AppResources.id.v)).setVisibility(View.GONE);
        
        uploadButton = ((Button)findViewById(AppResources.id.F));
        uploadButton.setText(AppResources.string.G8);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is uploaded if the selection limit check fails.
                if (!checkSelectionLimit(getString(AppResources.string.D8))) {
                    return;
                }
                UploadItem selectedItem = null;
                
                for (UploadItem item : allItems) {
                    /* first selected item */
                    if (item.isSelected()) {
                        // Only this first selected item, in allItems order, goes to the picker;
                        // the whole selection is queued after the picker returns.
                        selectedItem = item;
                        break;
                    }
                }
                
                if (selectedItem == null) {
                    return;
                }
                
                if (dmsUdn == null) {
                    // With no target known, the server is chosen in UploadDmsListActivity and the
                    // queueing happens in onActivityResult.
                    startActivityForResult(new Intent(Intent.ACTION_VIEW)
                                           .setClass(SelectUploadListActivity.this, 
                                                     UploadDmsListActivity.class)
                                           .putExtra(DIDL_ITEM_KEY, selectedItem.getMediaItem())
                                           .putExtra("LOCALDMS", localDms),
                                           REQUEST_CODE_UPLOAD_DMS);
                } else {
                    // If the service is not yet bound the click does nothing and the selection
                    // stays, so the user can press again.
                    if (getUploadService() == null) {
                        return;
                    }
                    uploadSelected();
                    finish();
                }
            }
        });

        selectAllButton = (Button)findViewById(AppResources.id.E);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setAllSelected(true);
                if (isSearchMode()) {
                    uploadButton.setEnabled(true);
                }
                refreshData();
            }
            
        });
        
        deselectAllButton = (Button)findViewById(AppResources.id.j);
        deselectAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setAllSelected(false);
                uploadButton.setEnabled(false);
                refreshData();
            }
            
        });

        Bundle param = getIntent().getExtras();
        // dmsUdn stays null when the key is absent, which selects the picker flow.
        dmsUdn = param.getString(UPLOAD_UDN_KEY);
        localDms = getIntent().getStringExtra("LOCALDMS");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        visibleItems.clear();
        for (UploadItem item : allItems) {
            visibleItems.add(item);
        }
        uploadButton.setEnabled(isSearchMode());
        refreshData();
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
            allItems.add(new UploadItem((BrowseItem)item, false));
        }
        visibleItems.clear();
        for (UploadItem item : allItems) {
            visibleItems.add(item);
        }
        refreshData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_UPLOAD_DMS) {
            // Cancelling the picker keeps this screen open with the selection intact.
            if (resultCode == RESULT_CANCELED) {
                return;
            }
            // Missing data, extras or a target UDN close the screen without queueing anything.
            if (data == null) {
                finish();
                return;
            }
            Bundle extras = data.getExtras();
            if (extras == null) {
                finish();
                return;
            }
            // The picker returns the chosen server UDN under this key, and it replaces dmsUdn for
            // this batch only.
            String target = extras.getString("uploadDms");
            if (target == null) {
                finish();
                return;
            }
            
            ResSelectorFactory factory = new ResSelectorFactory();
            try {
                // The single try around the loop means a RemoteException from addItem abandons the
                // remaining items.
                for (UploadItem uItem : allItems) {
                    if (!uItem.isContainer()) {
                        if (uItem.isSelected()) {
                            if (isUploadable(uItem)) {
                                BaseResSelector selector= 
                                       factory.createSelector(2, uItem.getResources());
                                ResInfo local = selector.getResource(0);

                                IUploadService service = getUploadService();
                                DidlItemInfo item = new DidlItemInfo(target, 
                                                uItem.createDidlObjectInfo(),
                                                  local.getResourceUrl(),
                                                  local.getResourceMimetype(),
                                                  local.getAdditionalInfo(),
                                                  local.getSize());
                                service.addItem(item);
                           }
                        }
                    }
                }
            }
            catch (RemoteException exp) {
                exp.printStackTrace();
            }
            // Finishes after queueing whether or not every item was added.
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Accepts any non-container; whether it has a file resource is checked later by isUploadable.
     */
    public boolean accept(ListItem item) {
        UploadItem uItem = (UploadItem)item;
        if (uItem.isContainer()) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean isPlayable(ListItem item) {
        return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
    
}
