/*
 * Builds a CopiedDidlObjectInfo from an existing item, bound to one chosen resource, either from a
 * ResInfo or from the resource fields given one by one. The ResInfo overload unpacks its fields
 * and delegates, so both paths produce the same kind of copy.
 */
package com.belrobex.dixim.android.util;

import com.belrobex.dixim.android.dmp.CopiedDidlObjectInfo;

/**
 * Makes the copy of a DidlObjectInfo that is handed to a download service, tied to one chosen
 * resource.
 */
public class DidlObjectInfoFactory {

	public static DidlObjectInfo create(DidlObjectInfo info, ResInfo res) {
		// The three transfer-mode Booleans are unboxed here, so a null one throws a
		// NullPointerException.
		return create(info, res.getResourceUrl(), res.getResourceMimetype(), res.getAdditionalInfo(),
				res.getSize(), res.getCleartextSize(),
				res.getIsSupportedTransferModeStreaming().booleanValue(),
				res.getIsSupportedTransferModeInteractive().booleanValue(),
				res.getIsSupportedTransferModeBackground().booleanValue());
	}

	public static DidlObjectInfo create(DidlObjectInfo info, String resourceUrl, String resourceMimetype,
			String additionalInfo, Long size, Long cleartextSize, boolean isSupportedTransferModeStreaming,
			boolean isSupportedTransferModeInteractive, boolean isSupportedTransferModeBackground) {
		CopiedDidlObjectInfo copy = new CopiedDidlObjectInfo(info, resourceUrl, resourceMimetype, additionalInfo,
				size, isSupportedTransferModeStreaming, isSupportedTransferModeInteractive,
				isSupportedTransferModeBackground);
		// The cleartext size is not a constructor argument, so it is set on the copy afterwards.
		copy.setCleartextSize(cleartextSize);
		return copy;
	}
}
