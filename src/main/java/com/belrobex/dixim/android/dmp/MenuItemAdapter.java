/*
 * Draws MenuItem objects as list rows, each with an optional left icon and a title whose enabled
 * state follows the item. An item id of 0 marks a separator: it gets its own background and cannot
 * be tapped, because isEnabled checks the id and areAllItemsEnabled returns false. Disabled items
 * get a color background, while enabled ones are transparent.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

    /**
     * メニューの選択肢を描くAdapter
     */
    class MenuItemAdapter extends ArrayAdapter<MenuItem> {

        private int layoutResId;
        private LayoutInflater inflater;

        public MenuItemAdapter(Context context, int resource, List<MenuItem> objects) {
            super(context, resource, objects);
            layoutResId = resource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as-is; a new one is inflated with no parent.
            View view = convertView != null ? convertView : inflater.inflate(layoutResId, null);

            MenuItem item = getItem(position);

            {
                TextView textView = (TextView) view.findViewById(R.id.R4);
                // アイコンの設定
                if (item.getIcon() != null) {
                    Drawable icon = item.getIcon();
                    // setCompoundDrawables draws using the drawable's own bounds, so they are set
                    // to its intrinsic size; without bounds the icon would not appear.
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                    textView.setCompoundDrawables(icon, null, null, null);
                } else {
                    // Clearing the icon keeps a recycled row from showing the previous item's
                    // icon.
                    textView.setCompoundDrawables(null, null, null, null);
                }

                // タイトルの設定
                textView.setText(item.getTitle());
                textView.setEnabled(item.isEnabled());
            }

            // セパレータの設定
            if (item.getItemId() == 0) {
                // A separator returns before the enabled-based background is applied.
                view.setBackgroundResource(R.drawable.F0);
                return view;
            }

            if (item.isEnabled()) {
                view.setBackgroundColor(Color.TRANSPARENT);
            } else {
                view.setBackgroundResource(R.color.o);
            }

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // リストビューでアイテムが押されないようにする
            MenuItem item = getItem(position);
            // areAllItemsEnabled returns false, so the ListView asks this method for each position
            // and rows with id 0 cannot be clicked.
            return item.getItemId() != 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    } // end of MenuItemAdapter
