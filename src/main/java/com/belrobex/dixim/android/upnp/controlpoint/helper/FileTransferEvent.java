/*
 * Read-only event that describes a file transfer by its remote URL, file name and local path. All
 * three are final and set once.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventObject;

public class FileTransferEvent extends EventObject {

	private final String remoteUrl;
	private final String fileName;
	private final String localPath;
	private static final long serialVersionUID = 1184874356614183573L;

	/**
	 * All three String arguments come in the order remoteUrl, fileName, localPath, so swapping two
	 * of them compiles unnoticed.
	 */
	public FileTransferEvent(Object source, String remoteUrl, String fileName, String localPath) {
		super(source);
		this.remoteUrl = remoteUrl;
		this.fileName = fileName;
		this.localPath = localPath;
	}

	public String getFileName() {
		return fileName;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

}
