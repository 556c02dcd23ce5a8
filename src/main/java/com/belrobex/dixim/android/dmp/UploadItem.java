/*
 * Turns a DIDL item, or raw values, into an upload entry for UploadTask. It keeps the item's local
 * path as the object id, along with its MIME type, the decoded local file path and the DLNA
 * profile name.
 */
package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlParseUtil;
import com.belrobex.dixim.android.util.ProgressItem;

import java.net.URLDecoder;

public class UploadItem extends ProgressItem {
	String objectId = null;
	String mimeType = null;
	String filePath = null;
	String dlnaPn = null;
	
	public String getDlnaPn() {
		return dlnaPn;
	}

	public String getObjectId2() {
		return objectId;
	}

	@Override
	public String getPath() {
		return filePath;
	}

	@Override
	public String getResourceMimetype() {
		return mimeType;
	}

	public UploadItem(DidlItemInfo item) {
		super(item);
		objectId =item.getLocalPath();
		mimeType = item.getResourceMimetype();
		
		filePath = item.getResourceUrl();
		if(filePath.startsWith("file://")){
			try {
				filePath = URLDecoder.decode(filePath.substring(7),"UTF-8");//.file://が邪魔なので削除
			} catch (Exception e) {
				e.printStackTrace();
				filePath = null;
			}
		}else{
			filePath = null;
		}
		
		dlnaPn = DidlParseUtil.getValue(item.getAdditionalInfo(), "DLNA.ORG_PN");
	}

	/**
	 * Has no source item, so dlnaPn stays null.
	 */
	public UploadItem(String localPath, String resourceUrl, String resourceMimetype) {
		super((DidlObjectInfo) null);
		
		objectId = localPath;
		mimeType = resourceMimetype;
		if(resourceUrl.startsWith("file://")){
			try {
				filePath = URLDecoder.decode(resourceUrl.substring(7),"UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			filePath = null;
		}
	}

}
