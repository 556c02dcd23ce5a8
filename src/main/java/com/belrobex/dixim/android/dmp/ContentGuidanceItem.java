/*
 * Base for one entry of the content guidance dialog. Subclasses decide whether they apply to a
 * list item and supply label, view type and priority. onSelected runs when the dialog is dismissed
 * with this entry chosen, and the attach and dismiss hooks do nothing unless overridden.
 */
package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.util.ListItem;

public abstract class ContentGuidanceItem {

	/*
	 * Override optional
	 */
	public void onDialogDismissed() {}
	public void onDialogAttached(ContentGuidanceManager.GuidanceDialog dialog, ListItem contextItem) {}
	
	/*
	 * Override mandatory
	 */
	public abstract boolean isApplicable(ListItem contextItem);
	public abstract void onSelected(ListItem contextItem);
	public abstract int getLabelResId();
	public abstract int getViewType(boolean focusable);
	public abstract float getPriority();
	
}
