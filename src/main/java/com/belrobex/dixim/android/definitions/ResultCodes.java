/*
 * Plain integer and string constants. Several share a value, for example code1000 and
 * codeAlias1000 are both 1000, so a switch cannot list them as separate cases.
 */
package com.belrobex.dixim.android.definitions;

public class ResultCodes {
	public final static int code1000 = 1000;
	public final static int code2000 = 2000;
	public final static int code3000 = 3000;
	public final static int code4000 = 4000;
	public final static int code5000 = 5000;
	public final static int code6000 = 6000;
	public final static int code10000 = 10000;
	public final static int code10 = 10;
	public final static String categoryService = "service";

	public final static int codeAlias1000 = 1000;
	public final static int codeOne = 1;
	public final static int code10001 = 10001;
	public static final String categoryOthers = "others";
}
