/*
 * Serializable description of one browse request: device UDN, object ID, result filter, paging
 * start index and request count, and sort criteria.
 */
package com.belrobex.dixim.android.util;

import java.io.Serializable;

public class BrowseRequestInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String udn;
	private String objectId;
	private String filter;
	private int startIndex;
	private int requestCount;
	private String sortCriteria;
	
	public BrowseRequestInfo(String udn, String objectId, String filter, int startIndex, int requestCount, String sortCriteria) {
		super();
		this.udn = udn;
		this.objectId = objectId;
		this.filter = filter;
		this.startIndex = startIndex;
		this.requestCount = requestCount;
		this.sortCriteria = sortCriteria;
	}
	/**
	 * Shorter form for requests with no paging or ordering: start index and count become 0, and
	 * sort criteria becomes the empty string rather than null.
	 */
	public BrowseRequestInfo(String udn, String objectId, String filter) {
		this.udn = udn;
		this.objectId = objectId;
		this.filter = filter;
		startIndex = 0;
		requestCount = 0;
		sortCriteria = "";
	}
	public String getFilter() {
		return filter;
	}
	public String getObjectId() {
		return objectId;
	}
	public int getRequestCount() {
		return requestCount;
	}
	public String getSortCriteria() {
		return sortCriteria;
	}
	public int getStartIndex() {
		return startIndex;
	}
	public String getUdn() {
		return udn;
	}
	
	
}
