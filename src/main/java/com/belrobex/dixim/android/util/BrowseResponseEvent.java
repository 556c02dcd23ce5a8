package com.belrobex.dixim.android.util;

import java.util.EventObject;

/**
 * Event carrying the outcome of a browse: the request ID it answers, an error type, the raw result
 * XML, the returned and total match counts, an update ID, and the request info that produced it.
 * All values are set once in the constructor and only read afterwards.
 */
public class BrowseResponseEvent extends EventObject {

	private static final long serialVersionUID = -1386767979544082218L;

	private int requestedId;
	private ErrorType errorType;
	private String xml;
	private int numberReturned;
	private int totalMatches;
	private int updateId;

    private BrowseRequestInfo requestedInfo;

	public BrowseResponseEvent(Object source, int requestedId, ErrorType error, String xml, int numberReturned, int totalMatches, int updateId, BrowseRequestInfo requestedInfo) {
		super(source);
		this.requestedId = requestedId;
		this.errorType = error;
		this.xml = xml;
		this.numberReturned = numberReturned;
		this.totalMatches = totalMatches;
		this.updateId = updateId;
        // Keeps the original request, so its parameters, such as start index and count, can be
        // read alongside the result counts.
        this.requestedInfo = requestedInfo;
	}
	public ErrorType getErrorType() {
		return errorType;
	}
	public int getNumberReturned() {
		return numberReturned;
	}
	public int getRequestedId() {
		return requestedId;
	}

	public BrowseRequestInfo getRequestedInfo() {
		return requestedInfo;
	}
	public int getTotalMatches() {
		return totalMatches;
	}
	public int getUpdateId() {
		return updateId;
	}
	public String getXml() {
		return xml;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
