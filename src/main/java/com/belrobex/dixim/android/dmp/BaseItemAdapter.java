/*
 * Supplies list rows to an Android adapter view from a list of ListItem objects, leaving view
 * inflation and binding to subclasses. getView reuses a recycled view or asks createView for a new
 * one, then dispatchBind looks up the item, calls the subclass bindView, and finally notifies an
 * optional ItemBindListener so outside code can adjust the bound row.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belrobex.dixim.android.util.ListItem;

import java.util.List;

public abstract class BaseItemAdapter extends BaseAdapter {
	public static interface ItemBindListener {
		void onItemBind(BaseItemAdapter adapter, int pos, View view, ViewGroup parent);
	}
	private ItemBindListener itemListener;
	private final Context context;
	private List<? extends ListItem> items;
	protected boolean selectionMode = false;

	public BaseItemAdapter(Context context, List<? extends ListItem> items) {
		this.context = context;
		this.items = items;
	}

	public void clearListener() {
		itemListener = null;
	}

	protected Context getContext() {
		return context;
	}

	/**
	 * Returns null instead of throwing for an empty list or an index outside it; for example
	 * getItem(5) on a three-item list yields null.
	 */
	public ListItem getItem(int pos) {
		if (items == null || items.size() == 0)
			return null;
		ListItem item = null;
		try {
			item = items.get(pos);
		} catch (IndexOutOfBoundsException e) {
		}
		return item;
	}

	public ItemBindListener getItemListener() {
		return itemListener;
	}

	public void setItemListener(ItemBindListener helper) {
		this.itemListener = helper;
	}

	protected abstract View createView(ViewGroup parent);

	protected abstract void bindView(View view, ListItem item);

	/**
	 * Returns without binding when any of item, view or parent is null, so the listener only ever
	 * sees rows that bindView has filled.
	 */
	public final void dispatchBind(int pos, View view, ViewGroup parent) {
		ListItem item = getItem(pos);
		if (item == null || view == null || parent == null)
			return;

		bindView(view, item);
		if (itemListener != null) {
			itemListener.onItemBind(this, pos, view, parent);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = createView(parent);
		}
		if (position >= 0 && position < getCount()) {
			dispatchBind(position, convertView, parent);
		}
		return convertView;
	}

	public void setSelectionMode(boolean enter) {
		selectionMode = enter;
	}
}
