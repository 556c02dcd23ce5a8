/*
 * Read-only event that describes a transfer by source URL, target path and MIME type, all final.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventObject;

public class TransferDetailsEvent extends EventObject {
	
	private static final long serialVersionUID = -6545736354031301564L;
	
	private final String sourceUrl;
	private final String targetPath;
	private final String mimeType;

	/**
	 * All three String arguments come as sourceUrl, targetPath, mimeType, so swapping them
	 * compiles unnoticed.
	 */
	public TransferDetailsEvent(Object source, String sourceUrl, String targetPath, String mimeType) {
		super(source);
		this.sourceUrl = sourceUrl;
		this.targetPath = targetPath;
		this.mimeType = mimeType;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}
}
