package com.belrobex.dixim.android.dmp;

import android.content.Context;

import com.belrobex.dixim.android.util.BrowseRequestInfo;

import java.io.Serializable;

/**
 * <code>RestrictedDmpItem</code>.
 * <p>
 * A browse item whose displayed values are masked.
 * </p>
 */
public class RestrictedDmpItem extends BrowseItem implements Serializable {

    /** Serialize version. */
    private static final long serialVersionUID = -2543866746599599184L;

    /** Replacement text of value. */
    private static final String MASK_TEXT = "*****";

    /**
     * Constructor.
     * 
     * @param parentObj
     *            the parent object(or <code>null</code>)
     * @param didlXml
     *            The DIDL-Lite XML for the object.
     * @param objIdx
     *            The object index (within <code>didlXml</code>).
     * @param requestInfo
     *            The browse request information.
     * @throws IllegalArgumentException
     *             when <code>getContentSummary</code> failed.
     */
    public RestrictedDmpItem(BrowseItem parentObj, String didlXml, int objIdx,
            BrowseRequestInfo requestInfo) throws IllegalArgumentException {
        // All values are replaced with MASK_TEXT.
        super(parentObj, didlXml, objIdx, requestInfo, true);
    }

    /**
     * Every text getter below returns MASK_TEXT whatever the summary holds, so the real values
     * parsed by the super constructor never reach the display.
     */
    @Override
    public String getAlbum() {
        return MASK_TEXT;
    }

    @Override
    public String getArtist() {
        return MASK_TEXT;
    }

    @Override
    public String getChannelName() {
        return MASK_TEXT;
    }

    @Override
    public String getChannelNr() {
        return MASK_TEXT;
    }

    @Override
    public String getDate() {
        return MASK_TEXT;
    }

    @Override
    public String getDescription() {
        return MASK_TEXT;
    }

    @Override
    public String getFirstInfo() {
        return MASK_TEXT;
    }

    @Override
    public String getFourthInfo() {
        return MASK_TEXT;
    }

    @Override
    public String getGenre() {
        return MASK_TEXT;
    }

    @Override
    public String getOriginalTitle() {
        return MASK_TEXT;
    }

    @Override
    public String getScheduledEndTime() {
        return MASK_TEXT;
    }

    @Override
    public String getScheduledStartTime() {
        return MASK_TEXT;
    }

    @Override
    public String getSecondInfo() {
        return MASK_TEXT;
    }

    /**
     * The context is not used, so no broadcast-type label is looked up for a masked item.
     */
    @Override
    public String getThirdInfo(Context context) {
        return MASK_TEXT;
    }

    @Override
    public String getTitle() {
        return MASK_TEXT;
    }

    @Override
    public String getTitleAtGridView() {
        return MASK_TEXT;
    }

    /**
     * The XML, icon, MIME and resource accessors return null rather than the mask.
     * createDidlObjectInfo calls these overridable getters, so its object carries nulls for these
     * fields and masks for the text fields.
     */
    @Override
    public String getDidlXml() {
        return null;
    }

    @Override
    public String getIconMimetype() {
        return null;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public String getResourceUrl() {
        return null;
    }

}
