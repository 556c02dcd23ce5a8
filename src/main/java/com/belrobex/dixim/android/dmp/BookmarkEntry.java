package com.belrobex.dixim.android.dmp;

import java.io.Serializable;

/**
 * One row of the bookmark table: a container of a server, with its title.
 */
public class BookmarkEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String title;
	private final String udn;
	private final String containerId;

	public BookmarkEntry(String title, String udn, String containerId) {
		this.title = title;
		this.udn = udn;
		this.containerId = containerId;
	}

	public String getTitle() {
		return title;
	}

	public String getUdn() {
		return udn;
	}

	public String getContainerId() {
		return containerId;
	}
}
