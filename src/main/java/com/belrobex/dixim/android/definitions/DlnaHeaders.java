/*
 * Holds one fixed DLNA header string listing the document and protocol versions it declares.
 */
package com.belrobex.dixim.android.definitions;

public class DlnaHeaders {
    private static final String DLNA_DOC_VERSION = "DLNADOC/1.50";
    public static final String DLNA_DOC_HEADER = "DLNADOC/1.50 UPnP/1.0 JLABSDOC/1.0";
}
