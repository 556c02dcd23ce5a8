/*
 * Holds the property filter string, built once by DmpHelper2.getRequestedFilter when this class is
 * initialized.
 */
package com.belrobex.dixim.android.dmp.customize;

public class DmpFilterConstants {
    public static final String PROPERTY_FILTER = DmpHelper2.getRequestedFilter();
}
