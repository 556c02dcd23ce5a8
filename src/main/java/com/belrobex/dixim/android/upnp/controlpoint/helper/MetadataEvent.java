/*
 * Read-only event that carries track metadata (title, artist, album, art URI) together with a code
 * and an ErrorType.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.ErrorType;

import java.util.EventObject;

public class MetadataEvent extends EventObject {

	private static final long serialVersionUID = -8226466909009426902L;
	/**
	 * Unlike several sibling events, this field has no NONE default, although the constructor sets
	 * it anyway.
	 */
	private ErrorType errorType;
	private String title;
	private int code;
	private String artist;
	private String album;
	private String artUri;
	
	/**
	 * Title, artist, album and artUri are four Strings in a row, so the compiler cannot catch
	 * arguments given in the wrong order.
	 */
	public MetadataEvent(Object source, int code, ErrorType errorType, String title, String artist, String album, String artUri) {
		super(source);
		this.code = code;
		this.errorType = errorType;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.artUri = artUri;
	}

	public String getArtist() {
		return artist;
	}


	public ErrorType getErrorType() {
		return errorType;
	}

	public String getTitle() {
		return title;
	}

	public int getCode() {
		return code;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtUri() {
		return artUri;
	}
	
}
