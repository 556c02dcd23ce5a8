/*
 * Picks the ResInfo entries that the resource menu should hide and returns them in a new list,
 * leaving the input list unchanged. getRemovedList runs a set of per-entry tests, each returning
 * true to hide. It also hides isDiximRaAacContents entries when the list holds both
 * isDiximRaAacContents and isDiximMpRaAacContents entries. A last pass hides two DTCP profile
 * names.
 */
package com.belrobex.dixim.android.util.customize;

import android.os.Build;

import com.belrobex.dixim.android.util.DidlParseUtil;
import com.belrobex.dixim.android.util.ResInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * メニューとして表示させないResInfoのリスト
 */
public class RemovedResInfo {

	/**
	 * DLNA.ORG_PN values hidden by the final pass of getRemovedList, regardless of the other
	 * tests.
	 */
	public static final String DTCP_MPEG_TS_JP_AAC_T = "DTCP_MPEG_TS_JP_AAC_T";
	public static final String DTCP_MPEG_TS_SD_JP_MPEG1_L2_T = "DTCP_MPEG_TS_SD_JP_MPEG1_L2_T";
	private static final String RESOLUTION_1440x1080 = "1440x1080";

    /**
     * メニューに表示させないリソースの一覧を返す。
     * @param list
     * @return
     */
	public static List<ResInfo> getRemovedList(List<ResInfo> list) {
		List<ResInfo> r_list = new ArrayList<ResInfo>();
		
		// Both branches run the same tests; the first one only adds isDiximRaAacContents as a
		// further reason to hide.
		if (containsDiximRaAac(list) && containsDiximMpRaAac(list)) {
			// RAAAC及びMPRAAACが両方含まれる場合は、RAAACのメニューを表示させない
			for (ResInfo resInfo : list) {
				if (resInfo.isDiximRaAacContents()
						|| isDisableWhenDRContents(resInfo)	// DR有効時のDiXiM非対応リソースをメニュー非表示に
						|| isThumbnailForVideo(resInfo)	// 静止画取得リソースをメニュー非表示に
						|| isDisableWhenMpegTSJPT(resInfo)	// MPEG_TS_JP_T対応リソースをメニュー非表示に
						|| isDisableWhenAvctsjpaact(resInfo) 	// 特定端末ではAVCリソースをメニュー非表示に
						|| isDisableWhenDiximRaContents(resInfo)	// 1440x1080は非表示
						|| isNotDtcp1(resInfo)
						) {
					r_list.add(resInfo);
				}
			}
		} else {
			for (ResInfo resInfo : list) {
				if (isDisableWhenDRContents(resInfo)	// DR有効時のDiXiM非対応リソースをメニュー非表示に
					|| isThumbnailForVideo(resInfo)	// 静止画取得リソースをメニュー非表示に
					|| isDisableWhenMpegTSJPT(resInfo)	// MPEG_TS_JP_T対応リソースをメニュー非表示に
					|| isDisableWhenAvctsjpaact(resInfo) 	// 特定端末ではAVCリソースをメニュー非表示に
					|| isDisableWhenDiximRaContents(resInfo)	// 1440x1080は非表示
					|| isNotDtcp1(resInfo)
					) {
					r_list.add(resInfo);
				}
			}
		}

		// This pass runs over the whole list again, so an entry already added above that also
		// carries one of these profile names appears twice in the result.
		for (ResInfo resInfo : list) {
			String pn = DidlParseUtil.getValue(resInfo.getAdditionalInfo(),
					"DLNA.ORG_PN");
			if (pn != null) {
				if (pn.equals(DTCP_MPEG_TS_JP_AAC_T) || pn.equals(DTCP_MPEG_TS_SD_JP_MPEG1_L2_T)) {
					r_list.add(resInfo);
				}
			}
		}

		return r_list;
	}

	/**
	 * リソース一覧にRAAACが含まれているかどうか判定する。
	 * @param list
	 * @return true:RAAACを含むとき
	 */
	private static boolean containsDiximRaAac(List<ResInfo> list) {
		// A null or empty list reports false.
		if (null == list || 0 >= list.size()) {
			return false;
		}

		for (ResInfo resInfo : list) {
			if (resInfo.isDiximRaAacContents()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * リソース一覧にMPRAAACが含まれているかどうか判定する。
	 * @param list
	 * @return true:MPRAAACを含むとき
	 */
	private static boolean containsDiximMpRaAac(List<ResInfo> list) {
		if (null == list || 0 >= list.size()) {
			return false;
		}

		for (ResInfo resInfo : list) {
			if (resInfo.isDiximMpRaAacContents()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * DR有効時のDiXiM非対応リソースをメニュー非表示に
	 * @param resInfo
	 * @return true:DR有効時のDiXiM非対応リソースのとき
	 */
	private static boolean isDisableWhenDRContents(ResInfo resInfo) {
		if (null == resInfo) {
			return false;
		}
		return resInfo.isDRContents();
	}

	/**
	 * 静止画取得リソースをメニュー非表示に
	 * @param resInfo
	 * @return true:静止画取得リソースのとき
	 */
	private static boolean isThumbnailForVideo(ResInfo resInfo) {
		if (null == resInfo) {
			return false;
		}

		// Only video items are tested; any other UPnP class, or a missing one, keeps the entry.
		if (null == resInfo.getUpnpClass() ||
			!resInfo.getUpnpClass().startsWith("object.item.videoItem")) {
			return false;
		}

		String dlnaProfileName = DidlParseUtil.getValue(resInfo.getAdditionalInfo(), "DLNA.ORG_PN");
		// A video item counts as a still image when its profile is JPEG_TN or its MIME type starts
		// with image, as with image/jpeg.
		if (null != dlnaProfileName && dlnaProfileName.equals("JPEG_TN")) {
			return true;
		}
		
		if (null != resInfo.getResourceMimetype() &&
				resInfo.getResourceMimetype().startsWith("image")) {
			return true;
		}

		return false;
	}

	/**
	 * MPEG_TS_JP_T対応リソースをメニュー非表示に
	 * @param resInfo
	 * @return true:MPEG_TS_JP_T対応リソースのとき
	 */
	private static boolean isDisableWhenMpegTSJPT(ResInfo resInfo) {
		if (null == resInfo) {
			return false;
		}

		if (null == resInfo.getUpnpClass() ||
				!resInfo.getUpnpClass().startsWith("object.item.videoItem")) {
				return false;
		}

		String dlnaProfileName = DidlParseUtil.getValue(resInfo.getAdditionalInfo(), "DLNA.ORG_PN");
		// Needs an exact match; a video item with another profile name, or with none, is kept.
		if (null != dlnaProfileName && dlnaProfileName.equals("MPEG_TS_JP_T")) {
			return true;
		}

		return false;
	}

	/**
	 * 特定端末ではAVCリソースをメニュー非表示に
	 * @param resInfo
	 * @return true:AVCリソースであり、特定の端末のとき
	 */
	private static boolean isDisableWhenAvctsjpaact(ResInfo resInfo) {
		if (resInfo == null) {
			return false;
		}
		if (!resInfo.isAVCContents()) {
			return false;
		}
		// Hides AVC entries only on the two Build.DEVICE values below; on every other device this
		// returns false.
		String deviceName = Build.DEVICE;

		if (deviceName.equals("SOL21")) {
			return true;
		} else if (deviceName.equals("SCL21")) {
			return true;
		}

		return false;
	}

	/**
	 * RAAAC/MPRAAACの1440x1080のリソースを特定の端末ではメニュー非表示に
	 * @param resInfo
	 * @return true:RAAAC/MPRAAACの1440x1080のリソースであり、特定の端末のとき
	 */
	private static boolean isDisableWhenDiximRaContents(ResInfo resInfo) {
		if (resInfo == null) {
			return false;
		}
		if (!resInfo.isDiximRaAacContents() && !resInfo.isDiximMpRaAacContents()) {
			return false;
		}
		// The resolution must equal 1440x1080 exactly, and only one Build.DEVICE value hides the
		// entry.
		if (!RESOLUTION_1440x1080.equals(resInfo.getResolution())){
			return false;
		}
		String deviceName = Build.DEVICE;

		if (deviceName.equals("SCL21")) {
			return true;
		}

		return false;
	}

	/**
	 * Hides DTCP entries other than plain application/x-dtcp1. application/x-dtcp1 returns false,
	 * while application/x-dtcp1;x=y returns true because the whole string must match. Non-DTCP or
	 * null MIME types return false.
	 */
	private static boolean isNotDtcp1(ResInfo resInfo) {
		String mime = resInfo.getResourceMimetype();
		if (mime != null && mime.startsWith("application/x-dtcp")) {
			return !mime.equals("application/x-dtcp1");
		} else {
			return false;
		}
	}
}
