/*
 * Hosts the playback history screen as a TabHost with video, music and photo tabs, whose own tab
 * content is only blank views, and a ViewPager whose adapter builds one history fragment per
 * position and records it in pages. A tab click moves the pager, and a pager swipe moves the tab
 * back in step and then loads that page's items through pages. In onCreate, setContentView must
 * run before the tabs are added, because onContentChanged is where tabHost is found and set up. A
 * clear-history menu entry empties the media cache and resets each page still held in pages.
 * enqueueDownload hands an item's chosen resource to the download service that onCreate registered
 * for binding.
 */
package com.belrobex.dixim.android.dmp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.DidlObjectInfoFactory;
import com.belrobex.dixim.android.util.ResInfo;
import com.belrobex.dixim.android.dmp.resselector.ResSelectorFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaybackHistoryTabHostActivity extends ActionBarHostActivity {
  /**
   * Tab tags, which onTabChanged maps to pager positions 0, 1 and 2; onSaveInstanceState stores
   * the current tag under currentTab.
   */
  private static final String TAB_VIDEO = "video";
  private static final String TAB_MUSIC = "music";
  private static final String TAB_PHOTO = "photo";

  private TabHost tabHost;

  private ViewPager viewPager;

  /**
   * Fragments the adapter has created, keyed by pager position. getItem fills it and destroyItem
   * removes entries, so a lookup returns null for a page that is not alive at the moment.
   */
  @SuppressLint("UseSparseArrays")
  private Map<Integer, AbstractPlaybackHistoryFragment> pages =
      new HashMap<Integer, AbstractPlaybackHistoryFragment>();

  /**
   * Gives each tab a blank view with zero minimum width and height, because the tab only acts as
   * an indicator and the ViewPager shows the actual list.
   */
  private static class EmptyTabContentFactory implements TabHost.TabContentFactory {
    private final Context context;

    public EmptyTabContentFactory(Context context) {
      this.context = context;
    }

    @Override
    public View createTabContent(String tag) {
      View v = new View(this.context);
      v.setMinimumWidth(0);
      v.setMinimumHeight(0);
      return v;
    }
  }

  /**
   * Supplies the three pages and also listens to the TabHost, so one object links tab selection to
   * the pager position.
   */
  private class TabPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter
      implements TabHost.OnTabChangeListener {
    private static final int TAB_COUNT = 3;

    ViewPager pager;

    public TabPagerAdapter(ViewPager pager, FragmentManager fm) {
      super(fm);
      this.pager = pager;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Removes the page from pages before the superclass destroys it, so getCurrentPage,
      // resetPage and clearHistory do not reach a fragment that is being torn down.
      PlaybackHistoryTabHostActivity.this.pages.remove(position);
      super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
      return TAB_COUNT;
    }

    @Override
    public void onTabChanged(String tabId) {
      // A tag that matches none of the three falls back to position 0, the video page.
      int pos = 0;
      if (TAB_VIDEO.equals(tabId)) {
        pos = 0;
      } else if (TAB_MUSIC.equals(tabId)) {
        pos = 1;
      } else if (TAB_PHOTO.equals(tabId)) {
        pos = 2;
      }
      this.pager.setCurrentItem(pos);
    }

    @Override
    public Fragment getItem(int position) {
      // getCount keeps positions within 0 to 2. Each call creates a new fragment for that position
      // and replaces any earlier entry in pages.
      AbstractPlaybackHistoryFragment frag = null;
      switch (position) {
        case 0 :
          frag = new VideoPlaybackHistoryFragment();
          break;
        case 1 :
          frag = new MusicHistoryListFragment();
          break;
        case 2 :
          frag = new PhotoPlaybackHistoryPage();
          break;
      }
      PlaybackHistoryTabHostActivity.this.pages.put(position, frag);
      return frag;
    }

  }

  /**
   * Reloads only the page at the pager's current position, and does nothing when that position has
   * no live fragment.
   */
  private void refreshCurrentPage() {
    AbstractPlaybackHistoryFragment frag = this.getCurrentPage();
    if (frag != null) {
      frag.loadItems();
    }
  }

  /**
   * Empties the page's list first and then reloads it from the provider. A position without a live
   * fragment is skipped.
   */
  private void resetPage(int position) {
    AbstractPlaybackHistoryFragment frag = this.pages.get(position);
    if (frag != null) {
      frag.clearItems();
      frag.reloadItems();
    }
  }

  private void confirmClearHistory() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(AppResources.string.y0).setCancelable(true).setPositiveButton(
        AppResources.string.f4,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            PlaybackHistoryTabHostActivity.this.clearHistory();
          }
        }).setNegativeButton(AppResources.string.P3, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    builder.show();
  }

  /**
   * Clears the cache through the content resolver before resetting pages, so that each live page
   * reloads from the emptied store rather than from the old data.
   */
  private void clearHistory() {
    DmpProviderHelper.clearMediaCache(getContentResolver());
    for (Integer index : this.pages.keySet()) {
      this.resetPage(index);
    }
  }

  /**
   * Returns null when the adapter has not created, or has already destroyed, the fragment at the
   * current position; each caller checks for null.
   */
  private AbstractPlaybackHistoryFragment getCurrentPage() {
    return this.pages.get(this.viewPager.getCurrentItem());
  }

  /**
   * Looks up the binder that onCreate registered under the IDownloadService class name, and
   * returns null while that service is not bound.
   */
  private IDownloadService getDownloadService() {
    IBinder service = this.findWithBindService(IDownloadService.class.getName());
    return service == null ? null : IDownloadService.Stub.asInterface(service);
  }

  private int countItems(List<DmpListItem> items) {
    return items != null ? items.size() : 0;
  }

  /**
   * Runs only on API level VANILLA_ICE_CREAM and above. There it pads the root content view by the
   * system bar insets so the layout stays clear of the bars; older versions keep the default
   * layout.
   */
  private void applySystemBarsInsets() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      return;
    }
    View content = this.findViewById(android.R.id.content);
    if (content == null) {
      return;
    }
    content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override
      @androidx.annotation.NonNull
      public WindowInsets onApplyWindowInsets(@androidx.annotation.NonNull View view,
          @androidx.annotation.NonNull WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        // Returns the insets unconsumed, so child views still receive them.
        return insets;
      }
    });
  }

  /**
   * Builds a selector with ResSelectorFactory using argument 1 over the item's resource list,
   * takes resource 0, and combines it with the item's DIDL object info into a download entry for
   * the service. Returns false when the service is not bound or the remote call throws
   * RemoteException, and true otherwise.
   */
  public boolean enqueueDownload(DmpListItem item) {
    IDownloadService service = this.getDownloadService();
    if (service == null) {
      return false;
    }
    ResInfo resource =
        new ResSelectorFactory().createSelector(1, item.getResInfoList()).getResource(0);
    try {
      service.addItem(DidlObjectInfoFactory.create(item.getDidlObjectInfo(),
          resource.getResourceUrl(), resource.getResourceMimetype(), resource.getAdditionalInfo(),
          resource.getSize(), resource.getCleartextSize(),
          resource.getIsSupportedTransferModeStreaming().booleanValue(),
          resource.getIsSupportedTransferModeInteractive().booleanValue(),
          resource.getIsSupportedTransferModeBackground().booleanValue()));
    } catch (RemoteException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  @Override
  protected Menu customizeMenu(Menu menu) {
    super.customizeMenu(menu);
    // After the base class has built the menu, the H2 item is disabled on this screen.
    MenuItem item = menu.findItem(AppResources.id.H2);
    item.setEnabled(false);
    return menu;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // When the current page says it will intercept the touch, the event is consumed here and is
    // not passed on to the views.
    BrowseFragment frag = this.getCurrentPage();
    if (frag != null && frag.shouldInterceptTouch(ev)) {
      return true;
    }
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public void onContentChanged() {
    // setContentView calls this method, so tabHost is found and TabHost.setup is run before
    // onCreate adds tabs. setup is required before addTab when the host is not inside a
    // TabActivity.
    super.onContentChanged();
    this.applySystemBarsInsets();
    this.tabHost = (TabHost) this.findViewById(android.R.id.tabhost);
    this.tabHost.setup();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order matters here. First the download binding is registered, then the layout is inflated,
    // which fills tabHost, then the tabs are added, and the pager and its listeners are attached
    // last.
    super.onCreate(savedInstanceState);
    this.keyNavigationEnabled = false;
    Intent intent = new Intent(IDownloadService.class.getName()).setClass(this,
        DownloadService.class);
    this.registerWithBindService(IDownloadService.class.getName(), intent, false);
    this.setContentView(AppResources.layout.Y);
    Resources resources = this.getResources();

    // The b view closes this screen.
    View button = this.findViewById(AppResources.id.b);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PlaybackHistoryTabHostActivity.this.finish();
      }
    });

    // Tabs are added in video, music, photo order so that the tab index equals the pager position;
    // onPageSelected relies on this when it calls setCurrentTab(position).
    TabHost.TabSpec videos = this.tabHost.newTabSpec(TAB_VIDEO);
    videos.setIndicator(null, resources.getDrawable(AppResources.drawable.l4));
    videos.setContent(new EmptyTabContentFactory(this));
    this.tabHost.addTab(videos);

    TabHost.TabSpec music = this.tabHost.newTabSpec(TAB_MUSIC);
    music.setIndicator(null, resources.getDrawable(AppResources.drawable.i4));
    music.setContent(new EmptyTabContentFactory(this));
    this.tabHost.addTab(music);

    TabHost.TabSpec photos = this.tabHost.newTabSpec(TAB_PHOTO);
    photos.setIndicator(null, resources.getDrawable(AppResources.drawable.j4));
    photos.setContent(new EmptyTabContentFactory(this));
    this.tabHost.addTab(photos);

    FragmentManager fm = this.getSupportFragmentManager();
    this.viewPager = (ViewPager) this.findViewById(AppResources.id.b3);
    TabPagerAdapter adapter = new TabPagerAdapter(this.viewPager, fm);
    this.viewPager.setAdapter(adapter);
    // Swiping the pager brings the tab strip in line with the page and then loads the newly shown
    // page's items.
    this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

      @Override
      public void onPageScrollStateChanged(int state) {}

      @Override
      public void onPageSelected(int position) {
        ViewGroup tabWidget = PlaybackHistoryTabHostActivity.this.tabHost.getTabWidget();
        // Keep the tab widget from taking focus while the tab is switched.
        int descendantFocusability = tabWidget.getDescendantFocusability();
        tabWidget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        PlaybackHistoryTabHostActivity.this.tabHost.setCurrentTab(position);
        tabWidget.setDescendantFocusability(descendantFocusability);
        // After the tab switch, focus moves to the selected tab's indicator, and then the current
        // page's items are loaded.
        PlaybackHistoryTabHostActivity.this.tabHost.getTabWidget().getChildAt(position)
            .requestFocus();
        AbstractPlaybackHistoryFragment frag = PlaybackHistoryTabHostActivity.this.getCurrentPage();
        if (frag != null) {
          frag.loadItems();
        }
      }
    });
    // The adapter handles tab changes itself and moves the pager to the matching position.
    this.tabHost.setOnTabChangedListener(adapter);
    // Selecting position 0 at the end of setup starts the screen on the video page.
    this.viewPager.setCurrentItem(0);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // G2 opens a confirmation dialog, and the history is cleared only when its positive button is
    // pressed.
    if (item.getItemId() == AppResources.id.G2) {
      this.confirmClearHistory();
      return true;
    }
    if (menuHandler.onOptionsItemSelected(this, item)) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(AppResources.id.G2);
    if (item != null) {
      item.setVisible(true);

      // The clear item is enabled only when the photo, music and recorded stores hold at least one
      // item between them, and a null list counts as 0. For example, 0 photos, 2 tracks and 0
      // videos give 2, so the item is enabled.
      int countPhotos =
          this.countItems(DmpProviderHelper.loadPhotoItems(this.getContentResolver()));
      int countMusic =
          this.countItems(DmpProviderHelper.loadAudioItems(this.getContentResolver()));
      int countVideos =
          this.countItems(DmpProviderHelper.loadRecordedItems(this));
      boolean itemsCached = (countPhotos + countMusic + countVideos) != 0;

      if (!itemsCached) {
        item.setEnabled(false);
      } else {
        item.setEnabled(true);
      }
    }
    // H2 is disabled again each time the menu is prepared.
    MenuItem deleteSelected = menu.findItem(AppResources.id.H2);
    if (deleteSelected != null) {
      deleteSelected.setEnabled(false);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Restores the tab saved under currentTab, or the first tab when no tag was stored.
    String tab = savedInstanceState.getString("currentTab");
    if (tab != null) {
      tabHost.setCurrentTabByTag(tab);
    } else {
      tabHost.setCurrentTab(0);
    }
  }

  @Override
  public void onResumeWithServiceConnected() {
    super.onResumeWithServiceConnected();
    // When settings select the local player, the renderer is unset; otherwise the renderer stored
    // as LAST_DMR is set again. In both cases the current page is reloaded afterwards.
    if (SettingsActivity.isLocalPlayer(this)) {
      DmpHelper.unsetDmr();
    } else {
      // With no last renderer stored, no renderer is set.
      if (DmpProviderHelper.getUdnByName(this.getContentResolver(), "LAST_DMR") != null) {
        DmpHelper.setDmr(DmpProviderHelper.getUdnByName(this.getContentResolver(), "LAST_DMR"));
      }
    }
    this.refreshCurrentPage();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    String tab = this.tabHost.getCurrentTabTag();
    if (tab != null) {
      outState.putString("currentTab", tab);
    }
  }
}
