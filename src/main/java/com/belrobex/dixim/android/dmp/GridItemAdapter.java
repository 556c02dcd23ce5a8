/*
 * Inflates one layout per grid cell and fills it from a ListItem: an image, an optional marker
 * image, a title, an optional child count, and colors chosen by the ListItemFilter passed in.
 * Which pair of image views is used depends on selection mode and on whether the item already has
 * a loaded icon. A null item shows the empty view instead of the info view.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrobex.dixim.android.util.ListItem;

import java.util.List;

/**
 * グリッド表示用のアダプタクラスです。
 */
public class GridItemAdapter extends BaseItemAdapter {

	private final int layoutResId; // 各アイテムのレイアウト
	private final LayoutInflater inflater;
	/**
	 * Not final because clearListener drops it; after that every item gets the Q color.
	 */
	private ListItemFilter selectionChecker;

	public GridItemAdapter(Context context, int layoutId,
			List<ListItem> list, ListItemFilter checker) {
		super(context, list);
		this.layoutResId = layoutId;
		this.selectionChecker = checker;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected View createView(ViewGroup container) {
		return inflater.inflate(layoutResId, container, false);
	}

	@Override
	protected void bindView(View view, ListItem listItem) {
		ImageView thumb;
		ImageView extmark;
		// In selection mode, and for a non-null item without an icon, N and P are used and M is
		// hidden; a null item or one with an icon uses M and O and hides N. The chosen thumb is
		// then always made visible.
		if (selectionMode) {
			view.findViewById(AppResources.id.M).setVisibility(
					View.INVISIBLE);
			thumb = (ImageView) view
					.findViewById(AppResources.id.N);
			extmark = (ImageView) view
					.findViewById(AppResources.id.P);
		} else {
			if (listItem == null || listItem.getIcon() != null) {
				view.findViewById(AppResources.id.N).setVisibility(
						View.INVISIBLE);
				thumb = (ImageView) view
						.findViewById(AppResources.id.M);
				extmark = (ImageView) view
						.findViewById(AppResources.id.O);
			} else {
				view.findViewById(AppResources.id.M).setVisibility(
						View.INVISIBLE);
				thumb = (ImageView) view
						.findViewById(AppResources.id.N);
				extmark = (ImageView) view
						.findViewById(AppResources.id.P);
			}
		}
		thumb.setVisibility(View.VISIBLE);

		TextView text = (TextView) view
				.findViewById(AppResources.id.Q);
		View infoView = view.findViewById(AppResources.id.W2);
		View emptyView = view
				.findViewById(AppResources.id.r3);

		if (listItem == null) {
			infoView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			return;
		}
		emptyView.setVisibility(View.GONE);
		infoView.setVisibility(View.VISIBLE);

		text.setText(listItem.getTitleAtGridView());

		// Thumbnails fill the cell with CENTER_CROP; other icons and the default resource fit
		// inside with FIT_CENTER.
		if (listItem.getIcon() != null) {
			thumb.setScaleType(listItem.getIconType() == ListItem.IconType.THUMBNAIL ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
			thumb.setImageBitmap(listItem.getIcon());
		} else {
			thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			thumb.setImageResource(listItem.getDefaultIconResourceId());
		}

		{
			int subIconId = listItem.getSubIconId();
			if (subIconId != 0) {
				extmark.setImageResource(subIconId);
				extmark.setVisibility(View.VISIBLE);
			} else {
				extmark.setVisibility(View.GONE);
			}
		}

		// フィルタの判定に応じて透過度と文字色を切り替える
		int colorId;
		// Accepted items use color W and others Q; the alpha channel of that color also sets the
		// opacity of the thumb and of a visible marker.
		if (selectionChecker != null && selectionChecker.accept(listItem)) {
			colorId = getContext().getResources().getColor(
					AppResources.color.W);
		} else {
			colorId = getContext().getResources().getColor(
					AppResources.color.Q);
		}
		setIconAlpha(thumb, Color.alpha(colorId));
		if (extmark.getVisibility() == View.VISIBLE) {
			setIconAlpha(extmark, Color.alpha(colorId));
		}
		text.setTextColor(colorId);

		View countArea = view.findViewById(AppResources.id.f1);
		// Layouts without the count area are skipped; a null count hides it.
		if (countArea != null) {
			String countText = listItem.getChildCount();
			countArea.setVisibility(countText == null ? View.GONE : View.VISIBLE);
			if (countText != null) {
				((TextView) view.findViewById(AppResources.id.g1))
						.setText(countText);
			}
		}
	}

	@Override
	public void clearListener() {
		super.clearListener();
		selectionChecker = null;
	}

	private void setIconAlpha(ImageView view, int alpha) {
		view.setImageAlpha(alpha);
	}
}
