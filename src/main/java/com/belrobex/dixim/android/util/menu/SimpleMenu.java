/*
 * SimpleMenu implements android.view.Menu over one ArrayList that add fills with inner
 * SimpleMenuItem objects, each built from the group id, item id, order and title it was given.
 * Items are non-static inner objects, so they share the menu's Context to turn title and icon
 * resource ids into text and drawables. Group calls walk the whole list and change every item
 * whose group id matches, while a lookup by id returns the first match. Calls the class does not
 * back either throw UnsupportedOperationException (sub menus, intent options, action views and
 * providers) or do nothing and report false or null.
 */
package com.belrobex.dixim.android.util.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A flat menu held as a list, for menus that are shown in a view of the app's own (a drawer list)
 * rather than by the system: MenuInflater.inflate fills it, findItem/getItem read it. Items are
 * kept in insertion order. Sub menus, action views and shortcuts are not supported.
 */
public class SimpleMenu implements Menu {
    /**
     * Turns string resource ids into text in add and setTitle, and drawable ids into icons in
     * getIcon.
     */
    private final Context context;
    /**
     * List order is the only order: getItem(index) indexes it directly, and the order argument of
     * add never moves an item.
     */
    private final List<SimpleMenuItem> items = new ArrayList<SimpleMenuItem>();

    public SimpleMenu(Context context) {
        this.context = context;
    }

    /**
     * Menu.NONE is 0, so items added this way all get item id 0 and group 0, and findItem(0)
     * returns the first of them.
     */
    @Override
    public MenuItem add(CharSequence title) {
        return add(NONE, NONE, NONE, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(NONE, NONE, NONE, titleRes);
    }

    /**
     * The title is resolved through context.getText when the item is added, so the item stores
     * text and not the resource id.
     */
    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, context.getText(titleRes));
    }

    /**
     * Duplicate item ids are accepted; each call appends a new item, even for an id already
     * present.
     */
    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        SimpleMenuItem item = new SimpleMenuItem(groupId, itemId, order, title);
        items.add(item);
        return item;
    }

    /**
     * Every addSubMenu overload throws, which matches hasSubMenu returning false on every item.
     */
    @Override
    public SubMenu addSubMenu(CharSequence title) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
            Intent intent, int flags, MenuItem[] outSpecificItems) {
        throw new UnsupportedOperationException();
    }

    /**
     * findItem gives the first item with the id, or null when there is none, and
     * ArrayList.remove(null) then finds nothing. So an unknown id leaves the list unchanged, and
     * only the first of several items sharing an id is removed.
     */
    @Override
    public void removeItem(int id) {
        items.remove(findItem(id));
    }

    @Override
    public void removeGroup(int groupId) {
        // The iterator's own remove is used because removing through the list inside a for-each
        // loop would throw ConcurrentModificationException.
        for (Iterator<SimpleMenuItem> i = items.iterator(); i.hasNext(); ) {
            if (i.next().groupId == groupId) {
                i.remove();
            }
        }
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        // Sets checkable on every item of the group; checked states are left as they are.
        for (SimpleMenuItem item : items) {
            if (item.groupId == group) {
                item.setCheckable(checkable);
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        // Hidden items stay in the list, so size and getItem still count and return them.
        for (SimpleMenuItem item : items) {
            if (item.groupId == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (SimpleMenuItem item : items) {
            if (item.groupId == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        // Returns true at the first visible item; an empty menu, or one whose items are all
        // hidden, gives false.
        for (SimpleMenuItem item : items) {
            if (item.visible) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MenuItem findItem(int id) {
        // Linear scan in insertion order: with duplicate ids the earliest added item wins, and a
        // missing id gives null.
        for (SimpleMenuItem item : items) {
            if (item.itemId == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // Indexes the list directly, so an index outside 0..size()-1 throws
        // IndexOutOfBoundsException.
        return items.get(index);
    }

    /**
     * The menu shows nothing by itself, so there is nothing to close.
     */
    @Override
    public void close() {
    }

    /**
     * No shortcut key is ever matched: items store their shortcut characters, but this lookup and
     * isShortcutKey always report false.
     */
    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Items are not dispatched from here; identifier actions always report false.
     */
    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return false;
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }

    /**
     * Visible and enabled start true, and checkable and checked start false; every setter returns
     * this, so calls can be chained.
     */
    private class SimpleMenuItem implements MenuItem {
        /**
         * Group id, item id and order are fixed at construction; only the title, icons, intent,
         * shortcuts and flags change afterwards.
         */
        private final int groupId;
        private final int itemId;
        private final int order;
        private CharSequence title;
        private CharSequence titleCondensed;
        private Drawable icon;
        /**
         * A drawable resource id waiting to be loaded by getIcon; 0 means no load is pending.
         */
        private int iconRes;
        private Intent intent;
        private char numericShortcut;
        private char alphabeticShortcut;
        private boolean checkable;
        /**
         * setChecked stores the value whether or not the item is checkable.
         */
        private boolean checked;
        private boolean visible = true;
        private boolean enabled = true;

        SimpleMenuItem(int groupId, int itemId, int order, CharSequence title) {
            this.groupId = groupId;
            this.itemId = itemId;
            this.order = order;
            this.title = title;
        }

        @Override
        public int getItemId() {
            return itemId;
        }

        @Override
        public int getGroupId() {
            return groupId;
        }

        @Override
        public int getOrder() {
            return order;
        }

        @Override
        public MenuItem setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        @Override
        public MenuItem setTitle(int title) {
            // Resolves the resource at once, the same way add does.
            return setTitle(context.getText(title));
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public MenuItem setTitleCondensed(CharSequence title) {
            titleCondensed = title;
            return this;
        }

        @Override
        public CharSequence getTitleCondensed() {
            // Without a condensed title, the full title is returned, so callers get a value
            // whenever a title exists.
            return (titleCondensed != null) ? titleCondensed : title;
        }

        @Override
        public MenuItem setIcon(Drawable icon) {
            this.icon = icon;
            // Clearing iconRes keeps a pending resource from replacing this drawable when getIcon
            // runs.
            iconRes = 0;
            return this;
        }

        @Override
        public MenuItem setIcon(int iconRes) {
            // Clearing the drawable makes getIcon load the new resource instead of returning an
            // older icon.
            icon = null;
            this.iconRes = iconRes;
            return this;
        }

        /** A resource icon is loaded on first use. */
        @Override
        public Drawable getIcon() {
            // After setIcon(res), the first call loads through context.getDrawable and sets
            // iconRes to 0, so later calls return the same cached Drawable without loading again.
            // With neither a drawable nor a resource set, null is returned.
            if (icon == null && iconRes != 0) {
                icon = context.getDrawable(iconRes);
                iconRes = 0;
            }
            return icon;
        }

        @Override
        public MenuItem setIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        @Override
        public Intent getIntent() {
            return intent;
        }

        @Override
        public MenuItem setShortcut(char numericChar, char alphaChar) {
            // Both characters are stored and returned by their getters, but the menu's
            // performShortcut never reads them.
            numericShortcut = numericChar;
            alphabeticShortcut = alphaChar;
            return this;
        }

        @Override
        public MenuItem setNumericShortcut(char numericChar) {
            numericShortcut = numericChar;
            return this;
        }

        @Override
        public char getNumericShortcut() {
            return numericShortcut;
        }

        @Override
        public MenuItem setAlphabeticShortcut(char alphaChar) {
            alphabeticShortcut = alphaChar;
            return this;
        }

        @Override
        public char getAlphabeticShortcut() {
            return alphabeticShortcut;
        }

        @Override
        public MenuItem setCheckable(boolean checkable) {
            this.checkable = checkable;
            return this;
        }

        @Override
        public boolean isCheckable() {
            return checkable;
        }

        @Override
        public MenuItem setChecked(boolean checked) {
            this.checked = checked;
            return this;
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public MenuItem setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public MenuItem setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean hasSubMenu() {
            // Since every addSubMenu overload of the menu throws, no item ever has a sub menu.
            return false;
        }

        @Override
        public SubMenu getSubMenu() {
            return null;
        }

        @Override
        public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
            return this;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            return null;
        }

        /**
         * Show-as-action values are accepted and dropped; setShowAsActionFlags still returns this
         * for chaining.
         */
        @Override
        public void setShowAsAction(int actionEnum) {
        }

        @Override
        public MenuItem setShowAsActionFlags(int actionEnum) {
            return this;
        }

        /**
         * Action views are refused with UnsupportedOperationException, while the matching getters
         * return null and expand and collapse report false.
         */
        @Override
        public MenuItem setActionView(View view) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MenuItem setActionView(int resId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public View getActionView() {
            return null;
        }

        @Override
        public MenuItem setActionProvider(ActionProvider actionProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ActionProvider getActionProvider() {
            return null;
        }

        @Override
        public boolean expandActionView() {
            return false;
        }

        @Override
        public boolean collapseActionView() {
            return false;
        }

        @Override
        public boolean isActionViewExpanded() {
            return false;
        }

        @Override
        public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
            return this;
        }
    }
}
