/*
 * Selects resources that can be played over plain HTTP GET. isHttpGetPlayable rejects
 * restricted-secure, non-http-get, DLNA.ORG_CI=1 and DTCP/encrypted resources, and is used both as
 * the selection filter and by isValidSelection. Sorting moves resources whose UPnP class does not
 * match their content format behind those that do, while otherwise keeping the server's order.
 */
package com.belrobex.dixim.android.dmp.resselector;

import com.belrobex.dixim.android.util.DidlParseUtil;
import com.belrobex.dixim.android.util.ResInfo;

import java.util.List;

public class HttpGetResSelector extends BaseResSelector{

	public HttpGetResSelector(List<ResInfo> resources) {
		super(resources);

	}
	/**
	 * 再生可能なリソースがあるかを判定
	 * @param res
	 * @return
	 */
	public static boolean isHttpGetPlayable(ResInfo res) {
		// result is never changed, so reaching the end means every rejection test passed.
		boolean result = true;
		if (res == null) {
			return false;
		}
		
		//レストリクトなリソースか
		if (SecureDownloadResSelector.isRestrictedSecure(res)) {
			return false;
		}
		
		//http_getリソースか
		if (res.getProtocol() == null
				|| !res.getProtocol().startsWith("http-get")) {
			return false;
		}
		
		// DLNA.ORG_CI=1 のリソースは対象外
		try {
			String ci = DidlParseUtil.getValue(res.getAdditionalInfo(), "DLNA.ORG_CI");
			if (ci != null) {
				if ("1".equals(ci)) {
					return false;
				}
			}
		} catch (Exception e) {
			;
		}
		
		//mimetypeか
		if (res.getResourceMimetype() == null) {
			// When the resource has no MIME type, a DLNA.ORG_PN profile must be present for the
			// resource to count as playable.
			if (DidlParseUtil.getValue(res.getAdditionalInfo(), "DLNA.ORG_PN") == null) {
				return false;
			}
		} else {
			if (res.getResourceMimetype().equals(
					"application/x-dtcp1")
					|| res.getResourceMimetype().equals(
							"application/x-dixim-encrypted-dl-data")) {
				return false;
			}
		}
		
		return result;
	}
	
	/** 
	 * testResourcesからHTTP Getとして再生可能なリソースが含まれているかチェックする。
	 * 
	 * @param testResources
	 * @return
	 */
	public static boolean isValidSelection(List<ResInfo> testResources) {
		// いずれかにHTTP GET再生可能なリソースがあり、かつ、セキュア再生アイテムでない場合、有効とする
		return (hasPlayableHttpGetResource(testResources)) && !hasRestrictedSecure(testResources);
	}
	
	/**  
	 * 再生可能なリソースがあるかを判定
	 * @param testResources
	 * @return
	 */
	private static boolean hasPlayableHttpGetResource(List<ResInfo> testResources) {
		// The loop keeps scanning after a match, and the result is the same as stopping at the
		// first match.
		boolean result = false;
		if (testResources != null) {
			for (int i = 0; i < testResources.size(); i++) {
				ResInfo res = testResources.get(i);
				// HTTP GET の再生が可能であればtrue
				if (isHttpGetPlayable(res)) {
					result = true;
				}
			}
		}
		return result;
	}
	
	/** 
	 *  レストリクトなリソースがあるかを判定する
	 * @param testResources
	 * @return
	 */
	private static boolean hasRestrictedSecure(List<ResInfo> testResources) {
		// Only the MIME type is checked here. This is a narrower test than
		// SecureDownloadResSelector.isRestrictedSecure, which looks at the DLNA parameters.
		boolean result = false;
		if (testResources != null) {
			for (int i = 0; i < testResources.size(); i++) {
				ResInfo res = testResources.get(i);
				if (res.getResourceMimetype() != null && (res.getResourceMimetype().equals(
								"application/x-dtcp1")
						|| res.getResourceMimetype().equals(
								"application/x-dixim-encrypted-dl-data"))) {
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	protected int compareResources(ResInfo lhs, ResInfo rhs) {
		// マッチ専用プロパティを用いてのフォーマットチェックを行う
		// フォーマット不一致が続いた場合は、素直に再生してフォーマットエラーを返させる
		if (isFormatMismatch(lhs) && !isFormatMismatch(rhs))
			return 1;
		else if (isFormatMismatch(rhs) && !isFormatMismatch(lhs))
			return -1;
		else
			return 0;
	}
	
	/** 
	 * マッチのチェックに使った条件をもって同じチェックを行う
	 * @param res
	 * @return
	 */
	private boolean isFormatMismatch(ResInfo res) {
		// A null UPnP class counts as a mismatch. A class outside the video, audio and image
		// prefixes never does. Audio items also accept "application/ogg". getContentFormat must be
		// non-null whenever the class matches one of these prefixes.
		if (res.getUpnpClass() == null)
			return true;
		else if (res.getUpnpClass().startsWith("object.item.videoItem") 
				&& !res.getContentFormat().startsWith("video"))
			return true;
		else if (res.getUpnpClass().startsWith("object.item.audioItem") 
				&& !res.getContentFormat().startsWith("audio")
				&& !res.getContentFormat().startsWith("application/ogg"))
			return true;
		else if (res.getUpnpClass().startsWith("object.item.imageItem") 
				&& !res.getContentFormat().startsWith("image"))
			return true;
		else
			return false;
	}

	@Override
	protected boolean isSelectable(ResInfo res) {
		return isHttpGetPlayable(res);
	}
}
