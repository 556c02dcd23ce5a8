package com.belrobex.dixim.android.dmp;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.GridLayoutAnimationController;
import android.view.animation.LayoutAnimationController;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;

import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.util.ListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Base class for activities which display a list of {@link ListItem}s in either list or grid
 * format.
 */
public abstract class ListActivity extends ActionBarHostActivity implements AdapterView.OnItemClickListener,
                                                                            AbsListView.OnScrollListener,
                                                                            ListItemFilter,
                                                                            AdapterView.OnItemLongClickListener {
  /** Display mode of the item views. */
  private enum ViewMode {
    LIST, GRID
  }
  /**
   * Used both as the layout-animation delay fraction and as the divisor that halves the per-row
   * time.
   */
  private static final float           HALF                   = 0.5f;
  private static final int             ANIMATION_BASE_LIST    = 300;
  private static final int             ANIMATION_BASE_GRID    = 600;
  /** Argument for {@link IconLoader}. */
  private static final int             ICON_LOADER_ARG_1      = 2;
  /** Argument for {@link IconLoader}. */
  private static final int             ICON_LOADER_ARG_2      = 4;
  /** Argument for {@link IconLoader}. */
  private static final int             ICON_LOADER_ARG_3      = 5;
  private static final int             ONE                    = 1;
  /** Multiplier of the prefetch count while the list view is shown. */
  private static final int             THREE                  = 3;
  /**
   * Static, so the last chosen mode is shared by every instance and subclass of this activity and
   * survives recreation while the process lives.
   */
  private static ViewMode              currentMode            = ViewMode.LIST;
  /** Delay after scrolling becomes idle before visible icons are loaded. */
  private static int                   scrollIdleDelayMs      = 200;
  /** Delay after scrolling starts before visible icons are loaded anyway. */
  private static int                   idleLoadDelayMs        = 5000;
  private MediaController              playerController;
  private ContentGuidanceManager       contextMenu;
  private IconLoader                   iconLoader;
  private ScheduledExecutorService     scheduler;
  private int                          scrollState;
  private ScheduledFuture<?>           idleTask;
  private float                        density;
  private final List<ListItem>         items                  = new ArrayList<>();
  protected MenuActionHandler          itemCache              = new MenuActionHandler();
  private boolean                      motionSeen             = false;
  private boolean                      navKeyHandled          = false;
  private boolean                      enterPressed           = false;

  /**
   * Updates grid column count and spacing for the current window width.
   */
  private void updateGridLayout() {
    // Each column is treated as "density" pixels wide, the same unit getColumnCount divides by, so
    // the columns always fit the width.
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    // Default spacing between columns.
    float horizontalSpacing = getResources().getDimension(R.dimen.G0);
    // Number of columns that fit the screen width.
    int columnCount = getColumnCount();
    // Total width of all columns.
    float columnWidth = density * columnCount;
    // Space between columns.
    int columnSpacing = columnCount > ONE
                        // If the spaces between columns fit within the remaining width,
                        // use the default horizontal spacing.
                        ? columnWidth + (columnCount - ONE) * horizontalSpacing <= screenWidth
                          ? (int) horizontalSpacing
                          // Divide the space between columns being displayed equally.
                          : (int) ((screenWidth - columnWidth) / (columnCount - ONE))
                        : 0;
    // Centres the block of columns. For example, width 1080, density 200 and default spacing 16
    // give 5 columns, 1000 + 4 * 16 = 1064 <= 1080, so spacing is 16 and each margin is 8. With
    // default spacing 30 the total would be 1120, so spacing becomes (1080 - 1000) / 4 = 20 and
    // the margins are 0.
    int sideMargins = (int) ((screenWidth
        - (columnWidth + (columnCount - ONE) * columnSpacing)) / 2);
    GridView grid = (GridView) findViewById(R.id.O1);
    grid.setNumColumns(columnCount);
    grid.setHorizontalSpacing(columnSpacing);
    // Vertical spacing is kept equal to horizontal spacing so the cells form a regular grid.
    grid.setVerticalSpacing(columnSpacing);
    grid.setPadding(sideMargins, grid.getPaddingTop(), sideMargins, grid.getPaddingBottom());
  }

  /**
   * Updates the display of an item in place.
   * @param item the item to update
   */
  private void refreshItem(final ListItem item) {
    // Items can change while the activity is finishing; binding views at that point is skipped.
    if (isFinishing()) {
      return;
    }

    // indexOf returns -1 for an item that is no longer listed, for example after setItems replaced
    // the list, and then nothing is redrawn.
    int itemPosition = getItems().indexOf(item);
    if (itemPosition >= 0) {
      refreshItemAt(itemPosition);
    }
  }

  /**
   * Starts the pop-in animation for the list or grid.
   * @param switcher the view switcher containing the grid and list
   * @param target the grid or list to animate
   */
  private void startLayoutAnimation(final ViewSwitcher switcher, final ViewGroup target) {
    // Only views that declare a layout animation in their layout get the pop-in.
    LayoutAnimationController animation = target.getLayoutAnimation();
    if (animation == null) {
      return;
    }
    int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
    int rowCount;
    int animationTime;

    if (target == findViewById(R.id.j2)) {
      // In the list each row is one child. In the grid every cell is a child, so the count is
      // columns times rows.
      rowCount = getVisibleRowCount();
      animationTime = ANIMATION_BASE_LIST;
    } else {
      rowCount = getColumnCount() * getVisibleRowCount();
      animationTime = ANIMATION_BASE_GRID;
    }

    // animationTime / rowCount is integer division. For example, 300 / 10 rows gives 30, so the
    // half-row duration would be 15 ms.
    float rowTime = animationTime / rowCount;
    float delay = HALF;

    int duration = (int) (rowTime * HALF);
    // If half a row's time is shorter than the platform short animation time, the duration is
    // raised to that time. The delay fraction is then shrunk so the whole cascade still spans
    // about animationTime. For example, 300 / (10 * 200) = 0.15 of each child's duration.
    if (duration < shortAnimTime) {
      duration = shortAnimTime;
      delay = (float) animationTime / (rowCount * shortAnimTime);
    }

    animation.setInterpolator(new AccelerateInterpolator());
    animation.setDelay(delay);

    // Grid layouts use the same delay for columns and rows.
    if (animation instanceof GridLayoutAnimationController) {
      ((GridLayoutAnimationController) animation).setColumnDelay(delay);
      ((GridLayoutAnimationController) animation).setRowDelay(delay);
    }

    animation.getAnimation().setDuration(duration);
    target.startLayoutAnimation();
  }

  /**
   * Checks if the scrolling is idle.
   * @return true if there is no scrolling in process
   */
  private boolean isScrollIdle() {
    return scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
  }

  /**
   * Cancels all pending and currently executing icon loading.
   */
  private void cancelIconLoading() {
    iconLoader.cancelAll();
  }

  /**
   * Cancels the current idle wait task, if one exists.
   */
  private void cancelIdleTask() {
    if (idleTask != null) {
      idleTask.cancel(true);
      idleTask = null;
    }
    scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
  }

  /**
   * Sets the delay, start offset and duration of the current layout animation to 0.
   * @param list the view to reset the layout animation of
   */
  private void resetLayoutAnimation(final AbsListView list) {
    // Requires the view to have a layout animation. Zeroing the delay, offset and duration makes
    // the next layout show all children at once instead of replaying the pop-in.
    list.getLayoutAnimation().setDelay(0);
    list.getLayoutAnimation().getAnimation().setStartOffset(0);
    list.getLayoutAnimation().getAnimation().setDuration(0);
    list.scheduleLayoutAnimation();
  }

  /**
   * Starts loading an icon in the background.
   * @param item the item to load an icon for
   */
  private void loadIconFor(final ListItem item) {
    // Icons load only while scrolling is idle. The idle-load paths set scrollState to IDLE before
    // calling loadVisibleIcons so that they pass this check.
    if (!isScrollIdle()) {
      return;
    }

    if (item == null) {
      return;
    }

    if (!canPlay(item)) {
      return;
    }

    if (SettingsActivity.isGetThumbnails(this)) {
      iconLoader.requestLoad(item);
    }
  }

  /**
   * Retrieves the item being displayed at the specified position. Does not work for items that
   * are not currently visible.
   * @param position the position of the desired item
   * @return the view for the item
   */
  private View getChildViewAt(final int position) {
    // getChildAt is indexed from the first visible position, so off-screen positions return null.
    return getCurrentListView().getChildAt(position - getCurrentListView().getFirstVisiblePosition());
  }

  /**
   * Gets the number of columns in the item grid.
   * @return the number of columns in the item grid
   */
  private int getColumnCount() {
    // Integer result. For example, 1080 / 200 = 5.4 gives 5 columns. It is 0 when density exceeds
    // the screen width.
    return (int) (getResources().getDisplayMetrics().widthPixels / density);
  }

  /**
   * Gets the bounds of a view relative to the container layout.
   * @param view the view to get bounds for
   * @return the bounds of the view relative to the top left of the container layout
   */
  private Rect getRelativeBounds(final View view) {
    Rect result = new Rect();
    Point offset = new Point();
    // Only the offset is wanted from this call, the container's global origin. The rect is
    // overwritten on the next line.
    getContainerLayout().getGlobalVisibleRect(result, offset);
    view.getGlobalVisibleRect(result);
    // Converts the view's global rect into container coordinates.
    result.offset(-offset.x, -offset.y);
    return result;
  }

  /**
   * Pads the content view by the system bar insets on API 35+.
   */
  private void applySystemBarsInsets() {
    // On API 35 and higher, apps are drawn edge to edge, so the content is padded to keep it from
    // under the system bars.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      return;
    }
    View content = findViewById(android.R.id.content);
    if (content == null) {
      return;
    }

    content.setOnApplyWindowInsetsListener(
        new View.OnApplyWindowInsetsListener() {
          @Override
          @NonNull
          public WindowInsets onApplyWindowInsets(@NonNull View view, @NonNull WindowInsets insets) {
            Insets insetsCompat = insets.getInsets(WindowInsets.Type.systemBars());
            view.setPadding(
                insetsCompat.left,
                insetsCompat.top,
                insetsCompat.right,
                insetsCompat.bottom);
            // Insets are returned unconsumed so that child views still receive them.
            return insets;
          }
        });
  }

  /**
   * Gets the number of rows to display on the screen.
   * @return the number of rows to display
   */
  private int getVisibleRowCount() {
    // Adds one row for a partly visible row at the bottom. For example, 1920 / 200 = 9 becomes 10.
    return (int) (getResources().getDisplayMetrics().heightPixels / density) + ONE;
  }

  /**
   * Gets the position of the first visible item whose top edge is on the screen.
   * @param list the list or grid view to find the top item for
   * @param middle true if should return the position in the middle of the top row, false if
   *        should return left-most item
   * @return the position of the item at the top of the screen, or 0 if there is none
   */
  private int getTopVisiblePosition(final AbsListView list, final boolean middle) {
    // The last visible position is never examined. The first child whose top edge is at or below
    // the view's top is chosen, which skips a row scrolled partly off the top.
    for (int item = list.getFirstVisiblePosition(); item < list.getLastVisiblePosition(); item++) {
      View child = list.getChildAt(item - list.getFirstVisiblePosition());
      if (child.getTop() >= 0) {
        int topInset = item;
        if (middle) {
          // In the grid, half the column count moves the position to the middle of the top row,
          // clamped to the last visible position.
          topInset += getColumnCount() / 2;
        }
        if (topInset > list.getLastVisiblePosition()) {
          topInset = list.getLastVisiblePosition();
        }
        return topInset;
      }
    }
    return 0;
  }

  /**
   * Convenience method for getting the view switcher.
   * @return the view switcher on the current page.
   */
  private ViewSwitcher getViewSwitcher() {
    return (ViewSwitcher) findViewById(R.id.S3);
  }

  /**
   * Gets the number of items to load in advance in both directions.
   * @return the number of items to load in advance
   */
  private int getPrefetchCount() {
    // Prefetch is measured in items. For example, 10 rows by 5 columns gives 50 in the grid.
    return isListShown() ? getVisibleRowCount() : getColumnCount() * getVisibleRowCount();
  }

  /**
   * Checks if the list view is currently displayed.
   * @return true if the list view is currently visible
   */
  private boolean isListShown() {
    return getViewSwitcher().getCurrentView() == findViewById(R.id.j2);
  }

  /**
   * Tells the adapters to update their data.
   */
  private void notifyDataChanged() {
    // Both the list and the grid are notified, shown or not, because both adapters are built on
    // the same items view.
    for (int childIndex = 0; childIndex < getViewSwitcher().getChildCount(); childIndex++) {
      ((BaseAdapter) ((AbsListView) getViewSwitcher().getChildAt(childIndex)).getAdapter())
      .notifyDataSetChanged();
    }
  }

  /**
   * Starts loading all visible icons.
   */
  private void loadVisibleIcons() {
    if (isFinishing()) {
      return;
    }

    final AbsListView list = getCurrentListView();
    for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
      loadIconFor((ListItem) list.getItemAtPosition(i));
    }
  }

  /**
   * Applies an entry animation if necessary and switches to the specified view with proper
   * scrolling.
   * @param nextView index of the view in the switcher
   */
  private void switchView(final int nextView) {
    // Any pending idle load would otherwise run against the view being hidden.
    cancelIdleTask();
    final ViewSwitcher switcher = getViewSwitcher();
    final AbsListView newList = (AbsListView) switcher.getChildAt(nextView);
    final AbsListView currentList = getCurrentListView();
    // Captured before switching, because getCurrentListView returns the new view once
    // setDisplayedChild runs.
    final int topPosition = getTopVisiblePosition(currentList, false);

    newList.invalidateViews();
    // The animation is prepared before the view is displayed so the first layout of the new view
    // plays it.
    startLayoutAnimation(switcher, newList);
    switcher.setDisplayedChild(nextView);

    if (newList instanceof ListView) {
      ((ListView) newList).setSelectionFromTop(topPosition, 0);
    } else {
      // Setting the same adapter again rebuilds the grid's children, so the selection applies to a
      // fresh layout.
      newList.setAdapter(newList.getAdapter());
      newList.setSelection(topPosition);
    }
  }

  /**
   * Shows the context menu corresponding to the specified item at the specified view.
   * @param view the view at which to anchor the context menu
   * @param item the item to represent in the context menu
   * @param viaKbd true if Enter was the way to show the Context Menu
   */
  private void showContextMenu(final View view, final ListItem item, final boolean viaKbd) {
    if (isFinishing()) {
      return;
    }

    // When the guidance closes, both adapters are notified so item views reflect any change it
    // made.
    contextMenu.setDismissListener(new ContentGuidanceManager.GuidanceDismissListener() {
      @Override
      public void onGuidanceDismissed() {
        notifyDataChanged();
      }
    });
    // The close button is shown only when the menu was opened with Enter or D-pad centre.
    contextMenu.setShowCloseButton(viaKbd);
    contextMenu.showContentGuidance(getSupportFragmentManager(), item);
  }

  /**
   * Schedules loading of the visible icons after a fixed delay while scrolling.
   */
  private void scheduleIdleLoad() {
    // Fallback while a scroll lasts longer than idleLoadDelayMs. It runs on the scheduler thread
    // and posts to the handler so views are touched from there.
    idleTask = scheduler.schedule(
        new Runnable() {
          @Override
          public void run() {
            getHandler().post(
                new Runnable() {
                  @Override
                  public void run() {
                    // Loads only if scrolling is still in progress. scrollState is forced to IDLE
                    // first so loadIconFor does not return early.
                    if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                      scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                      loadVisibleIcons();
                    }
                  }
                });
          }
        }
    , idleLoadDelayMs, TimeUnit.MILLISECONDS);
  }

  /**
   * Switches to the list or grid view and changes the button at the top.
   * @param mode the mode in which the activity should be put
   */
  private void setViewMode(final ViewMode mode) {
    switchView(mode == ViewMode.LIST ? 0 : 1);
    Button changeView = (Button) findViewById(R.id.S);
    if (mode == ViewMode.LIST) {
      changeView.setBackgroundResource(R.drawable.q4);
    } else {
      changeView.setBackgroundResource(R.drawable.p4);
    }
    // Stored after the switch so restoreView and attachLayoutListener pick the same mode next
    // time.
    currentMode = mode;
  }

  /**
   * Refreshes the list with data from {@link #loadItems()}.
   */
  protected void refreshData() {
    if (isFinishing()) {
      return;
    }
    setItems(loadItems());
    // Playback is stopped on every refresh, even when the item list is unchanged.
    getPlayerController().stop();

    if (getItems().isEmpty()) {
      notifyDataChanged();
      onEmpty();
      return;
    }

    TextView noData = (TextView) findViewById(R.id.T2);
    noData.setVisibility(View.GONE);
    notifyDataChanged();
  }

  /**
   * Updates the displayed title by calling {@link #getScreenTitle()}.
   */
  protected void updateTitle() {
    ((TextView) findViewById(R.id.y)).setText(getScreenTitle());
  }

  /**
   * Updates an item at the specified position to reflect changes in the data.
   * @param position item position in the list
   */
  protected void refreshItemAt(final int position) {
    BaseItemAdapter adapter = (BaseItemAdapter) getCurrentListView().getAdapter();
    View child = getChildViewAt(position);
    // Rebinds only a visible row whose position is still inside the adapter.
    if (child != null && position < adapter.getCount()) {
      adapter.dispatchBind(position, child, getCurrentListView());
    }
  }

  /**
   * Gets the value passed to the selection mode of the grid adapter.
   */
  protected boolean isSortable() {
    return false;
  }

  /**
   * Clears the list data.
   */
  protected void clearItems() {
    if (isFinishing()) {
      return;
    }
    // Adapters are notified only when a current view exists, since getCurrentListView is null
    // before the switcher has children.
    items.clear();
    if (getCurrentListView() != null) {
      notifyDataChanged();
    }
  }

  /**
   * Attaches an empty layout animation listener to the list or grid that is to be shown.
   */
  protected void attachLayoutListener() {
    // Same choice as restoreView: the grid is used only when isGridDefault allows it and the last
    // mode was not LIST.
    int view = (isGridDefault() && currentMode != ViewMode.LIST) ? 1 : 0;

    ((AbsListView) getViewSwitcher().getChildAt(view)).
            setLayoutAnimationListener(new Animation.AnimationListener() {

              @Override
              public void onAnimationStart(Animation animation) {
              }

              @Override
              public void onAnimationRepeat(Animation animation) {
              }

              @Override
              public void onAnimationEnd(Animation animation) {
              }
            });
  }

  /**
   * Creates the list adapter.
   * @param list reference to the list for the adapter
   * @return a new list adapter
   */
  protected BaseItemAdapter createAdapter(AbsListView list) {
    return new ListItemAdapter(this, getLayoutRes(), getItems(), this);
  }

  /**
   * Convenience method for retrieving the correct {@link AbsListView}.
   * @return the correct list or grid for the current mode, depending on what is displayed
   */
  protected AbsListView getCurrentListView() {
    return (AbsListView) getViewSwitcher().getCurrentView();
  }

  /**
   * Sets which view is to be focused initially. If the value is -1 then no view will be focused
   * initially.
   * @return resource ID to be focused initially
   */
  protected int getFocusViewId() {
    return R.id.b;
  }

  /**
   * Gets the context menu.
   * @return the context menu
   */
  protected ContentGuidanceManager getContextMenu() {
    return contextMenu;
  }

  /**
   * Gets the display rect of the anchor view.
   * @return the rect defining the anchor view
   */
  protected Rect getRootBounds() {
    return getRelativeBounds(getAnchorView());
  }

  /**
   * Anchor view for the context menu.
   * @return the standard anchor view
   */
  protected View getAnchorView() {
    return findViewById(R.id.c);
  }

  /**
   * Layout holding all of the content views.
   * @return the layout for content views
   */
  protected FrameLayout getContainerLayout() {
    return (FrameLayout) findViewById(R.id.e);
  }

  /**
   * Gets an unmodifiable list of the items displayed in this activity.
   * @return the list of items
   */
  protected List<ListItem> getItems() {
    // A read-only view backed by "items", so adapters holding it see later setItems and clearItems
    // changes.
    return Collections.unmodifiableList(items);
  }

  /**
   * Gets the layout resource for the list item entries.
   * @return the list item entry layout ID
   */
  protected int getLayoutRes() {
    return R.layout.B;
  }

  /**
   * Gets the bounds of a view relative to the container layout, including the transformation
   * of a running animation on the view.
   * @param view the view to get bounds for
   * @return the bounds of the view relative to the top left of the container layout
   */
  protected Rect getBoundsOnScreen(final View view) {
    Rect relativeBounds = getRelativeBounds(view);
    RectF result = new RectF(0, 0, relativeBounds.width(), relativeBounds.height());
    // A running animation moves or scales the view without changing its layout bounds. Mapping
    // through the animation matrix gives the drawn bounds. For example, a scale of 0.5 with no
    // translation turns a 200x100 view at (40, 60) into 100x50 at (40, 60).
    Animation childAnimation = view.getAnimation();
    if (childAnimation != null) {
      Transformation transformation = new Transformation();
      childAnimation.getTransformation(view.getDrawingTime(), transformation);
      transformation.getMatrix().mapRect(result);
    }
    result.offset((float) relativeBounds.left, (float) relativeBounds.top);
    Rect intResult = new Rect();
    result.round(intResult);
    return intResult;
  }

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
    motionSeen = true;
    return super.dispatchGenericMotionEvent(motionEvent);
  }

  @SuppressLint("RestrictedApi")
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        // The first D-pad press after a generic motion event moves focus to getFocusViewId, at
        // most once until onResume clears navKeyHandled. An ID of -1 means no focus change.
        if (!navKeyHandled && motionSeen) {
          motionSeen = false;
          int viewId = getFocusViewId();
          if (viewId != -1) {
            findViewById(viewId).requestFocus();
          }
        }
        navKeyHandled = true;
        break;
      default:
      }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent motionEvent) {
    return super.dispatchTouchEvent(motionEvent);
  }

  protected MediaController getPlayerController() {
    return playerController;
  }

  /**
   * Sets the content view and related controls.
   */
  protected void initContentView() {
    setContentView(R.layout.d);
    findViewById(R.id.c).setBackgroundResource(getBackgroundRes());
    ((Button) findViewById(R.id.S)).setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        ListActivity.this.toggleViewMode();
      }
    });
  }

  /**
   * Creates and attaches list adapters to the list/grid views.
   */
  protected void setupAdapters() {
    final ListView devices = (ListView) findViewById(R.id.j2);
    final GridView deviceGrid = (GridView) findViewById(R.id.O1);
    BaseItemAdapter list = createAdapter(devices);
    list.setItemListener(bindListener);
    devices.setAdapter(list);
    devices.setOnItemClickListener(this);
    devices.setOnItemLongClickListener(this);
    devices.setOnScrollListener(this);
    BaseItemAdapter grid = new GridItemAdapter(this, R.layout.i0, getItems(), this);
    grid.setItemListener(bindListener);
    grid.setSelectionMode(isSortable());
    deviceGrid.setAdapter(grid);
    deviceGrid.setOnItemClickListener(this);
    deviceGrid.setOnItemLongClickListener(this);
    deviceGrid.setOnScrollListener(this);
    updateGridLayout();
    iconLoader.addListener(new IconLoader.LoadListener() {
      @Override
      public void onIconLoadCancelled(ListItem item) {
      }
      @Override
      public void onIconLoadFinished(final ListItem item) {
        ListActivity.this.getHandler().post(new Runnable() {
          @Override
          public void run() {
            ListActivity.this.refreshItem(item);
          }
        });
      }
    });
  }

  /**
   * Adds views to the view switcher.
   */
  protected void addViews() {
    ViewSwitcher viewSwitcher = getViewSwitcher();
    LayoutInflater inflater = getLayoutInflater();
    View list = inflater.inflate(R.layout.E, viewSwitcher, false);
    viewSwitcher.addView(list);
    View grid = inflater.inflate(R.layout.A, viewSwitcher, false);
    viewSwitcher.addView(grid);
    viewSwitcher.setAnimateFirstView(true);
  }

  protected boolean canPlay(final ListItem listItem) {
    // default method returns true
    return true;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    AbsListView visibleList = getCurrentListView();
    // The grid's column count may change with the new width, so the middle of the top row is
    // reselected to keep the same items on screen.
    if (!isListShown()) {
      visibleList.setSelection(getTopVisiblePosition(visibleList, true));
    }
    // Re-layout after rotation must not replay the pop-in animation.
    resetLayoutAnimation(visibleList);
    updateGridLayout();
  }

  @Override
  public void onContentChanged() {
    super.onContentChanged();
    applySystemBarsInsets();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be set before initContentView and setupAdapters, since column and row counts divide by
    // it.
    density = getResources().getDimension(R.dimen.F0);
    scheduler = Executors.newSingleThreadScheduledExecutor();

    initContentView();

    playerController = DmpHelper2.createDefaultProvider();
    if (getParent() != null) {
      // A hosted activity registers its parent with the controller.
      playerController.setActivity(getParent());
    } else {
      playerController.setActivity(this);
    }
    contextMenu = new ContentGuidanceManager();
    // Created before setupAdapters, which registers a listener on it.
    iconLoader = new IconLoader(ICON_LOADER_ARG_1, ICON_LOADER_ARG_2, ICON_LOADER_ARG_3);
    // The list and grid must exist in the switcher before setupAdapters looks them up.
    addViews();
    setupAdapters();
    updateTitle();
  }

  @Override
  protected void onDestroy() {
    // Icons are released and adapter listeners cleared so no late load or bind reaches the
    // destroyed views.
    iconLoader.cancelAll();
    for (final ListItem item : getItems()) {
      if (item == null) {
        continue;
      }
      item.setIcon(null);
    }

    items.clear();
    notifyDataChanged();
    getPlayerController().stop();
    // shutdownNow also interrupts a pending idle-load task.
    scheduler.shutdownNow();

    for (int childIndex = 0; childIndex < getViewSwitcher().getChildCount(); childIndex++) {
      AbsListView visibleList = (AbsListView) getViewSwitcher().getChildAt(childIndex);
      ((BaseItemAdapter) visibleList.getAdapter()).clearListener();
      visibleList.removeAllViewsInLayout();
    }
    super.onDestroy();
  }

  @Override
  public void onItemClick(final AdapterView<?> adapter, final View view, final int position,
      final long id) {
    // A click resets the Enter flag so a later long press by touch does not count as keyboard.
    enterPressed = false;
    onItemActivated(adapter, view, position, id);
  }

  @Override
  public boolean onItemLongClick(final AdapterView<?> adapter, final View view, final int position,
                                 final long id) {
    // Long press opens the context menu only for non-null items that isPlayable accepts. Otherwise
    // false lets the event continue.
    ListItem item = (ListItem) adapter.getItemAtPosition(position);
    if (item == null) {
      return false;
    }

    if (!isPlayable(item)) {
      return false;
    }

    showContextMenu(view, item, enterPressed);
    enterPressed = false;
    return true;
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
      // The flag stays set until key up, so a long press fired while Enter is held shows the close
      // button.
      enterPressed = true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(final int keyCode, final KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
      enterPressed = false;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onPause() {
    cancelIdleTask();
    cancelIconLoading();
    // Icons are kept only for items collected in this loop. All other items drop their icons on
    // pause.
    final Set<Object> visible = new HashSet<>();
    final AbsListView list = getCurrentListView();
    final int listSize = Math.min(list.getLastVisiblePosition() + 1, getItems().size());
    for (int position = list.getFirstVisiblePosition(); position < listSize; position++) {
      try {
        visible.add(list.getItemAtPosition(position));
      } catch (final IndexOutOfBoundsException e) {
        e.printStackTrace();
      }
    }

    for (final ListItem item : getItems()) {
      if (item == null || visible.contains(item)) {
        continue;
      }

      item.setIcon(null);
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The flags are reset so state from before the pause cannot affect focus, Enter handling or
    // icon loading.
    scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    motionSeen = false;
    navKeyHandled = false;
    enterPressed = false;
    restoreView();
  }

  @Override
  public void onScroll(final AbsListView list, final int visibleStart, final int visibleCount,
      final int total) {
    int prefetch = getPrefetchCount();

    // multiply the prefetch count only while the list view is shown
    if (isListShown()) {
      // The list keeps three times the visible rows. For example, with 10 rows, visibleStart 50
      // and visibleCount 10, icons for items 0 to 19 and from 90 onward are released.
      prefetch *= THREE;
    }

    // nothing to clear when there are no items
    if (getItems().size() <= 0) {
      return;
    }

    // clear out items outside of what is currently visible, plus prefetch
    // region
    try {
      // With no items, the method returns before this, so get() is not called on an empty list.
      for (int i = 0; i < visibleStart - prefetch; i++) {
        ListItem item = getItems().get(i);
        if (item != null) {
          item.setIcon(null);
        }
      }
      for (int i = visibleStart + visibleCount + prefetch; i < getItems().size(); i++) {
        ListItem item = getItems().get(i);
        if (item != null) {
          item.setIcon(null);
        }
      }
    } catch (final IndexOutOfBoundsException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onScrollStateChanged(final AbsListView list, final int scrollState) {
    // Every state change replaces the pending idle-load task. cancelIdleTask also sets IDLE, which
    // the next line overwrites.
    cancelIdleTask();
    this.scrollState = scrollState;
    switch (scrollState) {
      case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
        // Icons load after a short settle delay. The recheck skips the load if scrolling resumed
        // meanwhile.
        getHandler().postDelayed(
            new Runnable() {
              @Override
              public void run() {
                if (isScrollIdle()) {
                  loadVisibleIcons();
                }
              }
            }, scrollIdleDelayMs);
        break;
      case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        // Any in-flight loads are stopped while moving. scheduleIdleLoad still loads visible icons
        // if the scroll does not stop within idleLoadDelayMs.
        cancelIconLoading();
        scheduleIdleLoad();
        break;
      case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
        cancelIconLoading();
        scheduleIdleLoad();
      break;
      default:
    }
  }

  @Override
  protected void onStop() {
    // All icons are released while the activity is not visible. They are reloaded when views are
    // bound again.
    for (final ListItem item : getItems()) {
      if (item == null) {
        continue;
      }

      item.setIcon(null);
    }
    super.onStop();
  }

  /**
   * Called when an item in the list or grid is activated so the user can interact with it.
   * @param parent the adapter view that received the click
   * @param view the view in the adapter view that was clicked
   * @param position the position of the view that was clicked
   * @param id the ID of the row that was clicked
   */
  protected abstract void onItemActivated(AdapterView<?> parent, View view, int position, long id);

  /**
   * Loads the items to display.
   * @return a new list of items to display
   */
  protected abstract List<? extends ListItem> loadItems();

  /**
   * Gets the resource in which the background for this activity is stored.
   * @return the drawable resource containing the background
   */
  protected abstract int getBackgroundRes();

  /**
   * Gets the screen's title.
   * @return the screen's title
   */
  protected abstract String getScreenTitle();

  /**
   * Checks if the grid view may be restored as the displayed view.
   * @return false if the list view should be displayed
   */
  protected abstract boolean isGridDefault();

  /**
   * Called when there are no items to show.
   */
  protected abstract void onEmpty();

  /**
   * Checks if the context menu may be shown for the specified item.
   * @param item the item to check
   * @return true if the context menu may be shown
   */
  protected abstract boolean isPlayable(ListItem item);

  private final BaseItemAdapter.ItemBindListener bindListener =
      new BaseItemAdapter.ItemBindListener() {

        @Override
        public void onItemBind(final BaseItemAdapter itemAdapter, final int position,
            final View convertView, final ViewGroup parent) {

          // Binds in the hidden list or grid do not start icon loads.
          if (parent != getCurrentListView()) {
            return;
          }

          loadIconFor(itemAdapter.getItem(position));

          ListActivity.this.onItemBound(itemAdapter, position, convertView, parent);
        }
      };

  /**
   * Called after the bind listener finishes bind.
   * @param itemAdapter adapter which invokes the callback of the bind listener
   * @param position the item position
   * @param convertView view which is being bound
   * @param parent the parent view group
   */
  protected void onItemBound(final BaseItemAdapter itemAdapter, final int position,
                             final View convertView, final ViewGroup parent) {
    // nothing required by default method
  }

  /**
   * Toggle between grid and list view.
   * This should be called when the user performs the action to toggle between.
   */
  protected void toggleViewMode() {
    // The view mode does not change while there are no items.
    if (getItems() == null || getItems().isEmpty()) {
      return;
    }
    if (isListShown()) {
      setViewMode(ViewMode.GRID);
    } else {
      setViewMode(ViewMode.LIST);
    }
  }

  /**
   * Sets the list of items displayed in this activity, overriding whatever was there before.
   * @param newItems the new list of items to display
   */
  protected void setItems(final List<? extends ListItem> newItems) {
    if (isFinishing()) {
      return;
    }
    int before = items.size();
    items.clear();
    items.addAll(newItems);
    // Adapters are notified here only when the size changes. refreshData notifies in every case.
    if (getCurrentListView() != null && before != items.size()) {
      notifyDataChanged();
    }
  }

  /**
   * Switches to the grid view, if that was the last active view.
   */
  protected void restoreView() {
    // reset() hides both children and re-arms the first-view animation, so the restored view
    // animates in on resume.
    getViewSwitcher().reset();
    // restore the last stored view mode if the grid view is allowed
    if (isGridDefault()) {
      setViewMode(currentMode);
    } else {
      // show the list view in case isGridDefault is false
      switchView(0);
    }
  }
}
