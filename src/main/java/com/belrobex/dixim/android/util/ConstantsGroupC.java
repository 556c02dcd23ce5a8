/*
 * Declares an empty final class with no fields or methods.
 */
package com.belrobex.dixim.android.util;

public final class ConstantsGroupC {
}
