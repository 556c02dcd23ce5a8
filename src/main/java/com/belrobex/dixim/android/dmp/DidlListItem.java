/*
 * List row model that wraps a BookmarkEntry for display. It has mutable active and selected flags
 * and an optional DidlObjectInfo, attached later, that supplies the thumbnail. Titles are shown
 * after AribExternalCharConverter conversion, while getOriginalTitle returns the raw entry title.
 */
package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.util.AribExternalCharConverter;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.ListItem;

import java.io.Serializable;

public class DidlListItem extends ListItem implements Serializable {

    /**
     * Fixed so that serialized items stay readable after the class changes.
     */
    private static final long serialVersionUID = -5014614156856784950L;

    private BookmarkEntry item;
    private boolean active = false;
    private boolean selected = false;
    private int subIconId;

    /**
     * Null until setDidlInfo is called; getIconUrl returns null in that case.
     */
    private DidlObjectInfo didlInfo;

    public DidlListItem(BookmarkEntry info, int subIcon) {
        item = info;
        subIconId = subIcon;
    }

    BookmarkEntry getItem() {
        return item;
    }

    public String getObjectId() {
        return item.getContainerId();
    }

    public DidlObjectInfo getDidlInfo() {
        return didlInfo;
    }

    public String getUpnpClass() {
    	return item.getUdn();
    }

    public boolean isActive() {
        return active;
    }

    public void setDidlInfo(DidlObjectInfo info) {
        didlInfo = info;
    }

    public void setActive(boolean value) {
        active = value;
    }

    @Override
    public int getDefaultIconResourceId() {
        return PAppResources.drawable.K1;
    }

    @Override
    public IconType getIconType() {
        return IconType.THUMBNAIL;
    }

    @Override
    public String getIconUrl() {
        if (didlInfo == null) {
            return null;
        }
        return didlInfo.getThumbnailUrl();
    }

    public String getOriginalTitle() {
        return item.getTitle();
    }

    @Override
    public int getSubIconId() {
        // While selected, the V0 drawable replaces the sub icon given to the constructor.
        return (selected) ? PAppResources.drawable.V0 : subIconId;
    }

    @Override
    public String getTitle() {
        // The list shows the converted title; getOriginalTitle returns the entry's title
        // unchanged.
        return AribExternalCharConverter.getConverted(item.getTitle());
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean select) {
        selected = select;
    }

    @Override
    public boolean containDescription() {
        return false;
    }
}
