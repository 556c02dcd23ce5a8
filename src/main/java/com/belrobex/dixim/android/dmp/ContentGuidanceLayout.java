package com.belrobex.dixim.android.dmp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrobex.dixim.android.util.ListItem;

import java.util.ArrayList;

/**
 * A layout which arranges content guidance items, derived from ContentGuidanceItem instances, around a target area.
 */
public class ContentGuidanceLayout extends FrameLayout {

	/* **************************************************************** */
	
	/**
	 * Utility class
	 */
	private class GuidanceItem {
		public ContentGuidanceItem content;		// content guidance item
		public boolean enabled;					// applicable for current target
		public float angle;						// rotation angle in degrees
		public String label;					// text label to display
		public ImageView imageView;				// the item UI control
		public RectF bounds;					// the area which contains the item
		public Point offset = new Point();		// the step between hint views towards the item
		
		
		/**
		 * Construct a new GuidanceItem
		 */
		GuidanceItem() {
			bounds = new RectF ();
			offset = new Point();			
		}
	}

	/* **************************************************************** */

	public final int noId = -2;
	private String targetTitle = new String();
	private ArrayList<GuidanceItem> items = new ArrayList<GuidanceItem>();
	private float radius = 0;
	private float centerRadius = 0;
	private PointF center = new PointF();
	
	private ArrayList<ImageView> hintViews = new ArrayList<ImageView>();
	private GuidanceItem selectedItem = null;
	private Handler dismissHandler = null;
	private boolean dismissPending = false;
	private boolean focusEnabled = false;
	
	/* **************************************************************** */
	
	/**
	 * Utility method
	 * @param x - the x ordinate of the first test point
	 * @param y - the y ordinate of the first test point
	 * @param p - the second test point
	 * @param radius - the length of the threshold distance
	 * @return true if the distance between the two test points is less than the given radius, false otherwise
	 */
	private static boolean isWithinRadius(float x, float y, PointF p, float radius) {
		
		// Strict comparison: a point exactly on the circle counts as outside. A zero radius, as
		// before the first layout, rejects every point.
		double k1 = Math.abs(x - p.x);
		double k2 = Math.abs(y - p.y);
		double d  = Math.sqrt(k1 * k1 + k2 * k2);
		
		return d < radius;
		
	}
	
	/**
	 * Retrieve the GuidanceItem which corresponds to the given view.
	 * @param view
	 * @return the GuidanceItem, if found, or null if not found
	 */
	private GuidanceItem findItem(View view) {
		
		for(GuidanceItem item: items) {

			// Returns the first enabled item whose view matches. Disabled items are also in the
			// list and may still carry listeners from when they were added, so they are skipped.
			if(item.imageView.equals(view) && item.enabled) {
				return item;
			}
			
		}
		
		return null;
		
	}
	
	/**
	 * Inform the dismiss handler that the layout may be removed.
	 * @param item - ignored
	 */
	private void notifyDismiss(final GuidanceItem item) {
		
		// Only the first call sends a message; nothing in this class clears dismissPending, so
		// later releases and clicks send nothing. setDismissHandler must have been called first,
		// or this throws NullPointerException.
		if(!dismissPending) {
			
			dismissHandler.sendEmptyMessage(0);
			dismissPending = true;
			
		}

	}

	/**
	 * Utility method
	 * @param view - a view object
	 * @param x - a new X coordinate
	 * @param y - a new Y coordinate
	 * @return true if the position of the view has changed, false otherwise
	 */
	private static boolean moveViewTo(View view, int x, int y) {
		
		boolean moved = false;
		
		// Keeps the view's current size and re-lays it out only when the top-left corner differs.
		// onLayout relies on the return value to refresh an item's bounds and offset.
		if(view.getLeft() != x || view.getTop() != y) {
			view.layout(x, y, x + view.getWidth(), y + view.getHeight());
			moved = true;
		}
		
		return moved;
		
	}

	/**
	 * Append a GuidanceItem to an array of items.
	 * @param content 		- a ContentGuidanceItem which defines the display behavior for this item
	 * @param targetListItem- a ListItem which represents the target for the guidance item
	 */
	public void addGuidanceItem(final ContentGuidanceItem content, final ListItem targetListItem) {

		if((null == content) || (null == targetListItem))
			throw new IllegalArgumentException("ContentGuidanceLayout.addGuidanceItem()");
		
		GuidanceItem item = new GuidanceItem ();
		
		item.content = content;
		item.enabled = content.isApplicable(targetListItem);
		// The priority doubles as the placement angle used in onLayout.
		item.angle = content.getPriority();
		
		/*
		 * The item label is displayed as text. If there is no label resource, then an empty string is used.
		 */
		if(0 != content.getLabelResId()) {
			item.label = this.getContext().getString(content.getLabelResId());
		} else {
			item.label = "";
		}
		
		int viewType = content.getViewType(item.enabled);
		// getViewType yields a drawable resource id, chosen by the enabled state.
		Drawable drawable = this.getContext().getResources().getDrawable(viewType);
		
        item.imageView = new ImageView(this.getContext());
        item.imageView.setImageDrawable(drawable);
        
        if(item.enabled) {
        	// The view id equals the drawable resource id, and it is what the focus links in
        	// onWindowFocusChanged point to. Disabled items keep the default id.
        	item.imageView.setId(content.getViewType(item.enabled));
        	
        	// focusEnabled is read only here, so setFocusEnabled must be called before items are
        	// added.
        	if(focusEnabled) {
        		item.imageView.setFocusable(true);
        		item.imageView.setFocusableInTouchMode(true);
        	}
        	
        	item.imageView.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					
					GuidanceItem item = findItem(view);

					if (null != item) {
						
						if (hasFocus) {
							selectedItem = item;
						} else if (selectedItem == item) {
							selectedItem = null;
						}
						
						/*
						 * Show the expanding hint line and the text label
						 */
						for(int n = 0; n < hintViews.size(); n++) {
							// On focus every hint view is shown, the first one included. On focus
							// loss all of them are hidden.
							hintViews.get(n).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
						}
						TextView title = (TextView)findViewById(AppResources.id.k);
						title.setText(item.label);
						title.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);

					}
					
				}
			});
        	
        	item.imageView.setClickable(true);
        	
        	item.imageView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(final View view, final MotionEvent event) {
					
					final int action = event.getAction();
					final GuidanceItem item = findItem(view);
					
					boolean actionComplete = false;
					
					// Consuming ACTION_DOWN keeps the rest of the gesture coming to this listener,
					// so the matching ACTION_UP is what dismisses.
					if(MotionEvent.ACTION_DOWN == action) {
						
						/*
						 * only consider actions for enabled items
						 */
						if(null != item) {
							
							/*
							 * By returning true, the event is considered "consumed", so that the onClick method will not be called.
							 * Instead, an action-up event on this target notifies the dismiss handler.
							 */
							view.requestFocus();
							
							actionComplete = true;
							
						}
						
					} else if(MotionEvent.ACTION_UP == action) {
						
						if(null != item) {
							notifyDismiss(item);
						}
						
					}
					
					return actionComplete;
					
				}
				
			});
        	
        	// Clicks reach this listener from key presses on a focused item, since touch presses
        	// are consumed by the touch listener above.
        	item.imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View view) {
	
					final GuidanceItem item = findItem(view);
					
					if(null != item) {
						notifyDismiss(item);
					}

				}
				
			});
        	
        }
        
    	// Item views are children of the w container, not of this layout directly.
    	ViewGroup parent = (ViewGroup) findViewById(AppResources.id.w);
    	parent.addView(item.imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // List order decides which overlapping item wins a touch and the order of the focus ring.
        items.add(item);
        
	}
	
	/**
	 * Retrieve the current selection.
	 * @return a ContentGuidanceItem, or null if not found.
	 */
	public ContentGuidanceItem getSelectedItem() {
		return (null == selectedItem) ? null : selectedItem.content;
	}

	/**
	 * Implement a touch event handler which will update the item selection based on the current touch position.
	 * @param event - a MotionEvent
	 * @return a value which indicates whether the event is relevant to this layout. If the return value is less than zero, then the event should be processed elsewhere.
	 * A return value greater than zero means that a content item was selected. Otherwise a zero return value indicates that the event was handled internally.
	 */
	public int handleTouch(final MotionEvent event) {
		
		// On ACTION_UP the result is -1 outside the target circle, 1 when an item is selected,
		// else 0. DOWN, MOVE and any other action return 0.
		int result = 0;
		
		if(event.getAction() == MotionEvent.ACTION_UP) {
			
			float x = event.getX();
			float y = event.getY();			
			
			// The circle test comes first, so a release outside the circle returns -1 even while
			// an item is selected.
			if(!isWithinRadius(x, y, center, radius)) {
				
				result = -1;
				
			} else if (null != selectedItem) {
				result = 1;
				
			} else if ((hintViews.size() > 0) && (hintViews.get(0).getVisibility() != View.GONE)) {
				hintViews.get(0).setVisibility(View.GONE);
				this.requestLayout();
			}
			
		} else if((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)) {
			
			float x = event.getX();
			float y = event.getY();
			GuidanceItem curSelItem = null;
			
			if(this.hintViews.size() > 0) {
				
				// The action point (the first hint view) is visible only while the finger is
				// inside the target circle.
				int visibility = isWithinRadius(x, y, center, radius) ? View.VISIBLE : View.GONE;
				
				if(this.hintViews.get(0).getVisibility() != visibility) {
					this.hintViews.get(0).setVisibility(visibility);
					this.requestLayout();
				}
					
			}

			// Bounds start empty and are filled only once onLayout moves the view. An empty RectF
			// contains no point, so nothing can be hit before the first layout.
			for(GuidanceItem item: this.items) {
				
				if(item.enabled && item.bounds.contains(x, y)) {
					curSelItem = item;
					break;
				}
				
			}
			
			final Resources res = this.getContext().getResources();
			// Highlights fade in over the short system animation time and fade out in half of it.
			final int animDuration = res.getInteger(android.R.integer.config_shortAnimTime);
			
			/*
			 * If the selection has changed, then check if the previous selection needs to be reset
			 */
			if((null != selectedItem) && (selectedItem != curSelItem)) {
				Drawable drawable = selectedItem.imageView.getDrawable();
				
				if(drawable instanceof TransitionDrawable) {
					TransitionDrawable transition = (TransitionDrawable)drawable;
					transition.reverseTransition(animDuration / 2);
				}
				
				selectedItem = null;
				
				// Starts at 1 because the first hint view is governed by the circle test above.
				for(int n = 1; n < this.hintViews.size(); n++) {
					hintViews.get(n).setVisibility(View.GONE);
				}
				
				TextView title = (TextView)this.findViewById(AppResources.id.k);
				title.setVisibility(View.INVISIBLE);
				
				this.requestLayout();
			}
			
			/*
			 * If the selection has changed again, then check if the current item needs to be highlighted.
			 */
			if((null != curSelItem) && (curSelItem != selectedItem)) {
				Drawable drawable = curSelItem.imageView.getDrawable();
				
				if(drawable instanceof TransitionDrawable) {
					TransitionDrawable transition = (TransitionDrawable)drawable;
					transition.startTransition(animDuration);
				}
									
				selectedItem = curSelItem;
				
				for(int n = 1; n < this.hintViews.size(); n++) {
					hintViews.get(n).setVisibility(View.VISIBLE);
				}
				
				// For a focusable view this also fires the focus listener, which shows all hint
				// views, the first one included.
				selectedItem.imageView.requestFocus();
				
				TextView title = (TextView)this.findViewById(AppResources.id.k);
				title.setText(selectedItem.label);
				title.setVisibility(View.VISIBLE);
				
				this.requestLayout();
			}
			
		}
		
		return result;
		
	}
	
	/**
	 * Member function to enable or disable focusability of the items
	 * @param enabled - true to make enabled items focusable, false otherwise
	 */
	public void setFocusEnabled(boolean enabled) {
		// Only affects items added after this call.
		focusEnabled = enabled;
	}

	/**
	 * Update the state of a GuidanceItem. The indicated item is enabled or disabled, as determined by the ContentGuidanceItem.
	 * @param content 		- a ContentGuidanceItem instance which defines the item state
	 * @param targetListItem- a ListItem which represents the target for the guidance item
	 */
	public void updateGuidanceItem(final ContentGuidanceItem content, final ListItem targetListItem) {

		if((null == content) || (null == targetListItem))
			throw new IllegalArgumentException("ContentGuidanceLayout.updateGuidanceItem()");
		
		GuidanceItem guidanceItem = null;
		
		for(GuidanceItem item: items) {
			
			// Matched by reference. Content that was never added is ignored without error.
			if(item.content == content) {
				guidanceItem = item;
				break;
			}

		}
		
		if(null == guidanceItem) {
			return;
		}
		
		// Only the enabled flag, angle, label and drawable are refreshed. The id, focusability and
		// listeners keep what addGuidanceItem set for the original state.
		guidanceItem.enabled = content.isApplicable(targetListItem);
		guidanceItem.angle = content.getPriority();
		
		/*
		 * The item label is displayed as text. If there is no label resource, then an empty string is used.
		 */
		if(0 != content.getLabelResId()) {
			guidanceItem.label = this.getContext().getString(content.getLabelResId());
		} else {
			guidanceItem.label = "";
		}
		
		int viewType = content.getViewType(guidanceItem.enabled);
		Drawable drawable = this.getContext().getResources().getDrawable(viewType);

		guidanceItem.imageView.setImageDrawable(drawable);
		
	}
	
	/* **************************************************************** */

	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();
		
		hintViews.clear();
		
		// Four hint views are created. The first, using X0, is the action point at the center; the
		// three using k1 form the line towards the selected item. Their count also sets the step
		// length in onLayout.
		Drawable drawable = this.getContext().getResources().getDrawable(AppResources.drawable.X0);
        ImageView hintView = new ImageView (this.getContext());
        hintView.setImageDrawable(drawable);
        hintViews.add(hintView);

        drawable = this.getContext().getResources().getDrawable(AppResources.drawable.k1);
        hintView = new ImageView (this.getContext());
        hintView.setImageDrawable(drawable);
        hintViews.add(hintView);
        
        drawable = this.getContext().getResources().getDrawable(AppResources.drawable.k1);
        hintView = new ImageView (this.getContext());
        hintView.setImageDrawable(drawable);
        hintViews.add(hintView);
        
        drawable = this.getContext().getResources().getDrawable(AppResources.drawable.k1);
        hintView = new ImageView (this.getContext());
        hintView.setImageDrawable(drawable);
        hintViews.add(hintView);
       
    	ViewGroup parent = (ViewGroup) findViewById(AppResources.id.o);

    	for(ImageView hv: hintViews) {
			parent.addView(hv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			// All hint views start hidden; handleTouch and the focus listener show them.
			hv.setVisibility(View.GONE);
    	}
    	
		View label = (TextView)this.findViewById(AppResources.id.m);
		// Both titles are brought in front of their siblings. The m view shows the target title;
		// the k view shows the item label and stays invisible until something is selected.
		label.bringToFront();
		label = (TextView)this.findViewById(AppResources.id.k);
		label.bringToFront();
		label.setVisibility(View.INVISIBLE);
		
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		super.onLayout(changed, left, top, right, bottom);
		
		/*
		 * Adjust the container for the hint circles to match the dimensions of the target area
		 */
		View container = this.findViewById(AppResources.id.o);
		View targetContainer = this.findViewById(AppResources.id.w);

		// The hint container tracks the target container's bounds. The center image is re-centered
		// only when the container actually moved.
		if((container.getLeft() != targetContainer.getLeft()) ||
		   (container.getTop() != targetContainer.getTop()) ||
		   (container.getRight() != targetContainer.getRight()) ||
		   (container.getBottom() != targetContainer.getBottom()))
		{
			container.layout(targetContainer.getLeft(), targetContainer.getTop(), targetContainer.getRight(), targetContainer.getBottom());
			
			/*
			 * Set the hint center image to the same center as the hint container
			 */
			ImageView image = (ImageView)this.findViewById(AppResources.id.p);
			int x = container.getLeft() + (container.getWidth() - image.getWidth()) / 2;
			int y = container.getTop() + (container.getHeight() - image.getHeight()) / 2;
			moveViewTo(image, x, y);
		}
		
		/*
		 * Record the radius of the hint center image
		 */
		ImageView image = (ImageView)this.findViewById(AppResources.id.p);
		// Only widths are read, so the center image and the target area are treated as circles
		// with diameter equal to their width.
		centerRadius = image.getWidth() / 2.0f;
		
		/*
		 * Record the radius of the target area, and the center point
		 */
		View targetArea = (ImageView)this.findViewById(AppResources.id.x);
		radius = targetArea.getWidth() / 2.0f;
		center = new PointF(targetArea.getLeft() + radius, targetArea.getTop() + radius);
		
		/*
		 * Compute the distance from the center to the items, and the step length of the hint views
		 */
		double hintRadius = centerRadius + ((radius - centerRadius) / 2.0f);
		// The center image radius is split among the hint views: 40 / 4 = 10 pixels per step.
		float hintSegmentLength = (hintViews.size() > 0) ? (centerRadius / hintViews.size()) : 0;

		/*
		 * Arrange the guidance items around the target area
		 */
		for(GuidanceItem item: items) {
			
			/*
			 * Get the rotation angle for this image view
			 */
			float angleDegrees = 360.0f - (item.angle % 360.0f);
			
			// Subtracting from 360 turns a higher priority counter-clockwise on screen, since y
			// grows downward. Priority 0 sits right of center; 90 gives 270 degrees, straight
			// above. A negative priority keeps its sign under %: -90 gives 450 degrees, straight
			// below.
			int centerX = (int)(center.x + (hintRadius * Math.cos(Math.toRadians(angleDegrees))));
			int centerY = (int)(center.y + (hintRadius * Math.sin(Math.toRadians(angleDegrees))));
			// The int casts truncate. The view's own size centers it on the computed point, so it
			// must already be measured.
			int x = centerX - (item.imageView.getWidth() / 2);
			int y = centerY - (item.imageView.getHeight() / 2);
			
			// Bounds and offset change only when the view moved; otherwise the stored values still
			// match its position.
			if(moveViewTo(item.imageView, x, y)) {
				item.bounds.left = item.imageView.getLeft();
				item.bounds.top = item.imageView.getTop();
				item.bounds.right = item.imageView.getRight();
				item.bounds.bottom = item.imageView.getBottom();
				
				// The offset is one hint step along the item's direction. With step 10 at 270
				// degrees it is (0, -10) after truncation.
				item.offset.x = (int)(hintSegmentLength * Math.cos(Math.toRadians(angleDegrees)));
				item.offset.y = (int)(hintSegmentLength * Math.sin(Math.toRadians(angleDegrees)));
			}
			
		}
		
		/*
		 * Position the target title above the center line and the item label at the center line
		 */
		int x = ((ImageView)this.findViewById(AppResources.id.p)).getLeft();
		int y = (int)center.y;
		TextView targetTitle = (TextView)this.findViewById(AppResources.id.m);
		// The target title sits just above the horizontal center line and the item label starts on
		// it. Both are left-aligned with the center image.
		moveViewTo(targetTitle, x, y - targetTitle.getHeight());
		
		TextView nodeTitle = (TextView)this.findViewById(AppResources.id.k);
		moveViewTo(nodeTitle, x, y);
		
		/*
		 * Arrange the hint views from the center towards the selected item
		 * The action point is the first hint view
		 */
		Point pos = new Point((int)center.x, (int)center.y);
		// The hint chain starts at the center and advances by the selected item's offset, plus an
		// extra third of a step after the first. For offset (0, -10) the y shifts are 0, -13, -23,
		// -33, since -10 / 3 truncates to -3.
		if(null != selectedItem) {
			
			int limit = hintViews.size();
			
			for(int n = 0; n < limit; n++) {
				ImageView hv = hintViews.get(n);
				
				if(n == 0) {
					moveViewTo(hv, pos.x - hv.getWidth() / 2, pos.y - hv.getHeight() / 2);
				} else {
					moveViewTo(hv, pos.x - (hv.getWidth() / 2), pos.y - (hv.getHeight() / 2));
				}
				
				pos.x += selectedItem.offset.x;
				pos.y += selectedItem.offset.y;
				
				if(0 == n) {
					pos.x += selectedItem.offset.x / 3;
					pos.y += selectedItem.offset.y / 3;
				}
				
			}
			
		} else if(hintViews.size() > 0) {
			ImageView hv = hintViews.get(0);
			moveViewTo(hv, pos.x - hv.getWidth() / 2, pos.y - hv.getHeight() / 2);
		}
	}
	
	/**
	 * Configure the focus navigation graph for the items. Disabled items are skipped.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		
		super.onWindowFocusChanged(hasWindowFocus);

		// Left and up point to the next enabled item in list order, wrapping around; right and
		// down point to the previous one. An item with no other enabled item keeps View.NO_ID. The
		// links are cleared and rebuilt on every window focus change, and an empty list does
		// nothing.
		for(int leftItemNum = 0; leftItemNum < items.size();) {
			GuidanceItem leftItem = items.get(leftItemNum);
			
			leftItem.imageView.setNextFocusLeftId(View.NO_ID);
			leftItem.imageView.setNextFocusUpId(View.NO_ID);
			
			int rightItemNum = leftItemNum + 1;
			if(rightItemNum >= items.size()) {
				rightItemNum = 0;
			}
			
			GuidanceItem rightItem = items.get(rightItemNum);
			// GuidanceItem does not override equals, so the scan stops when it wraps back to the
			// same object.
			while(!rightItem.equals(leftItem)) {
				
				if(rightItem.enabled) {

					int id = rightItem.imageView.getId();
					leftItem.imageView.setNextFocusLeftId(id);
					leftItem.imageView.setNextFocusUpId(id);
					
					break;
				}
				
				rightItemNum++;
				if(rightItemNum >= items.size()) {
					rightItemNum = 0;
				}
				
				rightItem = items.get(rightItemNum);
				
			}

			leftItem.imageView.setNextFocusRightId(View.NO_ID);
			leftItem.imageView.setNextFocusDownId(View.NO_ID);
			
			int prevItemNum = leftItemNum - 1;
			if(prevItemNum < 0) {
				prevItemNum = items.size() - 1;
			}
			
			GuidanceItem prevItem = items.get(prevItemNum);
			while(!prevItem.equals(leftItem)) {
				
				if(prevItem.enabled) {

					int id = prevItem.imageView.getId();
					leftItem.imageView.setNextFocusRightId(id);
					leftItem.imageView.setNextFocusDownId(id);
					
					break;
				}
				
				prevItemNum--;
				if(prevItemNum < 0) {
					prevItemNum = items.size() - 1;
				}
				
				prevItem = items.get(prevItemNum);
				
			}

			leftItemNum++;
		}
		
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		
		super.onWindowVisibilityChanged(visibility);

		if(visibility == View.VISIBLE) {
			// The stored title is applied only when the window becomes visible. A later
			// setTargetTitle call shows only at the next visibility change.
			TextView txt = (TextView)findViewById(AppResources.id.m);
			txt.setText(targetTitle);
		}
		
	}

	/**
	 * Set the handler for the message which is sent when a module item has been selected.
	 * @param dismissHandler - a Handler instance
	 */
	public void setDismissHandler(Handler dismissHandler) {
		this.dismissHandler = dismissHandler;
	}

	/**
	 * Set the title which is displayed above the target area. A null title is ignored.
	 * @param targetTitle
	 */
	public void setTargetTitle(String targetTitle ) {
		// The title stays an empty string until a non-null one is set.
		if(null != targetTitle)	this.targetTitle = targetTitle;
	}
	
	
	public ContentGuidanceLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ContentGuidanceLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContentGuidanceLayout(Context context) {
		super(context);
	}
	
	/* **************************************************************** */

}
