/*
 * Holds one downloadable entry's name, URL, checksum, cached flag and local file path, all set
 * once in the constructor and only read afterwards.
 */
package com.belrobex.dixim.android.dmp;

import java.io.File;

public class DownloadItem {

	private String name;
	private String url;
	private String checksum;
	/**
	 * A boxed Boolean, so it may be null as well as true or false; getCached hands it back
	 * unchanged.
	 */
	private Boolean cached;
	private String localPath;

	/* **************************************************************** */

	public DownloadItem ( String name, String url, String checksum, Boolean cached, String localPath ) {

		this.name = name;
		this.url = url;
		this.checksum = checksum;
		this.cached = cached;

		// A null or empty path leaves localPath null; any other value is made absolute, so a
		// relative path such as "a/b" resolves against the process working directory.
		if ( null != localPath && !localPath.equals("") ) {
			File file = new File ( localPath );
			this.localPath = file.getAbsolutePath();
		}

	}

	/* **************************************************************** */

	public String getLocalPath () {

		return this.localPath;

	}

/* **************************************************************** */

	public String getUrl() {
		return url;
	}

	/* **************************************************************** */

	public String getChecksum() {
		return checksum;
	}

	/* **************************************************************** */

	public String getName() {
		return name;
	}

	/* **************************************************************** */

	public Boolean getCached () { return cached; }

	/* **************************************************************** */

}
