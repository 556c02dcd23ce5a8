/*
 * Wraps one object from a DIDL XML browse result as a list item. The constructor parses the object
 * at the given index into a string-keyed summary map through Helper.getContentSummary. Nearly
 * every getter then reads a single key from that map, turning numeric strings into Integer or Long
 * and "true" flags into Boolean. The "upnp:class" value drives the container, audio, image and
 * video checks, which choose what the list rows and the grid title show. updateResourceUrl,
 * resetSummary and changeLoopBackIP replace the map, so later getters read the new values.
 */
package com.belrobex.dixim.android.digaservice;

import android.content.Context;

import com.belrobex.dixim.android.digaservice.helper.Helper;
import com.belrobex.dixim.android.util.AribExternalCharConverter;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.ListItem;
import com.belrobex.dixim.android.util.PlayLocalSecuredContents;
import com.belrobex.dixim.android.util.TimeUtil;

import java.io.Serializable;
import java.util.Map;

/**
 * Implements Serializable, so the xml, the index, the browse request and the summary map are
 * written out with the item.
 */
public class DidlObjectTransferItem extends ListItem implements Serializable {
	private static final long serialVersionUID = -7793038635404857916L;
	private BrowseRequestInfo browseRequestInfo;
	private String xml;
	private int objectIndexInXml;
	/**
	 * Parsed view of one DIDL object. Keys include "dc:title", "upnp:class", "res" and
	 * per-resource keys for the original, local and secure-download resources. It stays null when
	 * the constructor gets a null xml. It is protected, so subclasses can read or replace it.
	 */
	protected Map<String, String> summary;

	/**
	 * Fails with IllegalArgumentException when the summary cannot be built or browseRequestInfo is
	 * null. The summary check runs first, so a bad xml is reported before a missing request. A
	 * null xml is accepted and leaves summary null.
	 */
	public DidlObjectTransferItem(String xml, int objectIndexInXml, BrowseRequestInfo browseRequestInfo)
			throws IllegalArgumentException {
		this.xml = xml;
		this.objectIndexInXml = objectIndexInXml;
		this.browseRequestInfo = browseRequestInfo;

		if (xml != null) {
			// Parses only the object at objectIndexInXml. The result can be rebuilt later from the
			// same xml and index.
			summary = Helper.getContentSummary(xml, objectIndexInXml);
			if (summary == null) {
				throw new IllegalArgumentException("getContentSummary failed");
			}
		}

		if (browseRequestInfo == null) {
			throw new IllegalArgumentException("browseRequestInfo is null");
		}
	}

	// @formatter:off
	/**
	 * タイトル
	 */
	@Override
	public String getTitle() {
		// The title getters return "" rather than reading the map when there is no xml.
		if (xml == null) {
			return "";
		}
		// Runs the raw "dc:title" through AribExternalCharConverter. getOriginalTitle returns the
		// same value unconverted.
		return AribExternalCharConverter.getConverted(summary.get("dc:title"));
	}

	/**
	 * アイコン  (static)
	 */
	@Override
	public int getDefaultIconResourceId() {
		return 0;
	}

	/**
	 * アイコン　(補助)
	 */
	@Override
	public int getSubIconId() {
		return 0;
	}

	/**
	 * アイコンURL (取得した結果 カーソルを合わせたときのアイコン)
	 */
	@Override
	public String getIconUrl() {
		// Thumbnail URL and its MIME type come from separate summary keys, read independently.
		return summary.get("thumbnail_url");
	}

	/**
	 * アイコンのMIMETYPE
	 */
	public String getIconMimetype() {
		return summary.get("thumbnail_mimetype");
	}

	@Override
	public IconType getIconType() {
		return IconType.THUMBNAIL;
	}

	/**
	 * Matching is by prefix, so any "object.container..." subclass counts. A photo album is
	 * therefore both a container and a photo album.
	 */
	public boolean isContainer() {
		if (getUpnpClass() == null) {
			return false;
		}
		return getUpnpClass().startsWith("object.container");
	}

	public boolean isPhotoAlbum() {
		if (getUpnpClass() == null) {
			return false;
		}
		return getUpnpClass().startsWith("object.container.album.photoAlbum");
	}

	public boolean isImageItem() {
		if (getUpnpClass() == null) {
			return false;
		}
		return getUpnpClass().startsWith("object.item.imageItem");
	}

	public boolean isAudioItem() {
		if (getUpnpClass() == null) {
			return false;
		}
		return getUpnpClass().startsWith("object.item.audioItem");
	}

	public boolean isVideoItem() {
		if (getUpnpClass() == null) {
			return false;
		}
		return getUpnpClass().startsWith("object.item.videoItem");
	}

	public String getGenre() {
		return summary.get("upnp:genre");
	}

	@Override
	public String getChildCount() {
		// Items report null even if the summary has a "childCount" key. Only containers expose it.
		if (!isContainer()) {
			return null;
		}
		return summary.get("childCount");
	}

	public String getAlbum() {
		return summary.get("upnp:album");
	}

	public String getArtist() {
		return summary.get("upnp:artist");
	}

	public Integer getBitrate() {
		// A missing key gives null. A present but non-numeric value makes Integer.parseInt throw
		// NumberFormatException to the caller. The same pattern is used by the other Integer and
		// Long getters below.
		if (summary.get("bitrate") == null) {
			return null;
		} else {
			return Integer.parseInt(summary.get("bitrate"));
		}
	}

	public Long getCleartextSize() {
		if (summary.get("dlna:cleartextSize") == null) {
			return null;
		} else {
			return Long.parseLong(summary.get("dlna:cleartextSize"));
		}
	}

	public Integer getColorDepth() {
		if (summary.get("colorDepth") == null) {
			return null;
		} else {
			return Integer.parseInt(summary.get("colorDepth"));
		}
	}

	public String getDate() {
		return summary.get("dc:date");
	}

	public Long getDateSec() {
		// Converts the "dc:date" string to seconds through Helper.getDcDateSec. A null date is
		// passed through as is.
		return Helper.getDcDateSec(getDate());
	}

	public String getDescription() {
		return summary.get("dc:description");
	}

	public String getLongDescription() {
		return summary.get("upnp:longDescription");
	}

	public String getDuration() {
		return summary.get("duration");
	}

	/** 録画 */
	public String getScheduledEndTime() {
		return summary.get("upnp:scheduledEndTime");
	}

	public String getScheduledStartTime() {
		return summary.get("upnp:scheduledStartTime");
	}

	public String getChannelName() {
		return summary.get("upnp:channelName");
	}

	public String getChannelNr() {
		return summary.get("upnp:channelNr");
	}

	public Integer getNrAudioChannels() {
		if (summary.get("nrAudioChannels") == null) {
			return null;
		} else {
			return Integer.parseInt(summary.get("nrAudioChannels"));
		}
	}

	public String getResolution() {
		return summary.get("resolution");
	}

	public Integer getSampleFrequency() {
		if (summary.get("sampleFrequency") == null) {
			return null;
		} else {
			return Integer.parseInt(summary.get("sampleFrequency"));
		}
	}

	public Long getSize() {
		if (summary.get("size") == null) {
			return null;
		} else {
			return Long.parseLong(summary.get("size"));
		}
	}

	public String getUpnpClass() {
		return summary.get("upnp:class");
	}

	public Boolean isAvailableConnectionStalling() {
		// Returns true only when the stored string is exactly "true". Any other value gives false.
		return (summary.get("isAvailableConnectionStalling").equals("true")) ? true : false;
	}

	public Boolean isSupportedByteSeek() {
		return (summary.get("isSupportedByteSeek").equals("true")) ? true : false;
	}

	public Boolean isSupportedTimeSeek() {
		return (summary.get("isSupportedTimeSeek").equals("true")) ? true : false;
	}

	public Boolean isSupportedTransferModeStreaming() {
		// Calling equals on the literal makes a missing key read as false. The transfer-mode
		// checks below follow the same pattern, one key each.
		return "true".equals(summary.get("isSupportedTransferModeStreaming"));
	}

	public Boolean isSupportedTransferModeBackground() {
		return "true".equals(summary.get("isSupportedTransferModeBackground"));
	}

	public Boolean isSupportedTransferModeInteractive() {
		return "true".equals(summary.get("isSupportedTransferModeInteractive"));
	}

	public Boolean isSupportedTransferModeStreamingOnOriginalResource() {
		return "true".equals(summary.get("isSupportedTransferModeStreamingOnOriginalResource"));
	}

	public Boolean isSupportedTransferModeBackgroundOnOriginalResource() {
		return "true".equals(summary.get("isSupportedTransferModeBackgroundOnOriginalResource"));
	}

	public Boolean isSupportedTransferModeInteractiveOnOriginalResource() {
		return "true".equals(summary.get("isSupportedTransferModeInteractiveOnOriginalResource"));
	}

	public Boolean isSupportedTransferModeStreamingOnSecureDownloadPrimaryResource() {
		return "true".equals(summary.get("isSupportedTransferModeStreamingOnSecureDownloadPrimaryResource"));
	}

	public Boolean isSupportedTransferModeBackgroundOnSecureDownloadPrimaryResource() {
		return "true".equals(summary.get("isSupportedTransferModeBackgroundOnSecureDownloadPrimaryResource"));
	}

	public Boolean isSupportedTransferModeInteractiveOnSecureDownloadPrimaryResource() {
		return "true".equals(summary.get("isSupportedTransferModeInteractiveOnSecureDownloadPrimaryResource"));
	}

	public Boolean isSupportedTransferModeStreamingOnSecureDownloadSecondaryResource() {
		return "true".equals(summary.get("isSupportedTransferModeStreamingOnSecureDownloadSecondaryResource"));
	}

	public Boolean isSupportedTransferModeBackgroundOnSecureDownloadSecondaryResource() {
		return "true".equals(summary.get("isSupportedTransferModeBackgroundOnSecureDownloadSecondaryResource"));
	}

	public Boolean isSupportedTransferModeInteractiveOnSecureDownloadSecondaryResource() {
		return "true".equals(summary.get("isSupportedTransferModeInteractiveOnSecureDownloadSecondaryResource"));
	}

	/**
	 * Returns a primitive boolean, unlike the Boolean getters above. A missing key still gives
	 * false.
	 */
	public boolean isSupportedDestroyObject() {
		return "true".equals(summary.get("isSupportedDestroyObject"));
	}

	public String getDidlXml() {
		return xml;
	}

	public String getOriginalTitle() {
		if (xml == null) {
			return "";
		} else {
			return summary.get("dc:title");
		}
	}

	public String getObjectId() {
		return summary.get("id");
	}

	public String getResourceUrl() {
		return summary.get("res");
	}

	public String getProtocol() {
		return summary.get("protocol");
	}

	public boolean isRestricted() {
		// Accepts both numeric and textual forms. "1" gives true and "0" or "2" give false. "true"
		// or "TRUE" fail the integer parse and then match equalsIgnoreCase. A missing key gives
		// false.
		String restrictedString = summary.get("restricted");
		if (restrictedString == null) {
			return false;
		}
		try {
			return Integer.parseInt(restrictedString) == 1; // 1のときにtrue
		} catch (NumberFormatException e) {
		}
		return restrictedString.equalsIgnoreCase("true");
	}

	public String getOriginalResourceUrl() {
		return summary.get("original_resource_url");
	}

	public String getOriginalResourceAdditionalInfo() {
		return summary.get("original_resource_additional_info");
	}

	/**
	 * レスポンスのMIMETYPE
	 */
	public String getMimeType() {
		// Derived from "content_format" by cutting at the first ';'. For example,
		// "video/mp4;DLNA.ORG_PN=..." gives "video/mp4", and a value without ';' comes back whole.
		String contentFormat = getContentFormat();

		if (contentFormat == null) {
			return null;
		}

		// application/octet-stream;CONTENTFEATURES.DLNA.COM="..."
		int index = contentFormat.indexOf(';');
		if (index == -1) {
			// application/octet-stream
			return contentFormat;
		}
		// application/octet-stream;CONTENTFEATURES.DLNA.COM="..."
		return contentFormat.substring(0, index);
	}

	/**
	 * ローカルリソースのMIMETYPE
	 * ;以前の文字列を返す。
	 */
	public String getLocalResourceMimetype() {
		// Same cut as getMimeType, applied to the local resource's
		// "local_resource_content_format".
		String contentFormat = summary.get("local_resource_content_format");
		if (contentFormat == null) {
			return null;
		}
		int index = contentFormat.indexOf(';');
		if (index == -1) {
			// application/octet-stream
			return contentFormat;
		}
		// application/octet-stream;CONTENTFEATURES.DLNA.COM="..."
		return contentFormat.substring(0, index);
	}

	public String getLocalResourceUrl() {
		return summary.get("local_resource_url");
	}

	public String getLocalResourceAdditionalInfo() {
		return summary.get("local_resource_additional_info");
	}

	public Long getLocalResourceSize() {
		if (summary.get("local_resource_size") == null) {
			return null;
		} else {
			return Long.parseLong(summary.get("local_resource_size"));
		}
	}

	public Long getOriginalResourceSize() {
		if (summary.get("original_resource_size") == null) {
			return null;
		} else {
			return Long.parseLong(summary.get("original_resource_size"));
		}
	}

	public Long getSecureDownloadPrimaryResourceSize() {
		if (summary.get("secure_download_primary_resource_size") == null) {
			return null;
		} else {
			return Long.parseLong(summary.get("secure_download_primary_resource_size"));
		}
	}

	public Long getSecureDownloadSecondaryResourceSize() {
		if (summary.get("secure_download_secondary_resource_size") == null) {
			return null;
		} else {
			return Long.parseLong(summary.get("secure_download_secondary_resource_size"));
		}
	}

	public String getOriginalResourceMimetype() {
		String contentFormat = summary.get("original_resource_content_format");

		if (contentFormat == null) {
			return null;
		}
		int index = contentFormat.indexOf(';');
		// audio/L16 values are kept whole, because their parameters belong to the type. For
		// example, "audio/L16;rate=44100;channels=2" is returned unchanged, while "video/mpeg;x=y"
		// gives "video/mpeg".
		if (index == -1 || contentFormat.startsWith("audio/L16")) {
			// application/octet-stream
			return contentFormat;
		}
		// application/octet-stream;CONTENTFEATURES.DLNA.COM="..."
		return contentFormat.substring(0, index);
	}

	public String getSecureDownloadPrimaryResourceUrl() {
		return summary.get("secure_download_primary_resource_url");
	}

	public String getSecureDownloadPrimaryResourceAdditionalInfo() {
		return summary.get("secure_download_primary_resource_additional_info");
	}

	public String getSecureDownloadSecondaryResourceUrl() {
		return summary.get("secure_download_secondary_resource_url");
	}

	public String getSecureDownloadSecondaryResourceAdditionalInfo() {
		return summary.get("secure_download_secondary_resource_additional_info");
	}

	public Long getSecureDownloadPrimaryResourceClearTextSize() {
		if (summary.get("secure_download_primary_resource_cleartext_size") == null) {
			return null;
		} else {
			return Long.parseLong(summary.get("secure_download_primary_resource_cleartext_size"));
		}
	}

	public Long getSecureDownloadSecondaryResourceClearTextSize() {
		if (summary.get("secure_download_secondary_resource_cleartext_size") == null) {
			return null;
		} else {
			return Long.parseLong(summary.get("secure_download_secondary_resource_cleartext_size"));
		}
	}

	public String getSecureDownloadPrimaryResourceMimetype() {
		String contentFormat = summary.get("secure_download_primary_resource_content_format");

		if (contentFormat == null) {
			return null;
		}
		int index = contentFormat.indexOf(';');
		// Same rule as getOriginalResourceMimetype, for the primary secure-download resource.
		if (index == -1 || contentFormat.startsWith("audio/L16")) {
			// application/octet-stream
			return contentFormat;
		}
		// application/octet-stream;CONTENTFEATURES.DLNA.COM="..."
		return contentFormat.substring(0, index);
	}

	public String getSecureDownloadSecondaryResourceMimetype() {
		String contentFormat = summary.get("secure_download_secondary_resource_content_format");

		if (contentFormat == null) {
			return null;
		}

		int index = contentFormat.indexOf(';');
		// Same rule again, for the secondary secure-download resource.
		if (index == -1 || contentFormat.startsWith("audio/L16")) {
			// application/octet-stream
			return contentFormat;
		}
		// application/octet-stream;CONTENTFEATURES.DLNA.COM="..."
		return contentFormat.substring(0, index);
	}

	public String getNetwork() {
		return summary.get("network");
	}

	public String getAdditionalInfo() {
		return summary.get("additional_info");
	}

	public String getContentFormat() {
		return summary.get("content_format");
	}

	public String getEasyTransfer() {
		return summary.get("pxnEasyTransfer");
	}

	/**
	 * Read only inside this class. It feeds the parental-rate check, the third info line and
	 * createDidlObjectInfo.
	 */
	private String getAribObjectType() {
		return summary.get("arib:objectType");
	}

	public Integer getParenatalRate() {
		// A rating is parsed only when DidlObjectInfo.isJlabsDidlObject or isSptvDidlObject
		// accepts the ARIB object type. Otherwise result stays null.
		Integer result = null;

		try {
			String rate = summary.get("rating");
			if (rate == null || rate.equals("")) {
				return null;
			}

			if (DidlObjectInfo.isJlabsDidlObject(getAribObjectType()) ||
					DidlObjectInfo.isSptvDidlObject(getAribObjectType())) {
				// 「0X」か「0x」付きはdecode、それ以外は16進として変換する。
				if (rate.startsWith("0X") || rate.startsWith("0x")) {
					result = Integer.decode(rate);
				} else {
					result = Integer.parseInt(rate, 16);
				}
			}
		} catch (NumberFormatException e) {
			// パース失敗、何もせずnullを返す
		}
		return result; // パース失敗、もしくはレーティング未設定時に null を返す
	}

	public BrowseRequestInfo getBrowseRequestInfo() {
		return browseRequestInfo;
	}

	public int getObjectIndexInContainer() {
		// Adds the browse request's start index to the position within this XML page. For example,
		// index 3 in a page that started at 20 gives 23 in the container.
		return objectIndexInXml + browseRequestInfo.getStartIndex();
	}

	public int getObjectIndexInXml() {
		return objectIndexInXml;
	}

	// summaryを再取得してResourceURLを更新する。
	public void updateResourceUrl() {
		// Rebuilds the map from the stored xml and index. Any earlier replacement, such as the
		// loopback rewrite, is lost, and the map becomes null if parsing now fails.
		summary = Helper.getContentSummary(xml, objectIndexInXml);
	}

	// resource（URL、additional_info）格納用のsummaryを初期化する
	public void resetSummary() {
		// clear() empties the current map object in place before a fresh one is assigned. Any
		// other holder of that same map reference sees it emptied.
		summary.clear();
		summary = Helper.getContentSummary(xml, objectIndexInXml);
	}

	// ループバックIPへのURL書き換え
	public void changeLoopBackIP() {
		// Skips the rewrite when there is no summary. Otherwise the map is replaced by the one
		// PlayLocalSecuredContents returns.
		if (summary == null) {
			return;
		}
		summary = PlayLocalSecuredContents.changeLoopBackIP(summary);
	}

	@Override
	public boolean containDescription() {
		// コンテナ以外は説明を持つ
		return !isContainer();
	}

	public DidlObjectInfo createDidlObjectInfo() {
		// Arguments are positional and must follow the DidlObjectInfo constructor order. The
		// transfer-mode flags are passed as streaming, interactive, background, and the udn and
		// object id after getLongDescription and getNetwork come from the browse request, not the
		// summary. The two literal false values fill fixed positions before the chapter info.
		return new DidlObjectInfo(
				getAdditionalInfo(),
				getAlbum(),
				getArtist(),
				getBitrate(),
				getUpnpClass(),
				getChannelName(),
				getChannelNr(),
				getScheduledStartTime(),
				getScheduledEndTime(),
				getCleartextSize(),
				getColorDepth(),
				getContentFormat(),
				getCreator(),
				getDate(),
				getDescription(),
				getLongDescription(),
				browseRequestInfo.getUdn(),
				getDidlXml(),
				getDuration(),
				getGenre(),
				getObjectIndexInContainer(),
				getObjectIndexInXml(),
				isAvailableConnectionStalling(),
				isSupportedByteSeek(),
				isSupportedTimeSeek(),
				getNetwork(),
				getNrAudioChannels(),
				getObjectId(),
				browseRequestInfo.getObjectId(),
				getResourceUrl(),
				getMimeType(),
				getResolution(),
				getProtocol(),
				getSampleFrequency(),
				getSize(),
				getIconMimetype(),
				getIconUrl(),
				getOriginalTitle(),
				isSupportedTransferModeStreaming(),
				isSupportedTransferModeInteractive(),
				isSupportedTransferModeBackground(),
				getParenatalRate(),
				getAribObjectType(),
				false,
				false,
				getAvChapterInfo());
	}

	public String getCreator() {
		return summary.get("dc:creator");
	}

	public String getAvChapterInfo() {
		return summary.get("av:chapterInfo");
	}

	// @formatter:on

	/**
	 * リスト上部に表示する際の1項目目
	 */
	@Override
	public String getFirstInfo() {
		// Only audio, image and video items get a first line. Other classes, including containers,
		// return null.
		if (isAudioItem()) {
			// 音楽コンテンツ時間表示
			return TimeUtil.convertSecToHhmmss(TimeUtil.getDurationMsec(getDuration()) / 1000);
		} else if (isImageItem()) {
			// 画像ファイルの場合は収録日時の表示を行う
			return (getDate() != null) ? TimeUtil.formatDcDateTime(getDate()) : "";
		} else if (isVideoItem()) {
			// 映像コンテンツの場合は放送日(収録日)表示
			String date = getScheduledStartTime();
			if (date == null) {
				date = getDate();
			}
			// Converts the duration to whole seconds through getDurationMsec. For example, 185000
			// ms becomes 185 s. The duration is appended after four spaces only when that is
			// non-zero, so a video with no duration shows just the date.
			int tmpSec = TimeUtil.getDurationMsec(getDuration()) / 1000;
			String duration = (tmpSec != 0) ? "    " + TimeUtil.convertSecToHhmmss(tmpSec) : "";
			return ((date != null) ? TimeUtil.formatDcDateTime(date) : "") + duration;
		}
		return null;
	}

	/**
	 * リスト上部に表示する際の2項目目
	 */
	@Override
	public String getSecondInfo() {
		// Audio shows the artist, while image and video items both show the album.
		if (isAudioItem()) {
			return getArtist();
		} else if (isImageItem()) {
			return getAlbum();
		} else if (isVideoItem()) {
			return getAlbum();
		}
		return null;
	}

	/**
	 * リスト上部に表示する際の3項目目
	 */
	@Override
	public String getThirdInfo(Context context) {
		if (isAudioItem()) {
			return getAlbum();
		} else if (isVideoItem()) {
			// 放送局名の表示
			String objectType = getAribObjectType();
			if (objectType == null || objectType.isEmpty()) {
				return getChannelName();
			}
		}
		return null;
	}

	/**
	 * リスト上部に表示する際の4項目目
	 */
	@Override
	public String getFourthInfo() {
		if (isAudioItem()) {
			// Genre appears as a fourth line only for audio items.
			return getGenre();
		}
		return null;
	}

	/**
	 * カスタムリストアイコンの保存
	 */
	public void resetCustomSelectedSummary(Context context) {
		//カスタムリストアイコンの保存の必要なし
	}

	@Override
	/**
	 * グリッドビューで表示するタイトル
	 */
	public String getTitleAtGridView() {
		// Images show their formatted capture date instead of a title, or "" when no date exists.
		// Everything else uses the converted getTitle value.
		String displayedTitle = "";
		if (xml == null) {
			return displayedTitle;
		}

		if (isImageItem()) {
			// 画像ファイルの場合は収録日時の表示を行う
			displayedTitle = (getDate() != null) ? TimeUtil.formatDcDateTime(getDate()) : "";
		} else {
			displayedTitle = getTitle();
		}
		return displayedTitle;
	}
}
