/*
 * Lets the user pick saved bookmarks and delete them from the content provider. On every resume,
 * bookmarks are read through DmpProviderHelper into bookmarkItems, each wrapped as a DidlListItem.
 * Tapping a row toggles that item's selected flag, and two buttons set or clear every flag at
 * once. The delete button is kept enabled only while something is selected. Pressing it opens a
 * confirmation dialog; confirming deletes each selected container and reloads the list. The same
 * bookmarkItems list is returned by loadItems and read by every selection helper, so row positions
 * and list indexes must stay aligned.
 */
package com.belrobex.dixim.android.dmp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belrobex.dixim.android.util.ListItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookmarkDeleteListActivity extends ListActivity implements
    AdapterView.OnItemClickListener, ListItemFilter {
  /**
   * List returned by loadItems; every reader casts its entries to DidlListItem, so loadBookmarks
   * adds only DidlListItem objects.
   */
  private final ArrayList<ListItem> bookmarkItems = new ArrayList<ListItem>();
  /**
   * Looked up in initContentView and looked up again whenever the content view is rebuilt;
   * handlers enable it when at least one item is selected and disable it when the selection
   * becomes empty.
   */
  private Button deleteButton;

  /**
   * The positive button runs the actual deletion; the negative button and a back press both
   * dismiss without touching the data.
   */
  private void showDeleteConfirmDialog(boolean allItemsSelected) {
    new AlertDialog.Builder(this)
        .setMessage(
            allItemsSelected ? AppResources.string.z0
                : AppResources.string.x0)
        .setCancelable(true)
        .setPositiveButton(AppResources.string.f4,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                deleteSelectedBookmarks();
              }
            })
        .setNegativeButton(AppResources.string.P3,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
              }
            })
        .show();
  }

  /**
   * Passes true only when every item is selected, so the message matches the actual selection.
   */
  private void confirmDelete() {
    boolean allSelected = true;
    for (ListItem item : this.bookmarkItems) {
      if (!((DidlListItem) item).isSelected()) {
        allSelected = false;
        break;
      }
    }
    showDeleteConfirmDialog(allSelected);
  }

  /**
   * Walks every item and deletes the container of each selected one through the content resolver.
   * After the last item it disables the delete button, rebuilds bookmarkItems from storage and
   * redraws, so deleted rows disappear and the list again matches the provider.
   */
  private void deleteSelectedBookmarks() {
    Iterator local = this.bookmarkItems.iterator();
    while (true) {

      if (!local.hasNext()) {
        this.deleteButton.setEnabled(false);

        loadBookmarks();
        refreshData();
        break;
      }
      ListItem localListItem = (ListItem) local.next();

      DidlListItem localDidlListItem = (DidlListItem) localListItem;

      if (localDidlListItem.isSelected()) {
        DmpProviderHelper.deleteContainer(getContentResolver(),
            localDidlListItem.getItem());
      }
    }
  }

  /**
   * Stops at the first selected item and returns true; an empty list, or one with no selected
   * item, returns false.
   */
  private boolean hasSelectedItems() {
    if (this.bookmarkItems.size() == 0) {
      return false;
    }

    Iterator local = this.bookmarkItems.iterator();
    while (true) {
      if (!local.hasNext())
        return false;
      ListItem localListItem = (ListItem) local.next();

      if (((DidlListItem) localListItem).isSelected())
        return true;
    }
  }

  /**
   * Clears and refills bookmarkItems instead of replacing it, so the list object returned by
   * loadItems stays the same. Each stored BookmarkEntry becomes a new DidlListItem with the same
   * icon, in the order loadSavedContainers fills the list; earlier item objects and their flags
   * are dropped.
   */
  private void loadBookmarks() {
    ArrayList<BookmarkEntry> localArrayList = new ArrayList<BookmarkEntry>();
    DmpProviderHelper.loadSavedContainers(getContentResolver(),
        localArrayList);
    this.bookmarkItems.clear();
    Iterator<BookmarkEntry> localIterator = localArrayList.iterator();
    while (true) {
      if (!localIterator.hasNext()) {
        return;
      }
      BookmarkEntry localBookmarkEntry = (BookmarkEntry) localIterator
          .next();
      Object localObject = new DidlListItem(localBookmarkEntry,
          AppResources.drawable.U0);
      this.bookmarkItems.add((ListItem) localObject);
    }
  }

  @Override
  protected void onItemActivated(AdapterView<?> parent, View view,
      int position, long id) {
    // The position indexes bookmarkItems directly. This lines up with the rows because accept
    // returns true for every item, so none are filtered out.
    DidlListItem localDidlListItem = (DidlListItem) this.bookmarkItems
        .get(position);
    if (localDidlListItem == null) {
      return;
    }
    // Example: with nothing selected, tapping row 2 selects it and enables delete; tapping row 2
    // again leaves nothing selected and disables delete.
    localDidlListItem.setSelected(!localDidlListItem.isSelected());
    this.deleteButton.setEnabled(hasSelectedItems());
    refreshData();
  }

  protected List<? extends ListItem> loadItems() {
    return this.bookmarkItems;
  }

  protected int getBackgroundRes() {
    return AppResources.drawable.e;
  }

  protected int getLayoutRes() {
    return AppResources.layout.C;
  }

  protected Menu customizeMenu(Menu menu) {
    super.customizeMenu(menu);

    // The D2 menu entry is disabled both when the menu is built here and each time it is prepared
    // in onPrepareOptionsMenu.
    MenuItem localMenuItem = menu.findItem(AppResources.id.D2);
    localMenuItem.setEnabled(false);

    return menu;
  }

  protected String getScreenTitle() {
    return (String) getText(AppResources.string.g0);
  }

  /**
   * Builds the screen and wires all buttons. onConfigurationChanged calls it again, so
   * deleteButton and every listener are replaced by ones bound to the new views.
   */
  protected void initContentView() {

    setContentView(AppResources.layout.H);

    findViewById(AppResources.id.c).setBackgroundResource(
        getBackgroundRes());

    ((Button) findViewById(AppResources.id.v))
        .setVisibility(View.GONE);

    ((Button) findViewById(AppResources.id.b))
        .setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            finish();
          }
        });

    deleteButton = ((Button) findViewById(AppResources.id.F));

    deleteButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        // When nothing is selected, a short toast is shown instead of the confirmation dialog.
        if (hasSelectedItems()) {
          confirmDelete();
        } else {
          Toast.makeText(BookmarkDeleteListActivity.this,
              AppResources.string.V3, Toast.LENGTH_SHORT).show();
        }
      }
    });

    // Starts disabled; onConfigurationChanged re-enables it right after this call if items are
    // still selected.
    this.deleteButton.setEnabled(false);

    ((Button) findViewById(AppResources.id.E))
        .setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // Select-all: marks every item selected, then enables delete and redraws. With an
            // empty list the button is still enabled, but pressing it shows the toast because
            // hasSelectedItems returns false.
            Iterator localIterator = bookmarkItems.iterator();
            while (true) {
              if (!localIterator.hasNext()) {
                deleteButton.setEnabled(true);
                refreshData();

                return;
              }
              ListItem localListItem = (ListItem) localIterator
                  .next();
              ((DidlListItem) localListItem).setSelected(true);
            }
          }
        });

    ((Button) findViewById(AppResources.id.j))
        .setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // Clear-all: unmarks every item, then disables delete and redraws.
            Iterator localIterator = bookmarkItems.iterator();
            while (true) {
              if (!localIterator.hasNext()) {
                deleteButton.setEnabled(false);
                refreshData();

                return;
              }
              ListItem localListItem = (ListItem) localIterator
                  .next();
              ((DidlListItem) localListItem).setSelected(false);
            }
          }
        });
  }

  protected boolean isGridDefault() {
    return false;
  }

  /**
   * Accepting every item keeps the displayed rows one-to-one with bookmarkItems, which
   * onItemActivated relies on.
   */
  public boolean accept(ListItem paramListItem) {
    return true;
  }

  protected boolean isPlayable(ListItem paramListItem) {
    return false;
  }

  /**
   * Rebuilds the whole content view; selections in bookmarkItems survive, and the new delete
   * button is enabled when any of them is selected.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    initContentView();
    this.deleteButton.setEnabled(hasSelectedItems());
    addViews();
    setupAdapters();
    updateTitle();
    refreshData();
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    if (menuHandler.onOptionsItemSelected(this, item)) {
      return true;
    }
    return super.onOptionsItemSelected(item);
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
   * Reloads from storage on every resume, so bookmarks added or removed while this screen was
   * paused show up; the old item objects are replaced.
   */
  public void onResume() {
    super.onResume();

    loadBookmarks();
    refreshData();
  }

  /**
   * Shows the empty-state text view with its message.
   */
  protected void onEmpty() {
    TextView localTextView = (TextView) findViewById(AppResources.id.T2);
    localTextView.setVisibility(View.VISIBLE);
    localTextView.setText(AppResources.string.R3);
  }
}
