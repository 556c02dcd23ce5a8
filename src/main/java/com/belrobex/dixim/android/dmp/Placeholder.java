/*
 * Declares an empty final class with no members or behavior.
 */
package com.belrobex.dixim.android.dmp;

public final class Placeholder {
}
