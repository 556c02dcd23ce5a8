/*
 * Shows one shared list of ListItem objects in two switchable views, a ListView and a GridView
 * held by one ViewSwitcher. Both adapters read the same read-only view of the items, so any change
 * to the list reaches both. Icons load only while scrolling is idle: touch or fling cancels
 * pending loads, then a short delayed check or a watchdog on a single-thread scheduler loads the
 * visible rows. Icons far from the viewport, or not visible at pause, and all icons at stop, are
 * released. Every view lookup goes through the root view inflated in onCreateView, and subclasses
 * supply the title, the hooks and click handling.
 */
package com.belrobex.dixim.android.dmp;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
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
 * 一覧・選択型タブ画面の共通基底クラス。 ListItemを表示・選択する画面に共通する処理をまとめたものです。
 */
public abstract class BrowseFragment extends Fragment implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		ListItemFilter, AdapterView.OnItemLongClickListener {

	/**
	 * ListView with layout animation
	 * 
	 */
	private static final int LIST_ANIMATION_BASE = 300;
	/**
	 * GridView with layout animation
	 */
	private static final int GRID_ANIMATION_BASE = 600;

	/**
	 * Ratio of layout delay to duration
	 */
	private static final float LAYOUT_DELAY_RATIO = 0.5f;

	/**
	 * Number of screens of items on each side of the viewport whose icons onScroll keeps when
	 * isGridShown is true; otherwise one screen is kept.
	 */
	private static final int SCROLL_PREFETCH_PAGES = 3;

	private enum ViewMode {
		LIST, GRID
	}

	/**
	 * Static, so one value is shared by every BrowseFragment instance in the process; the mode
	 * last chosen in any of them is what applyViewState restores when isViewModeSaved is true.
	 */
	private static ViewMode viewMode = ViewMode.LIST;

	private View rootView;
	/**
	 * Item edge length in dp, set in onCreateView from the F0 dimension divided by density; the
	 * column, row and grid-spacing calculations all divide or multiply by it.
	 */
	private float itemSizeDp;
	/**
	 * Final and changed only in place, so the read-only views handed to both adapters by getItems
	 * keep reflecting it.
	 */
	private final List<ListItem> items = new ArrayList<ListItem>();
	private IconLoader iconLoader;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the fragment; icon-load and idle-check callbacks use it to get back onto that
	 * thread.
	 */
	private final Handler mainHandler = new Handler();
	private ScheduledExecutorService scheduler;
	private static final int SCROLL_STATE_TOUCH = 1;
	/**
	 * Holds the AbsListView.OnScrollListener state constants; icon loads only start while it
	 * equals SCROLL_STATE_IDLE.
	 */
	private int scrollState;
	private static int SCROLL_SETTLE_DELAY_MS = 200;
	private static int IDLE_TIMEOUT_MS = 5000;
	private boolean paused;
	private ScheduledFuture<?> idleTask;
	private MediaController playbackController; // 再生制御コントローラ
	private ContentGuidanceManager itemMenuHelper;
	private static final int POOL_CORE_SIZE = 2;
	private static final int POOL_MAX_SIZE = 4;
	private static final int POOL_QUEUE_SIZE = 5;

	/**
	 * The container's getGlobalVisibleRect call fills offset with the container's global origin,
	 * the view's call then overwrites the rect, and subtracting the offset makes it
	 * container-relative; e.g. a view with global top 250 in a container at global y 100 gets top
	 * 150.
	 */
	private Rect getRectInContainer(View view) {
		Rect item2container = new Rect();
		Point offset = new Point();
		View container = getFrameContainer();
		container.getGlobalVisibleRect(item2container, offset);
		view.getGlobalVisibleRect(item2container);
		item2container.offset(-offset.x, -offset.y);
		return item2container;
	}

	/**
	 * Truncated count of columns across the screen width: 1080 px at density 3 is 360 dp, which
	 * with itemSizeDp 100 gives 3.
	 */
	private int getColumnCount() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return (int) (displayMetrics.widthPixels / displayMetrics.density / itemSizeDp);
	}

	/**
	 * Walks the visible children from the first visible position up to, but not including, the
	 * last, and returns the first whose top is not cut off above the view; returns 0 when none
	 * qualifies, including when only one position is visible.
	 */
	private int getFirstFullyVisiblePosition(AbsListView listView,
			boolean forConfiguration) {
		int position = listView.getFirstVisiblePosition();
		for (; position < listView.getLastVisiblePosition(); ++position) {
			View child = listView
					.getChildAt(position - listView.getFirstVisiblePosition());
			if (0 <= child.getTop()) {
				// Shift to 2nd row if partially visible
				int margin = forConfiguration ? getColumnCount() / 2 : 0;
				// With forConfiguration true the position moves down by half the column count and
				// is clamped to the last visible position, e.g. 3 columns add 1.
				position += margin;
				if (listView.getLastVisiblePosition() < position) {
					position = listView.getLastVisiblePosition();
				}
				return position;
			}
		}
		return 0;
	}

	/**
	 * Rows that fit the screen height plus one, so a partly shown row is counted: 1920 px at
	 * density 3 is 640 dp, which with itemSizeDp 100 gives 6 + 1 = 7.
	 */
	private int getRowCount() {
		final DisplayMetrics displayMetrics = getResources()
				.getDisplayMetrics();
		return (int) (displayMetrics.heightPixels / displayMetrics.density / itemSizeDp) + 1;
	}

	private ViewSwitcher getViewSwitcher() {
		return (ViewSwitcher) findView(AppResources.id.S3);
	}

	/**
	 * When isGridShown is true (the view found under j2, which setupAdapters casts to ListView, is
	 * displayed) one screen is getRowCount items; otherwise it is columns times rows, e.g. 3 × 7 =
	 * 21.
	 */
	private int getItemsPerScreen() {
		int itemsPerScreen;
		if (isGridShown()) {
			itemsPerScreen = getRowCount();
		} else {
			itemsPerScreen = getColumnCount() * getRowCount();
		}
		return itemsPerScreen;
	}

	private void setupAdapters() {
		// Shared by both adapters; a bind coming from the view that is not currently displayed is
		// ignored, so only the shown view requests icons.
		BaseItemAdapter.ItemBindListener iconBindListener = new BaseItemAdapter.ItemBindListener() {
			@Override
			public void onItemBind(BaseItemAdapter adapter, int position,
					View view, ViewGroup parent) {
				if (parent != BrowseFragment.this.getCurrentListView()) {
	                // 現在のビュー以外のイベントは無視する
	    		    return;
	    		}
				loadIconForItem(adapter.getItem(position));
			}
		};

		// set click listener
		ListView listView = (ListView) findView(AppResources.id.j2);
		GridView gridView = (GridView) findView(AppResources.id.O1);

		// The ListView's adapter comes from createAdapter, which subclasses can override, while
		// the GridView always gets a GridItemAdapter; both receive getItems and this fragment as
		// their filter, and both report clicks, long clicks and scrolling back here.
		BaseItemAdapter adapter = createAdapter(listView);
		adapter.setItemListener(iconBindListener);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(BrowseFragment.this);
		listView.setOnItemLongClickListener(BrowseFragment.this);
		listView.setOnScrollListener(BrowseFragment.this);

		adapter = new GridItemAdapter(getActivity(),
				AppResources.layout.i0, getItems(), BrowseFragment.this);
		adapter.setItemListener(iconBindListener);

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(BrowseFragment.this);
		gridView.setOnItemLongClickListener(BrowseFragment.this);
		gridView.setOnScrollListener(BrowseFragment.this);

		updateGridLayout();

		// Added to the loader created in the same onCreateView pass; each finished load is posted
		// to mainHandler so refreshItem touches views on the handler's thread.
		iconLoader.addListener(new IconLoader.LoadListener() {
			@Override
			public void onIconLoadCancelled(ListItem key) {
			}

			@Override
			public void onIconLoadFinished(final ListItem k) {
				getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						refreshItem(k);
					}
				});
			}
		});
	}

	/**
	 * Requests an icon only when scrolling is idle, the item is not null and thumbnail fetching is
	 * enabled in settings; items skipped while scrolling are picked up later by loadVisibleIcons.
	 */
	private void loadIconForItem(ListItem listItem) {
		if (!isScrollIdle()) {
			return;
		}

		if (listItem == null) {
			return;
		}

		if (SettingsActivity.isGetThumbnails(getActivity()))
			iconLoader.requestLoad(listItem);
	}

	private View getChildViewAt(int index) {
		AbsListView listView = getCurrentListView();
		// Converts an adapter position to a child index of the current view; getChildAt returns
		// null for positions outside the visible range, which refreshItemAt checks for.
		return listView.getChildAt(index - listView.getFirstVisiblePosition());
	}

	private void addViewsToSwitcher(LayoutInflater inflater) {
		ViewSwitcher switcher = getViewSwitcher();

		// Child order matters: the view inflated from layout E becomes index 0 and the one from A
		// index 1, the indexes that switchView, setViewMode and resetLayoutAnimationListener pass.
		switcher.addView(inflater.inflate(AppResources.layout.E, switcher, false));
		switcher.addView(inflater.inflate(AppResources.layout.A, switcher, false));
		switcher.setAnimateFirstView(true);
		switcher.setBackgroundResource(getBackgroundResId());
	}

	private boolean isGridShown() {
		// Returns true when the displayed child is the view found under j2, the one setupAdapters
		// casts to ListView.
		return getViewSwitcher().getCurrentView() == findView(AppResources.id.j2);
	}

	private void notifyAdaptersChanged() {
		// Notifies the adapter of every switcher child, so the hidden view is also up to date when
		// it is switched in.
		for (int index = 0; index < getViewSwitcher().getChildCount(); index++) {
			AbsListView listView = ((AbsListView) getViewSwitcher().getChildAt(
					index));
			BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	private void loadVisibleIcons() {
		if (isActivityGone()) {
			return;
		}

		AbsListView listView = (AbsListView) getCurrentListView();
		// Inclusive range from the first to the last visible position; loadIconForItem drops nulls
		// and applies the idle and settings checks.
		for (int i = listView.getFirstVisiblePosition(); i <= listView
				.getLastVisiblePosition(); ++i) {
			loadIconForItem((ListItem) listView.getItemAtPosition(i));
		}
	}

	private void switchView(int index) {
		// Clears any pending idle check and resets the scroll state to idle, so icon loads are
		// allowed in the new view.
		cancelIdleCheck();
		ViewSwitcher switcher = getViewSwitcher();
		AbsListView listView = (AbsListView) switcher.getChildAt(index);
		// Read from the view shown before the switch and then applied to the target view, so both
		// start at the same item.
		int visiblePosition = getFirstFullyVisiblePosition(
				getCurrentListView(), false);
		listView.invalidateViews();
		runLayoutAnimation(switcher, listView);
		switcher.setDisplayedChild(index);
		if (listView instanceof ListView) {
			((ListView) listView).setSelectionFromTop(visiblePosition, 0);
		} else {
			// アダプタを再設定してから表示位置を復元する
			ListAdapter adapter = listView.getAdapter();
			listView.setAdapter(adapter);
			listView.setSelection(visiblePosition);
		}
	}

	private void showItemMenu(View view, final ListItem listItem) {
		if (isActivityGone()) {
			return;
		}
		// The dismiss listener notifies both adapters so the rows reflect whatever the guidance
		// changed.
		itemMenuHelper
				.setDismissListener(new ContentGuidanceManager.GuidanceDismissListener() {
					@Override
					public void onGuidanceDismissed() {
						notifyAdaptersChanged();
					}
				});
		itemMenuHelper.showContentGuidance(getFragmentManager(), listItem);
	}

	private void scheduleIdleCheck() {
		// Watchdog run once after IDLE_TIMEOUT_MS on the scheduler thread; it posts back to
		// mainHandler and, if the state is still not idle, forces it to idle and loads the visible
		// icons, so icons still appear when no idle state change is reported. cancelIdleCheck
		// cancels it.
		idleTask = scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
							loadVisibleIcons();
						}
					}
				});
			}
		}, IDLE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
	}

	private void runLayoutAnimation(ViewSwitcher switcher, ViewGroup listView) {
		LayoutAnimationController controller = listView.getLayoutAnimation();
		if (controller == null) {
			return;
		}

		// The platform short animation time is the minimum per-child duration.
		int duration = getResources().getInteger(
				android.R.integer.config_shortAnimTime);
		int animationCount;
		int baseDuration;
		if (listView == findView(AppResources.id.j2)) {
			animationCount = getRowCount();
			baseDuration = LIST_ANIMATION_BASE;
		} else {
			animationCount = getColumnCount() * getRowCount();
			baseDuration = GRID_ANIMATION_BASE;
		}

		// baseDuration / animationCount is integer division, so the fraction is dropped before the
		// value becomes a float.
		float requestedDelay = baseDuration / animationCount;
		int requestedDuration = (int) (requestedDelay * LAYOUT_DELAY_RATIO);
		float actualDelay = LAYOUT_DELAY_RATIO;
		// Below the platform minimum, the minimum duration is kept and the delay fraction is
		// scaled so the stagger over all children still totals baseDuration; e.g. a list with 7
		// rows: 300 / 7 = 42, 42 × 0.5 = 21, and with a minimum of 200 the delay becomes 300 / (7
		// × 200) ≈ 0.214 of a duration, about 43 ms per child.
		if (requestedDuration < duration) {
			actualDelay = (float) baseDuration
					/ (float) (animationCount * duration);
		} else {
			duration = requestedDuration;
		}

		controller.setInterpolator(new AccelerateInterpolator());
		controller.setDelay(actualDelay);
		// Grid controllers also stagger by column and row delays, so both get the same fraction.
		if (controller instanceof GridLayoutAnimationController) {
			GridLayoutAnimationController gridController = (GridLayoutAnimationController) controller;
			gridController.setColumnDelay(actualDelay);
			gridController.setRowDelay(actualDelay);
		}
		controller.getAnimation().setDuration(duration);
		listView.startLayoutAnimation();
	}

	private void updateGridLayout() {
		// Centers getColumnCount columns: the images' total width is in pixels (itemSizeDp ×
		// density × columns), the gap is the G0 dimension in pixels unless that overflows the
		// screen, in which case the leftover width is split between the gaps, and what remains
		// becomes equal left and right padding.
		int widthPixels = getResources().getDisplayMetrics().widthPixels;
		float horizontalSpacing = getResources().getDimension(
				AppResources.dimen.G0);

		int imagesPerRow = getColumnCount();
		float totalImageRowWidthDp = itemSizeDp
				* getResources().getDisplayMetrics().density
				* (float) imagesPerRow;

		int spaceWidthDpPx;
		if (imagesPerRow > 1) {
			float totalSpaceWidthDp = horizontalSpacing
					* (float) (imagesPerRow - 1);
			// E.g. width 1080 px, density 3, itemSizeDp 100: 3 columns take 900 px; a 30 px gap
			// gives 960 ≤ 1080 and is kept with 60 px padding per side, while a 120 px gap would
			// give 1140, so the gap becomes (1080 − 900) / 2 = 90 and the padding 0.
			if (totalImageRowWidthDp + totalSpaceWidthDp <= widthPixels) {
				spaceWidthDpPx = (int) horizontalSpacing;
			} else {
				spaceWidthDpPx = (int) ((widthPixels - totalImageRowWidthDp)
						/ (float) (imagesPerRow - 1));
			}
		} else {
			// A single column has no gaps, so the spacing is zero and the padding alone centers
			// it.
			spaceWidthDpPx = 0;
		}
		float totalContentWidth = totalImageRowWidthDp
				+ (imagesPerRow - 1) * spaceWidthDpPx;
		int horizontalPadding = (int) ((widthPixels - totalContentWidth) / 2);

		GridView gridView = (GridView) findView(AppResources.id.O1);
		gridView.setNumColumns(imagesPerRow);
		gridView.setHorizontalSpacing(spaceWidthDpPx);
		// Vertical spacing follows the horizontal value so gaps are even in both directions.
		gridView.setVerticalSpacing(spaceWidthDpPx);
		gridView.setPadding(horizontalPadding, gridView.getPaddingTop(),
				horizontalPadding, gridView.getPaddingBottom());
	}

	private void refreshItem(ListItem listItem) {
		if (isActivityGone()) {
			return;
		}

		// indexOf matches by equals; an item no longer in the list gives −1 and is ignored.
		int index = getItems().indexOf(listItem);
		if (index >= 0) {
			refreshItemAt(index);
		}
	}

	private void setViewMode(ViewMode mode) {
		// LIST maps to child 0 and any other mode to child 1; the mode is stored in the shared
		// static field after the switch.
		switchView(mode == ViewMode.LIST ? 0 : 1);
		View button = (Button) findView(AppResources.id.S);
		if (mode == ViewMode.LIST) {
			button.setBackgroundResource(AppResources.drawable.q4);
		} else {
			button.setBackgroundResource(AppResources.drawable.p4);
		}
		BrowseFragment.viewMode = mode;
	}

	private boolean isScrollIdle() {
		return scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	}

	private void restartLayoutAnimation(AbsListView listView) {
		// Zero delay, start offset and duration make the relayout after a configuration change
		// show all children at once; runLayoutAnimation sets delay and duration again on its next
		// run.
		listView.getLayoutAnimation().setDelay(0);
		listView.getLayoutAnimation().getAnimation().setStartOffset(0);
		listView.getLayoutAnimation().getAnimation().setDuration(0);

		listView.scheduleLayoutAnimation();
	}

	private void cancelPendingIconLoads() {
		iconLoader.cancelAll();
	}

	private void cancelIdleCheck() {
		if (idleTask != null) {
			// cancel(true) also interrupts the task if it is running.
			idleTask.cancel(true);
			idleTask = null;
		}
		// The unqualified constant is the inherited OnScrollListener SCROLL_STATE_IDLE, so
		// cancelling the watchdog also marks scrolling as idle.
		scrollState = SCROLL_STATE_IDLE;
	}

	/**
	 * 現在の表示モードに対応する一覧ビューにレイアウトアニメーションのリスナを設定します。
	 */
	protected void resetLayoutAnimationListener() {
		// Find AbsListView
		int index = (!isViewModeSaved() || BrowseFragment.viewMode == ViewMode.LIST) ? 0
				: 1;

		// Child 0 is chosen unless the mode is saved and the shared mode is GRID; the listener set
		// here has empty callbacks and replaces any earlier one on that view.
		AbsListView listView = (AbsListView) getViewSwitcher().getChildAt(index);
		listView.setLayoutAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
	}

	/**
	 * 一覧用のアダプタを生成します。
	 * @param listView　一覧ビュー
	 * @return　アダプタクラス
	 */
	protected BaseItemAdapter createAdapter(AbsListView listView) {
		return new ListItemAdapter(getActivity(), getItemLayoutResId(),
				getItems(), this);
	}

	/**
	 * Hook up event to control by Activity class. <i>Subclass should override
	 * this as necessary.</i>
	 * 
	 * @return true when the event should be processed in this activity.
	 */
	public boolean shouldInterceptTouch(MotionEvent event) {
		return false;
	}

	/**
	 * ルートViewからViewを検索します。
	 * @param viewId　リソースID
	 * @return　ビュー
	 */
	protected View findView(int viewId) {
		// Every lookup goes through rootView, so it only works after onCreateView has inflated it.
		return rootView.findViewById(viewId);
	}

	/**
	 * アプリケーションコンテキストを返します。
	 * @return
	 */
	protected Application getAppContext() {
		return getActivity().getApplication();
	}

	/**
	 * コンテントリゾルバを返します。
	 * @return
	 */
	protected ContentResolver getResolver() {
		return getActivity().getContentResolver();
	}

	protected ContentGuidanceManager getItemMenuHelper() {
		return itemMenuHelper;
	}

	/**
	 * 一覧やグリッドのビューを返します。　
	 * @return
	 */
	protected AbsListView getCurrentListView() {
		return (AbsListView) getViewSwitcher().getCurrentView();
	}

	protected Rect getContainerRect() {
		return getRectInContainer(getContainerView());
	}

	protected View getContainerView() {
		return findView(AppResources.id.c);
	}

	protected FrameLayout getFrameContainer() {
		return (FrameLayout) findView(AppResources.id.e);
	}

	protected Handler getMainHandler() {
		return mainHandler;
	}

	/**
	 * 各行のリソースIDを返します。
	 * @return 一覧の各行のレイアウト
	 */
	protected int getItemLayoutResId() {
		return AppResources.layout.B;
	}

	protected List<ListItem> getItems() {
		// A read-only view, not a copy: adapters given it see later setItems and clearItems
		// changes, and callers cannot modify the list through it.
		return Collections.unmodifiableList(items);
	}

	/**
	 * The result is in frame-container coordinates: a local rect of the view's size is passed
	 * through the matrix of any running animation at the view's drawing time, then shifted to the
	 * view's position in the container and rounded.
	 */
	protected Rect getVisibleRectOnScreen(View view) {
		Rect container = getRectInContainer(view);
		RectF r = new RectF(0.0f, 0.0f, container.width(), container.height());
		Animation animation = view.getAnimation();
		if (animation != null) {
			Transformation t = new Transformation();
			animation
					.getTransformation(view.getDrawingTime() /* AnimationTime */,
							t);
			t.getMatrix().mapRect(r);
		}
		r.offset(container.left, container.top);
		Rect rect = new Rect();
		r.round(rect);
		return rect;
	}

	protected MediaController getPlaybackController() {
		return playbackController;
	}

	/**
	 * Treated as gone when the fragment is detached or its activity is finishing; item and view
	 * updates return early in that case.
	 */
	protected boolean isActivityGone() {
		if (getActivity() == null) {
			return true;
		}
		return getActivity().isFinishing();
	}

	protected boolean isPaused() {
		return paused;
	}

	protected void registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		BroadcastIntentUtil.registerReceiverNotExported(getActivity(), receiver,
				filter);
	}

	/**
	 * 指定した{@link Intent}を非エクスポートで送信します。
	 * 
	 * @param intent　Intent 
	 */
	protected void sendBroadcast(Intent intent) {
		BroadcastIntentUtil.sendBroadcastNotExported(getActivity(), intent);
	}

	protected void setItems(List<? extends ListItem> newItems) {
		if (isActivityGone()) {
			return;
		}
		// Adapters are notified only when the item count changes; a replacement with the same
		// count shows up after refreshItems or refreshItemAt.
		int itemCount = items.size();
		items.clear();
		items.addAll(newItems);

		if (getCurrentListView() != null && itemCount != items.size()) {
			notifyAdaptersChanged();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// When isGridShown is true the ListView is repositioned to its first fully visible row
		// shifted by half the column count; the layout animation then reruns without delay and the
		// grid is laid out again for the new width.
		AbsListView listView = getCurrentListView();

		if (!isGridShown()) {
			listView.setSelection(getFirstFullyVisiblePosition(listView, true));
		}

		restartLayoutAnimation(listView);
		updateGridLayout();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays true until onResume, so isPaused reports true before the first resume.
		paused = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The F0 dimension arrives in pixels and is converted back to dp; it must be set before
		// setupAdapters calls updateGridLayout.
		itemSizeDp = getResources().getDimension(
				AppResources.dimen.F0) / getResources().getDisplayMetrics().density;
		// A recreated view shuts down the previous scheduler and loader so their threads and
		// pending work do not carry over.
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
		scheduler = Executors.newSingleThreadScheduledExecutor();
		if (iconLoader != null) {
			iconLoader.shutdown();
		}
		iconLoader = new IconLoader(POOL_CORE_SIZE, POOL_MAX_SIZE,
				POOL_QUEUE_SIZE);
		rootView = inflater.inflate(AppResources.layout.f,
				container, false);
		playbackController = DmpHelper2.createDefaultProvider();
		playbackController.setActivity(getActivity());

		((Button) findView(AppResources.id.S)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Ignored while there are no items; when isGridShown is true grid mode
						// (child 1) is selected, otherwise list mode (child 0).
						if (getItems() == null || getItems().isEmpty()) {
							return;
						}

						if (isGridShown()) {
							setViewMode(BrowseFragment.ViewMode.GRID);
						} else {
							setViewMode(BrowseFragment.ViewMode.LIST);
						}
					}
				});

		itemMenuHelper = new ContentGuidanceManager();

		// Must run before setupAdapters, because the list and grid looked up there are the
		// switcher children inflated here, as isGridShown's comparison of the current child with
		// the j2 view shows.
		addViewsToSwitcher(inflater);
		setupAdapters();
		updateTitle();

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Delete all items
		iconLoader.shutdown();
		// Icons are dropped after the loader shutdown above; the list is then emptied and both
		// adapters notified.
		for (ListItem listItem : getItems()) {
			if (listItem != null) {
				listItem.setIcon(null);
			}
		}
		items.clear();
		notifyAdaptersChanged();
		getPlaybackController().stop();
		scheduler.shutdownNow();

		// Detaches each adapter's listeners and removes its child views so the adapters stop
		// calling back into this fragment.
		for (int i = 0; i < getViewSwitcher().getChildCount(); ++i) {
			AbsListView listView = (AbsListView)getViewSwitcher().getChildAt(i);
			BaseItemAdapter adapter = (BaseItemAdapter) listView.getAdapter();
			adapter.clearListener();
			listView.removeAllViewsInLayout();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		onItemClicked(parent, view, position, id);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returns false for a null or non-selectable item, so the event is not consumed and no
		// menu is shown.
		ListItem listItem = (ListItem) parent.getItemAtPosition(position);
		if (listItem == null) {
			return false;
		}

		if (!isItemSelectable(listItem)) {
			return false;
		}

		showItemMenu(view, listItem);
		return true;
	}

	@Override
	public void onPause() {
		paused = true;
		cancelIdleCheck();
		cancelPendingIconLoads();

		// Keeps icons only for positions from the first visible up to, but not including, min(last
		// visible − 1, item count); e.g. first 10, last 20 and 100 items keep positions 10 to 18,
		// and every other non-null item has its icon released.
		Set<Object> defaultItems = new HashSet<Object>();
		int defaultsLength = Math.min(getCurrentListView()
				.getLastVisiblePosition() - 1, getItems().size());
		for (int i = getCurrentListView().getFirstVisiblePosition(); i < defaultsLength; i++) {
			try {
				defaultItems.add(getCurrentListView()
						.getItemAtPosition(i));
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}

		}
		// リストから見えている画像のみを保持する
		for (ListItem listItem : getItems()) {
			if (listItem == null || defaultItems.contains(listItem)) {
				continue;
			}
			listItem.setIcon(null);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// Reset to idle so binds after resume can request icons.
		scrollState = SCROLL_STATE_IDLE;

		applyViewState();
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// When isGridShown is true three screens are kept on each side of the visible range,
		// otherwise one; e.g. first 50, 10 visible, margin 7 × 3 = 21: items 0 to 28 and from 81
		// onward lose their icons.
		int margin;
		if (isGridShown()) {
			margin = getItemsPerScreen() * SCROLL_PREFETCH_PAGES;
		} else {
			margin = getItemsPerScreen();
		}

		// 表示範囲から離れたアイテムのアイコンを解放する
		for (int i = 0; i < firstVisibleItem - margin; i++) {
			ListItem listItem = getItems().get(i);
			if (listItem != null) {
				listItem.setIcon(null);
			}
		}

		int itemCount = getItems().size();
		for (int i = firstVisibleItem + visibleItemCount + margin; i < itemCount; i++) {
			ListItem listItem = getItems().get(i);
			if (listItem != null) {
				listItem.setIcon(null);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int newState) {
		// cancelIdleCheck resets the state to idle, so newState must be stored after it.
		cancelIdleCheck();
		scrollState = newState;
		switch (newState) {
		// While a finger or a fling moves the view, pending loads are cancelled and the watchdog
		// is armed in case no idle state follows.
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			cancelPendingIconLoads();
			scheduleIdleCheck();
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			cancelPendingIconLoads();
			scheduleIdleCheck();
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// Loads only if still idle after SCROLL_SETTLE_DELAY_MS, so a new scroll within that
			// time skips the load.
			getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isScrollIdle()) {
						loadVisibleIcons();
					}
				}
			}, SCROLL_SETTLE_DELAY_MS);
			break;
		}
	}

	@Override
	public void onStop() {
		// Releases every item's icon; they come back through the bind listener and
		// loadVisibleIcons once the view is shown again.
		for (ListItem listItem : getItems()) {
			if (listItem != null) {
				listItem.setIcon(null);
			}
		}
		super.onStop();
	}

	protected void applyViewState() {
		// The switcher is reset before a child is chosen; the saved mode is used only if the
		// subclass opts in, otherwise child 0.
		getViewSwitcher().reset();

		if (isViewModeSaved()) {
			setViewMode(BrowseFragment.viewMode);
		} else {
			switchView(0);
		}
	}

	protected void unregisterReceiver2(BroadcastReceiver receiver) {
		getActivity().unregisterReceiver(receiver);
	}

	protected void refreshItems() {
		if (isActivityGone()) {
			return;
		}

		// Order of steps: onRefreshStart, stop playback, then either notify and showEmptyState for
		// an empty list, or hide the T2 text, call onContentReady and notify.
		onRefreshStart();
		getPlaybackController().stop();

		if (getItems().isEmpty()) {
			notifyAdaptersChanged();
			showEmptyState();
		} else {
			((TextView) findView(AppResources.id.T2)).setVisibility(View.GONE);
			onContentReady();
			notifyAdaptersChanged();
		}
	}

	protected void updateTitle() {
		((TextView) findView(AppResources.id.y))
				.setText(getTitleText());
	}

	protected void clearItems() {
		if (isActivityGone()) {
			return;
		}

		// Unlike setItems, clearing always notifies when a current view exists, even if the list
		// was already empty.
		items.clear();
		if (getCurrentListView() != null) {
			notifyAdaptersChanged();
		}
	}

	/**
	 * Refresh image at selected position.
	 * 
	 * 指定した場所の行だけを再更新します。
	 * 
	 * @param position
	 */
	protected void refreshItemAt(int position) {
		// Rebinds only the on-screen row at this position through dispatchBind instead of
		// notifying the whole adapter; nothing happens when the row is off screen or the position
		// is past the adapter's count.
		BaseItemAdapter adapter = (BaseItemAdapter) getCurrentListView()
				.getAdapter();

		View itemView = getChildViewAt(position);
		if (itemView == null || position >= adapter.getCount()) {
			return;
		}

		adapter.dispatchBind(position, itemView, getCurrentListView());
	}

	/**
	 * 各行がタップされた際に呼ばれるメソッドです。実装クラスで各種処理をしてください。
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	protected abstract void onItemClicked(AdapterView<?> parent, View view,
			int position, long id);

	/**
	 * タイトルに表示する文字列を返します。
	 * @return
	 */
	protected abstract String getTitleText();

	/**
	 * 表示モード(一覧/グリッド)を保存して復元する場合は真を返します。
	 * @return
	 */
	protected abstract boolean isViewModeSaved();

	/**
	 * 表示するアイテムがない場合に呼ばれるメソッドです。
	 */
	protected abstract void showEmptyState();

	/**
	 * 表示するアイテムがある場合に呼ばれるメソッドです。
	 */
	protected abstract void onContentReady();

	/**
	 * 長押しでメニューを表示できるアイテムかを返します。
	 */
	protected abstract boolean isItemSelectable(ListItem listItem);

	/**
	 * {@link #refreshItems()}による一覧更新時の最初に呼ばれるメソッドです。
	 */
	protected abstract void onRefreshStart();

	/**
	 * 一覧背景のリソースIDを返します。
	 * @return
	 */
	protected abstract int getBackgroundResId();

	public BrowseFragment() {
	}
}
