/*
 * Binds ProgressListItem entries into rows inflated from the layout resource given at
 * construction. Each row holds two alternative areas: one shown while the item is running, with
 * its own title view and a progress bar, and one shown otherwise, with a title and an optional
 * subtitle. An optional ListItemFilter selects a different title color for matching items, and
 * that color's alpha is also applied to the icon.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrobex.dixim.android.util.ListItem;

import java.util.List;

public class ItemListAdapter extends BaseItemAdapter {
	private final LayoutInflater inflater;
	private final int layoutResId;
	private ListItemFilter highlighter = null;

	public ItemListAdapter(Context context, int layoutResId, List<ProgressListItem> songList,
			ListItemFilter highlighter) {
		super(context, songList);
		this.layoutResId = layoutResId;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.highlighter = highlighter;
	}

	/**
	 * A null text sets the view to GONE, so it takes no space instead of leaving an empty line.
	 */
	private void setTextOrHide(TextView tv, String text) {
		if (text == null) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(text);
		}
	}

	@Override
	public void clearListener() {
		super.clearListener();
		// Also drops the filter, so after this call no item gets the highlight color.
		highlighter = null;
	}

	@Override
	protected View createView(ViewGroup parent) {
		// attachToRoot is false because the list view attaches the returned row itself.
		return inflater.inflate(layoutResId, parent, false);
	}

	@Override
	protected void bindView(View view, ListItem _item) {
		ProgressListItem item = (ProgressListItem) _item;
		View progress = view.findViewById(AppResources.id.x2);
		View conv = view.findViewById(AppResources.id.y2);
		// Both areas start INVISIBLE because a recycled row may still show the area used by its
		// previous item; the branch below makes one of them visible again.
		progress.setVisibility(View.INVISIBLE);
		conv.setVisibility(View.INVISIBLE);
		ImageView icon = (ImageView) view.findViewById(AppResources.id.m2);
		TextView subtitle = (TextView) view.findViewById(AppResources.id.p2);

		if (item == null) {
			icon.setImageBitmap(null);
			return;
		}
		TextView title = null;

		if (item.getIcon() != null) {
			// Thumbnails fill the view and are cropped, while other icons are scaled to fit whole.
			icon.setScaleType(item.getIconType()==ListItem.IconType.THUMBNAIL ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
			icon.setImageBitmap(item.getIcon());
		} else {
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			icon.setImageResource(item.getDefaultIconResourceId());;
		}

		if(item.isRunning()) {
			progress.setVisibility(View.VISIBLE);
			title = (TextView) view.findViewById(AppResources.id.u2);
			ProgressBar pb = (ProgressBar) view.findViewById(AppResources.id.u3);
			pb.setMax(item.getMaxProgress());
			pb.setProgress(item.getProgressPercent());
		} else {
			conv.setVisibility(View.VISIBLE);
			title = (TextView) view.findViewById(AppResources.id.v2);
			setTextOrHide(subtitle, item.getSubtitle());
			subtitle.setTextColor(getContext().getResources().getColor(AppResources.color.c));
		}

		if (title != null && item.getTitle() != null) {
			title.setText(item.getTitle());
		}
		int titleColor = getContext().getResources().getColor(AppResources.color.Q);
		if (highlighter != null && highlighter.accept(item)) {
			titleColor = getContext().getResources().getColor(AppResources.color.W);
		}
		// mutate() gives this drawable its own state, so changing its alpha does not alter other
		// views that share the same image; the icon takes the title color's alpha so both fade
		// together.
		if (icon != null && icon.getDrawable()!=null && icon.getDrawable().mutate() != null) {
			icon.getDrawable().mutate().setAlpha(Color.alpha(titleColor));
		}
		title.setTextColor(titleColor);
	}
}
