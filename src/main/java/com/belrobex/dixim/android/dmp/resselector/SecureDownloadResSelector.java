/*
 * Selects resources that qualify for restricted secure download and orders them by a fixed rank
 * table over DLNA and vendor profile parameters. isRestrictedSecure requires a secure-download
 * item that is not DTCP_MPEG_TS_JP_T, has a rank below 300, and passes DlnaProfileCheck. The same
 * check serves as the selection filter, and HttpGetResSelector also uses it to exclude these
 * resources.
 */
package com.belrobex.dixim.android.dmp.resselector;

import com.belrobex.dixim.android.util.DidlParseUtil;
import com.belrobex.dixim.android.util.ResInfo;

import dlna.profile.DlnaProfileCheck;

import java.util.List;

public class SecureDownloadResSelector extends BaseResSelector {
	public static final String MVP_PN_KEY = "DTV_MVP_PN";
	public static final String DTV_SD_AAC_PROFILE = "DTCP_AVC_TS_DTV_SD_AAC_T";
	public static final String PIXELA_PN_KEY = "PIXELA.CO.JP_PN";
	public static final String DIXIM_PN_KEY = "DIXIM.NET_PN";
	public static final String BL_L3_SD_AAC_PROFILE = "DTCP_AVC_TS_BL_L3_SD_AAC_MULT5_T";
	public static final String BL_CIF30_AAC_PROFILE = "DTCP_AVC_TS_BL_CIF30_AAC_MULT5_T";
	public static final String MP_HD_AAC_LTP_PROFILE = "DTCP_AVC_TS_MP_HD_AAC_LTP_T";
	public static final String MPEG_TS_JP_PROFILE = "DTCP_MPEG_TS_JP_T";
	public static final String RA_AAC_PROFILE = "DTCP_AVC_TS_RA_AAC_T";

	public SecureDownloadResSelector(List<ResInfo> resources) {
		super(resources);
	}

	/**
	 * ソート順位を返す。値が小さいほど優先される。300は対象外のプロファイル。
	 */
	private static int getSortRank(String additionalInfo) {
		// Vendor keys are checked first, in this order: SONY.COM_PN, DTV_MVP_PN, DIXIM.NET_PN,
		// then PIXELA.CO.JP_PN. DLNA.ORG_PN is checked last. For example, with no vendor match, a
		// DLNA.ORG_PN of DTCP_AVC_TS_MP_HD_AAC_LTP_T ranks 50, and any other PN ranks 70 if
		// converted or 100 otherwise.
		int rank = 300;
		
		//マッチ用プロパティでの判定
		String bscpnValue = DidlParseUtil.getValue(additionalInfo, "SONY.COM_PN");
		if(bscpnValue != null && bscpnValue.equals("DTCP_AVC_TS_SD_30_JP_AAC_T")) {
			rank = 5;
		}
		else if (isDtvMvp(additionalInfo)) {
			rank = 5;
		} else if (isDixim(additionalInfo)) {
			rank = 5;
		} else {
			String pixelaPn = DidlParseUtil.getValue(additionalInfo, PIXELA_PN_KEY);
			if (pixelaPn != null && pixelaPn.equals(BL_L3_SD_AAC_PROFILE)) {
				rank = 50;
			} else {
				String pn = DidlParseUtil.getValue(additionalInfo, "DLNA.ORG_PN");
				// Without a DLNA.ORG_PN value, the rank stays at 300, which isRestrictedSecure
				// treats as excluded.
				if (pn == null) {
					rank = 300;
				} else {
					if (pn.equals(BL_CIF30_AAC_PROFILE)) {
						rank = 5;
					} else if (pn.equals(MP_HD_AAC_LTP_PROFILE)) {
						rank = 50;
					} else if (DidlParseUtil.isConverted(additionalInfo)){
						rank = 70;
					} else  {
						rank = 100;
					}
				}
			}

		}

		return rank;
	}

	private static boolean isMpegTsJp(String additionalInfo) {
		// DLNA.ORG_PN が DTCP_MPEG_TS_JP_T なら true
		String pn = DidlParseUtil.getValue(additionalInfo, "DLNA.ORG_PN");
		if (pn != null && pn.equals(MPEG_TS_JP_PROFILE)) {
			return true;
		}
		return false;
	}

	private static boolean isDtvMvp(String additionalInfo) {
		String dtvMvpPn = DidlParseUtil.getValue(additionalInfo, MVP_PN_KEY);
		if (dtvMvpPn != null && dtvMvpPn.equals(DTV_SD_AAC_PROFILE)) {
			return true;
		}
		return false;
	}

	private static boolean isDixim(String additionalInfo) {
		String diximPn = DidlParseUtil.getValue(additionalInfo, DIXIM_PN_KEY);
		if (diximPn != null && diximPn.equals(RA_AAC_PROFILE)) {
			return true;
		}
		return false;
	}

	/**
	 * レストリクトセキュアか
	 * 
	 * @param res
	 * @return
	 */
	public static boolean isRestrictedSecure(ResInfo res) {
		if (res == null) {
			return false;
		}

		if (DidlParseUtil.isSecureDownloadItem(res.getAdditionalInfo())) {
			// DTCP_MPEG_TS_JP_T のアイテムは対象外
			if (isMpegTsJp(res.getAdditionalInfo())) {
				return false;
			}

			// 対象外のプロファイル
			if (getSortRank(res.getAdditionalInfo()) == 300) {
				return false;
			}

			// サポートされていないプロファイルは対象外
			if (!DlnaProfileCheck.isSupportedProfile(res.getAdditionalInfo())) {
				return false;
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * レストリクトセキュアなリソースが一つでもあるか
	 * 
	 * @param resources
	 * @return
	 */
	public static boolean hasRestrictedItem(List<ResInfo> resources) {
		// Stops at the first match. A null list gives false.
		if (resources != null) {
			for (int i = 0; i < resources.size(); i++) {
				ResInfo res = resources.get(i);
				if (isRestrictedSecure(res)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected int compareResources(ResInfo lhs, ResInfo rhs) {
		// Ranks lie between 5 and 300, so the subtraction cannot overflow and a lower rank sorts
		// first. For example, ranks 5 and 50 give -45, which puts lhs ahead.
		return getSortRank(lhs.getAdditionalInfo())
				- getSortRank(rhs.getAdditionalInfo());
	}

	@Override
	protected boolean isSelectable(ResInfo res) {
		return isRestrictedSecure(res);
	}

}
