/*
 * Lists saved bookmarks, marks those whose media server is currently discovered as active, and
 * opens an active one's container in a browsing activity. Bookmarks are loaded once the service is
 * connected, both on first connection and on each resume. For each active bookmark, browseDevice
 * sends an asynchronous metadata request; its BrowseResponseHandler attaches the result to the
 * item and posts a redraw. BookmarkReceiver, registered in onCreate and unregistered in onDestroy,
 * switches the active flag as devices appear and disappear. accept lets only active items be
 * opened. The context menu offers a shortcut dialog on API 25 and below.
 */
package com.belrobex.dixim.android.dmp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.BrowseResponseEvent;
import com.belrobex.dixim.android.util.BrowseResponseListener;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.ErrorType;
import com.belrobex.dixim.android.util.ListItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BookmarkListActivity extends ListActivity implements
    AdapterView.OnItemClickListener, ListItemFilter {
  /**
   * Registered in onCreate once for each of the two device actions and unregistered once in
   * onDestroy.
   */
  private BookmarkReceiver bookmarkReceiver = new BookmarkReceiver();
  /**
   * Holds DidlListItem entries only; each entry's index here is sent with its browse request and
   * ends up in the resulting DidlObjectInfo.
   */
  private final ArrayList<ListItem> bookmarkItems = new ArrayList<ListItem>();
  /**
   * Item under the last context-menu press, set in onCreateContextMenu and read in
   * onContextItemSelected.
   */
  private DidlListItem selectedItem = null;

  /**
   * Asks for the object's metadata with the "*" filter. The value from getUpnpClass serves as the
   * device identifier, getObjectId as the object, and the extra headers come from DmpHelper2 for
   * that device. The reply goes to a BrowseResponseHandler bound to this item and position.
   */
  private void browseDevice(DidlListItem didlListItem, int position) {
    DmpHelper.browseMetadata(new BrowseRequestInfo(
        didlListItem.getUpnpClass(), didlListItem.getObjectId(), "*"),
        new BrowseResponseHandler(didlListItem, position),
        DmpHelper2.getPlayListHeaders(didlListItem.getUpnpClass()));
  }

  /**
   * Empties both the items held by the base class and bookmarkItems and redraws, so a reload never
   * shows leftover rows.
   */
  private void reloadBookmarks() {
    clearItems();

    this.bookmarkItems.clear();

    refreshData();
  }

  /**
   * Treats any exception from the service, or an unknown device, as offline; otherwise returns the
   * device's discovered flag.
   */
  private boolean isDeviceOnline(String udn) {
    DeviceInfo info;
    try {
      info = getDmpService().getUpnpDeviceInfo(udn);
    } catch (Exception e) {
      return false;
    }

    if (info == null) {
      return false;
    }

    return info.isDiscovered();
  }

  /**
   * Works in two passes: it first builds an item for every stored bookmark, then checks each
   * item's server. Example: with three bookmarks where only the second one's server is discovered,
   * index 1 is marked active and browsed with position 1, while 0 and 2 stay inactive.
   */
  private void loadBookmarks() {
    ArrayList<BookmarkEntry> localArrayList = new ArrayList<BookmarkEntry>();
    DmpProviderHelper.loadSavedContainers(getContentResolver(),
        localArrayList);
    this.bookmarkItems.clear();

    Iterator localIterator = localArrayList.iterator();
    while (true) {
      if (!localIterator.hasNext()) {
        // Mark bookmarks whose server is online and fetch their metadata
        int j = 0;
        for (;;) {
          if (j >= this.bookmarkItems.size()) {
            break;
          }

          DidlListItem localDidlListItem = (DidlListItem) this.bookmarkItems
              .get(j);

          // The getUpnpClass value is the identifier looked up in the service and later matched
          // against the broadcast's udn extra.
          if (isDeviceOnline(localDidlListItem.getUpnpClass())) {
            localDidlListItem.setActive(true);
            browseDevice(localDidlListItem, j);
          }
          ++j;
        }

        refreshData();

        return;
      }
      BookmarkEntry localBookmarkEntry = (BookmarkEntry) localIterator
          .next();

      DidlListItem localDidlListItem1 = new DidlListItem(
          localBookmarkEntry, 0);
      this.bookmarkItems.add(localDidlListItem1);
    }
  }

  /**
   * Below API 35 no insets listener is installed.
   */
  private void applySystemBarsInsets() {
    if (Build.VERSION.SDK_INT < 35)
      return;

    final View root = findViewById(android.R.id.content);
    if (root == null) {
      return;
    }

    // Keep the content clear of the system bars
    root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @NonNull
      @Override
      public WindowInsets onApplyWindowInsets(@NonNull View v,
          @NonNull WindowInsets insets) {
        Insets sb = insets
            .getInsets(WindowInsets.Type.systemBars());

        // Replaces the content root's padding with the system-bar insets and returns the insets
        // unconsumed, so child views still receive them.
        v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
        return insets;
      }
    });
  }

  @Override
  protected void onItemActivated(AdapterView<?> parent, View view,
      int position, long id) {
    // Only an accepted (active) item whose device is a DMS opens anything. A recording-capable one
    // goes to DigaTunerListActivity and others go to DmpModeDidlObjectListActivity; both get the
    // device UDN, container id and title extras.
    DidlListItem localDidlListItem = (DidlListItem) parent
        .getItemAtPosition(position);
    if (localDidlListItem == null) {
      return;
    }

    if (!accept(localDidlListItem)) {
      return;
    }

    Intent localIntent;
    if (!DmpHelper.isDms(localDidlListItem.getUpnpClass())) {
      return;
    }

    if (DigaTunerListActivity.isRecordSupported(
        localDidlListItem.getUpnpClass(),
        localDidlListItem.getObjectId(), null)) {
      localIntent = new Intent(this, DigaTunerListActivity.class);
    } else {
      localIntent = new Intent(this, DmpModeDidlObjectListActivity.class);
    }
    localIntent
        .putExtra(DidlObjectListActivity.EXTRA_DEVICE_UDN,
            localDidlListItem.getUpnpClass());
    localIntent.putExtra(
        DidlObjectListActivity.EXTRA_BOOKMARK_CONTAINER_ID,
        localDidlListItem.getObjectId());
    localIntent.putExtra("title", localDidlListItem.getTitle());

    startActivity(localIntent);
  }

  protected List<? extends ListItem> loadItems() {
    return this.bookmarkItems;
  }

  protected int getBackgroundRes() {
    return AppResources.drawable.e;
  }

  protected Menu customizeMenu(Menu menu) {
    super.customizeMenu(menu);

    MenuItem localMenuItem = menu.findItem(AppResources.id.D2);
    localMenuItem.setEnabled(false);

    return menu;
  }

  protected String getScreenTitle() {
    return (String) getText(AppResources.string.h0);
  }

  protected void initContentView() {
    setContentView(AppResources.layout.H);

    findViewById(AppResources.id.c).setBackgroundResource(
        getBackgroundRes());

    ((LinearLayout) findViewById(AppResources.id.u))
        .setVisibility(View.GONE);

    ((Button) findViewById(AppResources.id.b))
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        });

    ((Button) findViewById(AppResources.id.v))
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The delete screen opens only when at least one bookmark is loaded.
            if (bookmarkItems.size() == 0) {
              return;
            }
            Intent localIntent = new Intent(BookmarkListActivity.this,
                BookmarkDeleteListActivity.class);
            startActivity(localIntent);
          }
        });
  }

  protected boolean isGridDefault() {
    return false;
  }

  @Override
  public void onContentChanged() {
    super.onContentChanged();
    // onContentChanged runs after every setContentView, so the insets listener is installed again
    // whenever the content view is rebuilt.
    applySystemBarsInsets();
  }

  public boolean onContextItemSelected(MenuItem item) {
    // The entry's item id is the string resource id used when it was added in onCreateContextMenu.
    // The fragment receives getUpnpClass as objectId and getObjectId as parentId. The call always
    // falls through to the superclass.
    if ((item.getItemId()==AppResources.string.f0) && (this.selectedItem != null)) {
      ShortcutDialogFragment fragment = new ShortcutDialogFragment();
      fragment.objectId = this.selectedItem.getUpnpClass();
      fragment.parentId = this.selectedItem.getObjectId();
      fragment.title = this.selectedItem.getTitle();
      fragment.show(getSupportFragmentManager());
    }

    return super.onContextItemSelected(item);
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    BroadcastIntentUtil.registerReceiverNotExported(this, this.bookmarkReceiver,
        new IntentFilter(DmpService.ACTION_DEVICE_ADDED));
    BroadcastIntentUtil.registerReceiverNotExported(this, this.bookmarkReceiver,
        new IntentFilter(DmpService.ACTION_DEVICE_REMOVED));
    registerForContextMenu(findViewById(AppResources.id.j2));
    registerForContextMenu(findViewById(AppResources.id.O1));
  }

  public void onCreateContextMenu(ContextMenu menu, View view,
      ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);

    AdapterView.AdapterContextMenuInfo localAdapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

    // The position indexes getItems(), the base class's list, rather than bookmarkItems.
    this.selectedItem = ((DidlListItem) getItems().get(
        localAdapterContextMenuInfo.position));

    if (null == selectedItem) return ;

    menu.setHeaderTitle(selectedItem.getTitle());
    // The shortcut entry is added only on API 25 and below; on newer versions selectedItem is
    // still recorded, but the entry is not offered.
    if (Build.VERSION.SDK_INT <= 25) {
      menu.add(0, AppResources.string.f0, 0, getString(AppResources.string.f0));
    }
  }

  public void onDestroy() {
    // Unregistering first stops broadcasts from touching bookmarkItems while it is being cleared.
    unregisterReceiver(this.bookmarkReceiver);
    this.bookmarkItems.clear();
    super.onDestroy();
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    if (menuHandler.onOptionsItemSelected(this, item)) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected void onPause() {
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem localMenuItem = menu.findItem(AppResources.id.D2);
    if (localMenuItem != null) {
      localMenuItem.setEnabled(false);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Every resume with a connected service clears the list, then rebuilds it from storage and
   * browses the online servers again.
   */
  protected void onResumeWithServiceConnected() {
    super.onResumeWithServiceConnected();

    reloadBookmarks();

    loadBookmarks();
  }

  /**
   * First load happens only once the service is connected, because isDeviceOnline queries it.
   */
  protected void onWithServiceConnected() {
    loadBookmarks();
  }

  protected void onEmpty() {
    TextView localTextView = (TextView) findViewById(AppResources.id.T2);
    localTextView.setVisibility(View.VISIBLE);
    localTextView.setText(AppResources.string.R3);
  }

  @Override
  public boolean accept(ListItem paramListItem) {
    DidlListItem localDidlListItem = (DidlListItem) paramListItem;

    return localDidlListItem.isActive();
  }

  protected boolean isPlayable(ListItem paramListItem) {
    return false;
  }

  private class BookmarkReceiver extends BroadcastReceiver {
    private BookmarkReceiver() {
    }

    /**
     * Every bookmark whose identifier equals the udn extra is activated and browsed with its own
     * index, so several bookmarks on one server each send a request. The view is redrawn even if
     * none matched.
     */
    private void handleDeviceAdded(Intent intent) {
      for (int i = 0; i < BookmarkListActivity.this.bookmarkItems.size(); i++) {
        DidlListItem localDidlListItem = (DidlListItem) BookmarkListActivity.
            this.bookmarkItems.get(i);
        if (!localDidlListItem.getUpnpClass().equals(
            intent.getStringExtra("udn"))) {
          continue;
        }
        localDidlListItem.setActive(true);
        BookmarkListActivity.this.browseDevice(localDidlListItem, i);
      }

      BookmarkListActivity.this.refreshData();
    }

    /**
     * Only clears the active flag of matching bookmarks; metadata already attached to them stays.
     */
    private void handleDeviceRemoved(Intent intent) {
      Iterator localIterator = BookmarkListActivity.this.bookmarkItems
          .iterator();
      while (true) {
        if (!localIterator.hasNext()) {
          BookmarkListActivity.this.refreshData();
          return;
        }
        DidlListItem localDidlListItem = (DidlListItem) localIterator
            .next();
        if (!localDidlListItem.getUpnpClass().equals(
            intent.getStringExtra("udn"))) {
          continue;
        }
        localDidlListItem.setActive(false);
      }
    }

    /**
     * Handles the added action first and returns; intents with any other action fall through both
     * checks and are ignored.
     */
    public void onReceive(Context paramContext, Intent paramIntent) {
      if (paramIntent.getAction()
          .equals(DmpService.ACTION_DEVICE_ADDED)) {
        handleDeviceAdded(paramIntent);
        return;
      }
      if (paramIntent.getAction().equals(
          DmpService.ACTION_DEVICE_REMOVED)) {
        handleDeviceRemoved(paramIntent);
      }
    }
  }

  /**
   * Carries the item and list index captured when the request was sent, so the reply updates that
   * exact item object.
   */
  private class BrowseResponseHandler implements BrowseResponseListener {
    private DidlListItem item;
    private int index;

    public BrowseResponseHandler(DidlListItem didlListItem, int i) {
      this.item = didlListItem;
      this.index = i;
    }

    public void onBrowseResponse(BrowseResponseEvent event) {
      // On any error the item is left unchanged and no redraw is posted.
      if (event.getErrorType() != ErrorType.NONE) {
        return;
      }

      Map<String, String> localMap = DmpHelper.getContentSummary(event.getXml(), 0);

      String str1 = event.getRequestedInfo().getUdn();

      boolean bool1 = DmpHelper.hasVendorCapability(str1);

      boolean bool2 = DmpHelper.hasModelPrefixC01AS(str1);

      DidlObjectInfo localDidlObjectInfo = new DidlObjectInfo(
          str1, event.getXml(), 0, this.index,
          localMap, bool1, bool2);

      // The item is updated while holding the bookmarkItems monitor.
      synchronized (BookmarkListActivity.this.bookmarkItems) {
        item.setDidlInfo(localDidlObjectInfo);
      }

      // The redraw is posted to the activity's handler, so the view update runs on that handler's
      // thread rather than in this callback.
      BookmarkListActivity.this.getHandler().post(new Runnable() {
        @Override
        public void run() {
          BookmarkListActivity.this.refreshData();
        }
      });
    }
  }
}
