/*
 * Placeholder list row with no device or object ID, using the default list icon. Its title and
 * every info slot show the "*****" marker.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;

public class EmptyDidlItem extends DmpListItem {
    private static final long serialVersionUID = 5205108249428721642L;
    /**
     * Shared marker text; the constructor passes it as the title and each info getter returns it.
     */
    public final static String PLACEHOLDER = "*****";

    public EmptyDidlItem() {
        super(null, null, PLACEHOLDER);
    }

    @Override
    public boolean containDescription() {
        return true;
    }

    @Override
    public int getDefaultIconResourceId() {
        return AppResources.drawable.list_item_default_icon;
    }

    @Override
    public String getFirstInfo() {
        return PLACEHOLDER;
    }

    @Override
    public String getFourthInfo() {
        return PLACEHOLDER;
    }

    @Override
    public String getSecondInfo() {
        return PLACEHOLDER;
    }

    @Override
    public String getThirdInfo(Context context) {
        return PLACEHOLDER;
    }

}
