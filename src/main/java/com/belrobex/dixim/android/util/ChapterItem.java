/*
 * Plain holder for one chapter's name and its start time in milliseconds.
 */
package com.belrobex.dixim.android.util;

public class ChapterItem {
	public String name;
	public int    timeCodeMsec;
}
