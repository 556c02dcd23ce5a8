/*
 * Declares an empty final class that holds no constants or other members.
 */
package com.belrobex.dixim.android.dmp;

public final class DmpConstants {
}
