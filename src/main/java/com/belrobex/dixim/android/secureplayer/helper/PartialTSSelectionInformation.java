package com.belrobex.dixim.android.secureplayer.helper;

/**
 * The partial-TS (one-segment) selection information the native player reports, one value a
 * service as native code hands it over.
 */
public class PartialTSSelectionInformation {

	private final int[] values;

	public PartialTSSelectionInformation(int[] values) {
		this.values = values != null ? values : new int[0];
	}
}
