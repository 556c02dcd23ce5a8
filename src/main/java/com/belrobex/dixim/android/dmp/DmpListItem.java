/*
 * A list entry for one content object on a media server, created from a server UDN, object id and
 * title. Most accessors return null or false until setDidlObjectInfo supplies the parsed DIDL
 * object. After that, metadata and the resource list are built lazily from that object's XML and
 * index, then cached in fields. sortResources rebuilds the DIDL object from fresh metadata. For
 * content whose MIME type marks it as DTCP-protected or dixim-encrypted, it then reorders the
 * resources, either by the requested resource's URL or by a default comparator.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;
import android.widget.Toast;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.AribExternalCharConverter;
import com.belrobex.dixim.android.util.BrowseResponseEvent;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.ListItem;
import com.belrobex.dixim.android.util.ResInfo;
import com.belrobex.dixim.android.util.customize.CustomResInfoSelectedComparator;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DmpListItem extends ListItem implements Serializable
{
	private static final long serialVersionUID = 5023100337124383159L;

	private String serverUdn = null;
	private DidlObjectInfo didlObjectInfo = null;
	private BrowseResponseEvent browseEvent = null;
	private Map<String, String> metadata = null;
	/**
	 * Cache for getResInfoList, filled on its first call after a DIDL object is set. Nothing in
	 * this class resets it, so a later setDidlObjectInfo or sortResources keeps the list that was
	 * parsed first.
	 */
	List<ResInfo> resInfoList = null;

	private String objectId = null;
	private String title = null;

	public DmpListItem(
		String _serverUdn,
		String _objectId,
		String _title)
	{
		serverUdn = _serverUdn;
		objectId = _objectId;
		title = _title;
	}

	public DidlObjectInfo getDidlObjectInfo()
	{
		return didlObjectInfo;
	}

	public java.lang.Integer
	getParentalRating()
	{
		if (didlObjectInfo == null) {
			return null;
		}
		return didlObjectInfo.getParentalRate();
	}

	public List<ResInfo> 
	getResInfoList()
	{
		if (didlObjectInfo == null) {
			return null;
		}

		if (resInfoList == null) {
			// Parsing needs the UPnP class, so getUpnpClass runs first and may fill the metadata
			// cache from the same XML.
			resInfoList = ResInfo.parseResInfoList(
				didlObjectInfo.getDidlXml(),
				didlObjectInfo.getIndexInXml(),
				getUpnpClass());
		}
		return resInfoList;
	}

	public BrowseResponseEvent
	getBrowseEvent()
	{
		return browseEvent;
	}

	public String 
	getServerUdn()
	{
		return serverUdn;
	}

	public boolean
	hasResourceUrl()
	{
		if (didlObjectInfo == null) {
			return false;
		}

		return (didlObjectInfo.getResourceUrl() != null);
	}

	public void
	sortResources(
		Context _context,
		ResInfo _resInfo)
	{
		if (didlObjectInfo == null) {
			return;
		}

		Map<String, String> metaDataTmp = 
			DmpHelper.getContentSummary(didlObjectInfo.getDidlXml(),
				didlObjectInfo.getIndexInXml());

		// A null summary leaves both the metadata cache and the DIDL object untouched.
		if (metaDataTmp == null) {
			return;
		}

		if (metadata != null) {
			metadata.clear();
		}
		// The cache becomes a new HashMap copied from the summary. Clearing the old map first only
		// affects code that still holds a reference to it.
		metadata = new HashMap<String,String>(metaDataTmp);

		boolean existVendorTag = 
			DmpHelper.hasVendorCapability(getServerUdn());
		boolean existModelNameC01AS = 
			DmpHelper.hasModelPrefixC01AS(getServerUdn());

		// Replaces the DIDL object with one built from the refreshed metadata and the server's
		// vendor and model flags. The XML and both indexes carry over from the old object.
		didlObjectInfo = new DidlObjectInfo(
			getServerUdn(),
			didlObjectInfo.getDidlXml(),
			didlObjectInfo.getIndexInXml(),
			didlObjectInfo.getIndexObjectInContainer(),
			metadata,
			existVendorTag,
			existModelNameC01AS);

		// Only DTCP or dixim-encrypted content is reordered; any other MIME type keeps the rebuilt
		// object's resource order.
		if (didlObjectInfo.getMimeType().contains("application/x-dtcp1") ||
			didlObjectInfo.getMimeType().contains("application/x-dixim-encrypted-dl-data")) {

			Comparator<ResInfo> comparator = null;

			boolean existResInfo = didlObjectInfo.containsResInfoList(_resInfo);

			// When the requested resource is not among this object's resources, a toast appears
			// only if one was actually requested (non-null). In both cases the default comparator
			// from DmpHelper2 is used instead.
			if (existResInfo == true) {
				comparator = new CustomResInfoSelectedComparator(_resInfo.getResourceUrl());

			} else {
				if (_resInfo != null) {
					Toast.makeText(_context, R.string.selected_res_unavailable, Toast.LENGTH_LONG).show();
				}

				comparator = com.belrobex.dixim.android.dmp.customize.DmpHelper2.createResInfoComparator(_context, false);
			}


			didlObjectInfo.sortRes(comparator);
		}
	}

	public Long
	getCleartextSize()
	{
		if (didlObjectInfo == null) {
			return null;
		}
		// Shares the lazily loaded metadata cache with getUpnpClass.
		if(metadata == null)
		{
			metadata = DmpHelper.getContentSummary(
				didlObjectInfo.getDidlXml(),
				didlObjectInfo.getIndexInXml());
		}
		if(metadata == null)
		{
			return didlObjectInfo.getCleartextSize();
		}

		// The DIDL object's own size takes priority. Otherwise the dlna:cleartextSize metadata
		// value is parsed as a decimal long: "1048576" gives 1048576L, and a non-numeric value
		// throws NumberFormatException.
		if(didlObjectInfo.getCleartextSize() != null)
		{
			return didlObjectInfo.getCleartextSize();
		}
		else if(metadata.get("dlna:cleartextSize") == null)
		{
			return null;
		}

		return Long.parseLong(
			metadata.get("dlna:cleartextSize"));
	}


	@Override
	public int 
	getDefaultIconResourceId()
	{
		return R.drawable.default_content_icon;
	}

	@Override
	public IconType 
	getIconType()
	{
		return IconType.THUMBNAIL;
	}

	@Override
	public String 
	getIconUrl()
	{
		if (didlObjectInfo == null) {
			return null;
		}
		return didlObjectInfo.getThumbnailUrl();
	}

	public String
	getMimeType()
	{
		if (didlObjectInfo == null) {
			return null;
		}
		return didlObjectInfo.getMimeType();
	}

	public String 
	getObjectId()
	{
		return objectId;
	}

	@Override
	public int getSubIconId()
	{
		return 0;
	}

	@Override
	public String 
	getTitle()
	{
		// The title is stored raw and converted on every call.
		return AribExternalCharConverter.getConverted(title);
	}

	public String 
	getUpnpClass()
	{
		if (didlObjectInfo == null) {
			return null;
		}

		// Fills the shared metadata cache on first use. A null summary leaves it null, so the
		// parse is tried again on the next call.
		if (metadata == null) {
			metadata = DmpHelper.getContentSummary(
				didlObjectInfo.getDidlXml(),
				didlObjectInfo.getIndexInXml());
		}

		if (metadata == null) {
			return null;
		}
		
		return metadata.get("upnp:class");
	}

	public void setDidlObjectInfo(DidlObjectInfo _didlObjectInfo)
	{
		didlObjectInfo = _didlObjectInfo;
	}
	
	public void setBrowseEvent(BrowseResponseEvent _event)
	{
		browseEvent = _event;
	}

	@Override
	public boolean 
	containDescription() 
	{
		return true;
	}
}
