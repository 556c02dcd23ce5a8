/*
 * Rewrites a content item's URL fields to loopback addresses through DidlParseUtil, but only when
 * its content_format contains the MIME type tested below; other items come back unchanged.
 */
package com.belrobex.dixim.android.util;

import java.util.Map;

/**
 * ローカル再生機能に関するユーティリティです。
 */
public class PlayLocalSecuredContents {

    /**
     * Modifies and returns the same map instance, and null input gives null. Each of res,
     * original_resource_url and thumbnail_url is rewritten only when it is present with a non-null
     * value.
     */
    public static Map<String, String> changeLoopBackIP(Map<String, String> item) {

        if (item == null) {
            return null;
        }

        String mimeType = item.get("content_format");

        if (mimeType == null || mimeType.contains("application/x-dixim-encrypted-dl-data") == false) {
            return item;
        }

        if (item.containsKey("content_format")) {
            item.put("content_format", DidlParseUtil.changeContentFormatToLoopBackIP(mimeType));
        }

        String originalResourceUrl = item.get("original_resource_url");
        if (originalResourceUrl != null && item.containsKey("original_resource_url")) {
            item.put("original_resource_url", DidlParseUtil.changeURLToLoopBackIP(originalResourceUrl));
        }

        String resuorceUrl = item.get("res");
        if (resuorceUrl != null && item.containsKey("res")) {
            item.put("res", DidlParseUtil.changeURLToLoopBackIP(resuorceUrl));
        }

        String thumbnailUrl = item.get("thumbnail_url");
        if (thumbnailUrl != null && item.containsKey("thumbnail_url")) {
            item.put("thumbnail_url", DidlParseUtil.changeURLToLoopBackIP(thumbnailUrl));
        }

        return item;
    }
}
