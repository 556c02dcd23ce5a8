/*
 * Holds one DIDL object's metadata for an Android app, and can be built from a summary map, from
 * explicit values, from a Bundle, from another instance or from a Parcel. Each constructor except
 * the Parcel one parses or copies the object's res entries and orders them with sortLocalContents.
 * reflectFirstResInfo then copies the first entry's resource fields over the top-level ones, so
 * getters such as getResourceUrl follow the head of the list. sortRes lets callers reorder with
 * their own comparator, but two encrypted MIME-type cases take precedence over it. writeToParcel
 * and the Parcel constructor must keep the same field order. On a smart TV box, time-seek support
 * is forced to true for anything that is not a video broadcast, in each constructor, in
 * reflectFirstResInfo and in both export paths.
 */
package com.belrobex.dixim.android.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DidlObjectInfo implements Serializable, Parcelable {
	
	
	/**
	 * サマリーMapのキー: 付加情報
	 */
	public static final String SUMMARY_KEY_ADDITIONAL_INFO = "additional_info";
	
	/**
	 * サマリーMapのキー: アルバム名
	 */
	public static final String SUMMARY_KEY_ALBUM = "upnp:album";
	
	/**
	 * Key for the ARIB object type. Through isJlabs and isSptv, its value decides whether the
	 * rating is kept and whether getParentalRate returns it.
	 */
	public static final String SUMMARY_KEY_ARIB_OBJECT_TYPE = "arib:objectType";
	
	/**
	 * サマリーMapのキー: アーティスト名
	 */
	public static final String SUMMARY_KEY_ARTIST = "upnp:artist";
	
	/**
	 * Key for chapter info, copied into avChapterInfo as given. The value is parcelled but is not
	 * put into getListStringSummary.
	 */
	public static final String SUMMARY_KEY_AV_CHAPTER_INFO = "av:chapterInfo";

	/**
	 * サマリーMapのキー: 平均データ転送速度
	 */
	public static final String SUMMARY_KEY_BITRATE = "bitrate";
	
	/**
	 * サマリーMapのキー: チャンネル名
	 */
	public static final String SUMMARY_KEY_CHANNEL_NAME = "upnp:channelName";
	
	/**
	 * サマリーMapのキー: チャンネル番号
	 */
	public static final String SUMMARY_KEY_CHANNEL_NR = "upnp:channelNr";
	
	/**
	 * サマリーMapのキー: upnpクラス
	 */
	public static final String SUMMARY_KEY_CLASS = "upnp:class";
	
	/**
	 * サマリーMapのキー: 暗号化解除後のファイルサイズ(バイト数)
	 */
	public static final String SUMMARY_KEY_CLEAR_TEXT_SIZE = "cleartextSize";

	/**
	 * サマリーMapのキー: 色深度(その画像の何ビットで1つの色を表すか)
	 */
	public static final String SUMMARY_KEY_COLOR_DEPTH = "colorDepth";

	/**
	 * サマリーMapのキー: コンテントフォーマット
	 */
	public static final String SUMMARY_KEY_CONTENT_FORMAT = "content_format";

	/**
	 * サマリーMapのキー: 著作者
	 */
	public static final String SUMMARY_KEY_CREATOR = "dc:creator";

	/**
	 * サマリーMapのキー: コンテンツの制作日時
	 */
	public static final String SUMMARY_KEY_DATE = "dc:date";

	/**
	 * サマリーMapのキー: コンテンツの簡易説明
	 */
	public static final String SUMMARY_KEY_DESCRIPTION = "dc:description";

	/**
	 * サマリーMapのキー: コンテンツの実行時間
	 */
	public static final String SUMMARY_KEY_DURATION = "duration";
	
	/**
	 * サマリーMapのキー: ジャンル
	 */
	public static final String SUMMARY_KEY_GENRE = "upnp:genre";

	/**
	 * サマリーMapのキー: コネクションストーリングが使用可能かどうか
	 */
	public static final String SUMMARY_KEY_IS_AVAILABLE_CONNECTION_STALLING = "isAvailableConnectionStalling";

	/**
	 * サマリーMapのキー: バイトシークが使用可能かどうか
	 */
	public static final String SUMMARY_KEY_IS_SUPPORTED_BYTE_SEEK = "isSupportedByteSeek";
	
	/**
	 * Key used only when exporting in getListStringSummary. The summary-map constructor takes the
	 * smart TV box flag as a parameter rather than reading it from the map.
	 */
	public static final String SUMMARY_KEY_IS_SMART_TV_BOX = "isSmartTVBox";

	/**
	 * サマリーMapのキー: タイムシークが使用可能かどうか
	 */
	public static final String SUMMARY_KEY_IS_SUPPORTED_TIME_SEEK = "isSupportedTimeSeek";
	
	/**
	 * サマリーMapのキー: streamingモードに対応しているか?
	 */
	public static final String SUMMARY_KEY_IS_SUPPORTED_TRANSFER_MODE_STREAMING = "isSupportedTransferModeStreaming";
	
	/**
	 * サマリーMapのキー: interactiveモードに対応しているか?
	 */
	public static final String SUMMARY_KEY_IS_SUPPORTED_TRANSFER_MODE_INTERACTIVE = "isSupportedTransferModeInteractive";
	
	/**
	 * サマリーMapのキー: backgroundモードに対応しているか?
	 */
	public static final String SUMMARY_KEY_IS_SUPPORTED_TRANSFER_MODE_BACKGROUND = "isSupportedTransferModeBackground";

	/**
	 * サマリーMapのキー: 長い説明
	 */
	public static final String SUMMARY_KEY_LONG_DESCRIPTION = "upnp:longDescription";

	/**
	 * サマリーMapのキー: ネットワーク
	 */
	public static final String SUMMARY_KEY_NETWORK = "network";
	
	/**
	 * サマリーMapのキー: チャンネル数
	 */
	public static final String SUMMARY_KEY_NR_AUDIO_CHANNELS = "nrAudioChannels";

	/**
	 * サマリーMapのキー: コンテンツID
	 */
	public static final String SUMMARY_KEY_OBJECT_ID = "id";

	/**
	 * サマリーMapのキー: コンテナID(親ID)
	 */
	public static final String SUMMARY_KEY_PARENT_ID = "parentID";

	/**
	 * サマリーMapのキー: プロトコル
	 */
	public static final String SUMMARY_KEY_PROTOCOL = "protocol";
	
	/**
	 * サマリーMapのキー: レーティング
	 */
	public static final String SUMMARY_KEY_RATING = "rating";

	/**
	 * サマリーMapのキー: コンテントURL
	 */
	public static final String SUMMARY_KEY_RES = "res";

	/**
	 * サマリーMapのキー: cdsの解像度
	 */
	public static final String SUMMARY_KEY_RESOLUTION = "resolution";

	/**
	 * サマリーMapのキー: サンプリング周波数
	 */
	public static final String SUMMARY_KEY_SAMPLE_FREQUENCY = "sampleFrequency";
	
	/**
	 * サマリーMapのキー: スケジュールされた終了時間
	 */
	public static final String SUMMARY_KEY_SCHEDULED_END_TIME = "upnp:scheduledEndTime";
	
	/**
	 * サマリーMapのキー: スケジュールされた開始時間
	 */
	public static final String SUMMARY_KEY_SCHEDULED_START_TIME = "upnp:scheduledStartTime";

	/**
	 * サマリーMapのキー: コンテントサイズ
	 */
	public static final String SUMMARY_KEY_SIZE = "size";

	/**
	 * サマリーMapのキー: サムネイルのコンテントフォーマット
	 */
	public static final String SUMMARY_KEY_THUMBNAIL_MIMETYPE = "thumbnail_mimetype";

	/**
	 * サマリーMapのキー: サムネイルURL
	 */
	public static final String SUMMARY_KEY_THUMBNAIL_URL = "thumbnail_url";

	/**
	 * サマリーMapのキー: コンテントタイトル
	 */
	public static final String SUMMARY_KEY_TITLE = "dc:title";
	
	/**
	 * Fixed version id for Java serialization. Changing it makes instances serialized earlier
	 * unreadable by this class.
	 */
	private static final long serialVersionUID = -970202329510678767L;
	
	/**
	 * Creator the Android framework looks up by this name to rebuild instances. createFromParcel
	 * hands off to the Parcel constructor, which reads fields in the order writeToParcel wrote
	 * them.
	 */
	public static final Parcelable.Creator<DidlObjectInfo> CREATOR
    = new Parcelable.Creator<DidlObjectInfo>() {
        @Override
        public DidlObjectInfo createFromParcel(Parcel in) {
            return new DidlObjectInfo(in);
        }

        @Override
        public DidlObjectInfo[] newArray(int size) {
            return new DidlObjectInfo[size];
        }
    };

	/**
	 * Top-level copy of the chosen res URL. reflectFirstResInfo overwrites it and the other
	 * resource fields below from the first res entry, but only while this value is non-null.
	 */
	private String resourceUrl;
	private String udn;
	private String containerId;
	private String additionalInfo;
	private String album;
	private String artist;
	private Integer bitrate;
	private String upnpClass;
	private String channelName;
	private String channelNr;
	private String scheduledStartTime;
	private String scheduledEndTime;
	private Long cleartextSize;
	private Integer colorDepth;
	private String contentFormat;
	private String creator;
	private String date;
	private String description;
	private String longDescription;
	private String didlXml;
	private String duration;
	private String genre;
	/**
	 * Exported under the literal key "index" by getListStringSummary and the Bundle constructor.
	 */
	private Integer indexObjectInContainer;
	/**
	 * Passed with didlXml to ResInfo.parseResInfoList when the res entries are built.
	 */
	private Integer indexInXml;
	/**
	 * Boxed flags. The summary-map, Bundle and Parcel constructors always give them true or false;
	 * the explicit-value constructor and the setters store whatever is passed.
	 */
	private Boolean isAvailableConnectionStalling;
	private Boolean isSupportedByteSeek;
	private Boolean isSmartTVBox;
	private Boolean isSupportedTimeSeek;
	private Boolean isSupportedTransferModeStreaming;
	private Boolean isSupportedTransferModeInteractive;
	private Boolean isSupportedTransferModeBackground;
	/**
	 * Parental rating. The summary-map and explicit-value constructors store it only for Jlabs or
	 * SPTV objects or when the caller asks for it. The Bundle, copy and Parcel constructors set it
	 * unconditionally.
	 */
	private Integer rating;
	private String aribObjectType;
	private String avChapterInfo;
	private String network;
	private Integer nrAudioChannels;
	private String objectId;
	/**
	 * In the summary-map constructor this is derived from contentFormat by DidlParseUtil. It is
	 * later replaced by the first res entry's type in reflectFirstResInfo.
	 */
	private String resourceMimetype;
	private String resolution;
	private String protocol;
	private Integer sampleFrequency;
	private Long size;
	private String thumbnailMimetype;
	private String thumbnailUrl;
	private String title;
	
	/**
	 * Initialised here, before any constructor body runs, so each constructor can clear and refill
	 * it. Its order decides which entry reflectFirstResInfo copies to the top-level fields.
	 */
	private List<ResInfo> resInfoList = new ArrayList<ResInfo>();
	
	/**
	 * Moves res entries flagged as local contents ahead of the rest and sends nulls to the end.
	 * For example, [remote A, local B, remote C] becomes [local B, remote A, remote C], because
	 * Collections.sort is stable and pairs that return 0 keep their order.
	 */
	private class CustomResInfoLocalContentsComparator implements Comparator<ResInfo> {

		/**
		 * -1 keeps info1 before info2, 1 puts it after, and 0 leaves the pair's relative order to
		 * the stable sort. The other comparators below use the same three values.
		 */
		private static final int COMPARE_HOLD       = -1;
		private static final int COMPARE_REVERSE    =  1;
		private static final int COMPARE_HOLD_EQUAL =  0;

		@Override
		public int compare(final ResInfo info1, final ResInfo info2) {

			// null は末尾へ並べる
			if ((info1 == null) && (info2 == null)) {
				return COMPARE_HOLD_EQUAL;
			}

			if (info1 == null) {
				return COMPARE_REVERSE;
			}

			if (info2 == null) {
				return COMPARE_HOLD;
			}
			
			// Equal entries tie at once, skipping the flag checks.
			if(info1.equals(info2)) {
				return COMPARE_HOLD_EQUAL;
			}

			final boolean isLocalContentsResInfo1 = info1.isLocalContentsRes();
			final boolean isLocalContentsResInfo2 = info2.isLocalContentsRes();

			// Two local or two non-local entries tie, so sorting only splits the list into two
			// groups and keeps the order inside each group.
			if (isLocalContentsResInfo1 == isLocalContentsResInfo2) {
				return COMPARE_HOLD_EQUAL;
			}

			return (isLocalContentsResInfo1 ? COMPARE_HOLD : COMPARE_REVERSE);
		}
	}
	
	/**
	 * Pushes dl-data res entries (see isLocalSecureMimeTypeContent) toward the end and keeps the
	 * rest in order. Entries with no MIME type go after all typed ones, dl-data included. For
	 * example, [dl-data X, mp4 Y, null-type Z] becomes [mp4 Y, dl-data X, null-type Z].
	 */
	private class CustomResInfoNotLocalSecureMimeTypeComparator implements Comparator<ResInfo> {

		private static final int COMPARE_HOLD       = -1;
		private static final int COMPARE_REVERSE    =  1;
		private static final int COMPARE_HOLD_EQUAL =  0;

		@Override
		public int compare(final ResInfo info1, final ResInfo info2) {

			// null は末尾へ並べる
			if ((info1 == null) && (info2 == null)) {
				return COMPARE_HOLD_EQUAL;
			}

			if (info1 == null) {
				return COMPARE_REVERSE;
			}

			if (info2 == null) {
				return COMPARE_HOLD;
			}
			
			if(info1.equals(info2)) {
				return COMPARE_HOLD_EQUAL;
			}
			
			final String resourceMimeType1 = info1.getResourceMimetype();
			final String resourceMimeType2 = info2.getResourceMimetype();
			// A missing MIME type sorts after any present one, and this is decided before the
			// dl-data test.
			if ((resourceMimeType1 == null) && (resourceMimeType2 == null)) {
				return COMPARE_HOLD_EQUAL;
			}
			if (resourceMimeType1 == null) {
				return COMPARE_REVERSE;
			}
			if (resourceMimeType2 == null) {
				return COMPARE_HOLD;
			}
			

			final boolean isLocalSecureMimeTypeContent = isLocalSecureMimeTypeContent(resourceMimeType1);
			final boolean isLocalSecureMimeTypeContentInfo2 = isLocalSecureMimeTypeContent(resourceMimeType2);

			if (isLocalSecureMimeTypeContent == isLocalSecureMimeTypeContentInfo2) {
				return COMPARE_HOLD_EQUAL;
			}

			// At this point info1 is dl-data exactly when info2 is not, so returning 1 places the
			// dl-data entry second.
			return (isLocalSecureMimeTypeContent ? COMPARE_REVERSE : COMPARE_HOLD);
		}
	}
	
	/**
	 * The opposite of the previous comparator: dl-data entries go to the front. A null MIME type
	 * gets no special handling and simply counts as not dl-data. Used by fixLocalSecureContent.
	 */
	private class CustomResInfoLocalSecureContentComparator implements Comparator<ResInfo> {

		private static final int COMPARE_HOLD       = -1;
		private static final int COMPARE_REVERSE    =  1;
		private static final int COMPARE_HOLD_EQUAL =  0;

		@Override
		public int compare(final ResInfo info1, final ResInfo info2) {

			// null は末尾へ並べる
			if ((info1 == null) && (info2 == null)) {
				return COMPARE_HOLD_EQUAL;
			}

			if (info1 == null) {
				return COMPARE_REVERSE;
			}

			if (info2 == null) {
				return COMPARE_HOLD;
			}
			
			if(info1.equals(info2)) {
				return COMPARE_HOLD_EQUAL;
			}
			

			final String resourceMimeType1 = info1.getResourceMimetype();
			final String resourceMimeType2 = info2.getResourceMimetype();
			final boolean isLocalSecureMimeTypeContent = isLocalSecureMimeTypeContent(resourceMimeType1);
			final boolean isLocalSecureMimeTypeContentInfo2 = isLocalSecureMimeTypeContent(resourceMimeType2);

			if (isLocalSecureMimeTypeContent == isLocalSecureMimeTypeContentInfo2) {
				return COMPARE_HOLD_EQUAL;
			}

			// When info1 is dl-data the result is -1, so it comes first. For example, [mp4 Y,
			// dl-data X] becomes [dl-data X, mp4 Y].
			return (isLocalSecureMimeTypeContent ? COMPARE_HOLD : COMPARE_REVERSE);
		}
	}
	
	/**
	 * Sends entries whose MIME type is an x-dixim-encrypted type other than dl-data (see
	 * isAnotherLocalSecureContent) to the end. Nulls also go last, and a null MIME type counts as
	 * not matching. Used by fixAnotherLocalSecureContent.
	 */
	private class CustomResInfoAnotherLocalSecureContentComparator implements Comparator<ResInfo> {

		private static final int COMPARE_HOLD       = -1;
		private static final int COMPARE_REVERSE    =  1;
		private static final int COMPARE_HOLD_EQUAL =  0;

		@Override
		public int compare(final ResInfo info1, final ResInfo info2) {

			// null は末尾へ並べる
			if ((info1 == null) && (info2 == null)) {
				return COMPARE_HOLD_EQUAL;
			}

			if (info1 == null) {
				return COMPARE_REVERSE;
			}

			if (info2 == null) {
				return COMPARE_HOLD;
			}
			
			if(info1.equals(info2)) {
				return COMPARE_HOLD_EQUAL;
			}
			

			final String resourceMimeType1 = info1.getResourceMimetype();
			final String resourceMimeType2 = info2.getResourceMimetype();
			final boolean isAnotherLocalSecureContent = isAnotherLocalSecureContent(resourceMimeType1);
			final boolean isAnotherLocalSecureContentInfo2 = isAnotherLocalSecureContent(resourceMimeType2);

			if (isAnotherLocalSecureContent == isAnotherLocalSecureContentInfo2) {
				return COMPARE_HOLD_EQUAL;
			}

			// A matching info1 returns 1 and so follows the non-matching info2.
			return (isAnotherLocalSecureContent ? COMPARE_REVERSE : COMPARE_HOLD);
		}
	}

	/**
	 * 0 states that the flattened form holds no file descriptors or other special objects.
	 */
	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Builds the object from a map of summary strings keyed by the SUMMARY_KEY constants, plus the
	 * device UDN and the DIDL XML. Missing keys give null strings and null numbers. A flag is true
	 * only when its value is exactly "true", so "TRUE" or an absent key gives false. isJlabs
	 * forces the rating to be parsed even when the ARIB type is neither Jlabs nor SPTV.
	 */
	public DidlObjectInfo(
			final String deviceUdn,
			final String didlXml,
			final int indexInXml,
			final int indexObjectInContainer,
			final Map<String, String> summaryMap,
			final boolean isJlabs,
			final boolean isSmartTVBox) {
		this.udn                   = deviceUdn;
		this.didlXml               = didlXml;
		this.indexObjectInContainer = indexObjectInContainer;
		this.indexInXml            = indexInXml;

		additionalInfo                     = summaryMap.get(SUMMARY_KEY_ADDITIONAL_INFO);
		album                              = summaryMap.get(SUMMARY_KEY_ALBUM);
		artist                             = summaryMap.get(SUMMARY_KEY_ARTIST);
		// parseInt yields null rather than throwing for a missing or non-numeric value. For
		// example, "abc" gives null and "128" gives 128.
		bitrate                            = parseInt(summaryMap.get(SUMMARY_KEY_BITRATE));
		upnpClass                          = summaryMap.get(SUMMARY_KEY_CLASS);
		channelName                        = summaryMap.get(SUMMARY_KEY_CHANNEL_NAME);
		channelNr                          = summaryMap.get(SUMMARY_KEY_CHANNEL_NR);
		scheduledStartTime                 = summaryMap.get(SUMMARY_KEY_SCHEDULED_START_TIME);
		scheduledEndTime                   = summaryMap.get(SUMMARY_KEY_SCHEDULED_END_TIME);
		cleartextSize                      = parseLong(summaryMap.get(SUMMARY_KEY_CLEAR_TEXT_SIZE));
		colorDepth                         = parseInt(summaryMap.get(SUMMARY_KEY_COLOR_DEPTH));
		contentFormat                      = summaryMap.get(SUMMARY_KEY_CONTENT_FORMAT);
		creator                            = summaryMap.get(SUMMARY_KEY_CREATOR);
		date                               = summaryMap.get(SUMMARY_KEY_DATE);
		description                        = summaryMap.get(SUMMARY_KEY_DESCRIPTION);
		longDescription                    = summaryMap.get(SUMMARY_KEY_LONG_DESCRIPTION);
		duration                           = summaryMap.get(SUMMARY_KEY_DURATION);
		genre                              = summaryMap.get(SUMMARY_KEY_GENRE);
		isAvailableConnectionStalling      = "true".equals(summaryMap.get(SUMMARY_KEY_IS_AVAILABLE_CONNECTION_STALLING));
		isSupportedByteSeek                = "true".equals(summaryMap.get(SUMMARY_KEY_IS_SUPPORTED_BYTE_SEEK));
		this.isSmartTVBox                  = isSmartTVBox;
		// upnpClass is assigned above because isVideoBroadcast reads it. With the smart TV box
		// flag set, any object that is not a video broadcast reports time seek as supported,
		// whatever the map says.
		isSupportedTimeSeek                = (this.isSmartTVBox && !isVideoBroadcast()) ? true : "true".equals(summaryMap.get(SUMMARY_KEY_IS_SUPPORTED_TIME_SEEK));
		network                            = summaryMap.get(SUMMARY_KEY_NETWORK);
		nrAudioChannels                    = parseInt(summaryMap.get(SUMMARY_KEY_NR_AUDIO_CHANNELS));
		objectId                           = summaryMap.get(SUMMARY_KEY_OBJECT_ID);
		containerId                        = summaryMap.get(SUMMARY_KEY_PARENT_ID);
		resourceUrl                        = summaryMap.get(SUMMARY_KEY_RES);
		// Derived from the content-format string by DidlParseUtil rather than read from the map.
		// reflectFirstResInfo may replace it later.
		resourceMimetype                   = DidlParseUtil.getMimeType(summaryMap.get(SUMMARY_KEY_CONTENT_FORMAT));
		resolution                         = summaryMap.get(SUMMARY_KEY_RESOLUTION);
		protocol                           = summaryMap.get(SUMMARY_KEY_PROTOCOL);
		sampleFrequency                    = parseInt(summaryMap.get(SUMMARY_KEY_SAMPLE_FREQUENCY));
		size                               = parseLong(summaryMap.get(SUMMARY_KEY_SIZE));
		thumbnailMimetype                  = summaryMap.get(SUMMARY_KEY_THUMBNAIL_MIMETYPE);
		thumbnailUrl                       = summaryMap.get(SUMMARY_KEY_THUMBNAIL_URL);
		title                              = summaryMap.get(SUMMARY_KEY_TITLE);
		isSupportedTransferModeStreaming   = "true".equals(summaryMap.get(SUMMARY_KEY_IS_SUPPORTED_TRANSFER_MODE_STREAMING));
		isSupportedTransferModeInteractive = "true".equals(summaryMap.get(SUMMARY_KEY_IS_SUPPORTED_TRANSFER_MODE_INTERACTIVE));
		isSupportedTransferModeBackground  = "true".equals(summaryMap.get(SUMMARY_KEY_IS_SUPPORTED_TRANSFER_MODE_BACKGROUND));
		aribObjectType                     = summaryMap.get(SUMMARY_KEY_ARIB_OBJECT_TYPE);
		// aribObjectType must already be set, since isJlabs and isSptv read it; when none of the
		// three tests passes, the rating stays null. The value is parsed as hexadecimal by
		// parseIntRating.
		if (isJlabs || isJlabs() || isSptv()) {
			rating = parseIntRating(summaryMap.get(SUMMARY_KEY_RATING));
		}
		avChapterInfo = summaryMap.get(SUMMARY_KEY_AV_CHAPTER_INFO);
		
		resInfoList.clear();
		// Parses this object's res entries from the DIDL XML. sortLocalContents then orders them
		// and copies the first one's resource fields over the values just read from the map.
		resInfoList.addAll(ResInfo.parseResInfoList(didlXml, indexInXml, upnpClass));
		sortLocalContents();
	}

	/**
	 * True when at least one res entry is flagged as local contents. An empty or null list gives
	 * false.
	 */
	private boolean containsLocalContentsRes() {

		if (resInfoList != null) {
			if (resInfoList.size() <= 0) {
				return false;
			}
		} else {
			return false;
		}

		for (final ResInfo resInfo : resInfoList) {
			if (resInfo.isLocalContentsRes()) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * True when any res entry has the dl-data MIME type. An empty or null list gives false, and
	 * entries with no MIME type never count.
	 */
	private boolean containsLocalSecureMimeTypeContent() {

		if (resInfoList != null) {
			if (resInfoList.size() <= 0) {
				return false;
			}
		} else {
			return false;
		}

		for (final ResInfo resInfo : resInfoList) {
			if (isLocalSecureMimeTypeContent(resInfo.getResourceMimetype())) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * On the first entry with an x-dixim-encrypted type other than dl-data, sorts all such entries
	 * to the end and returns true. Null entries and entries without a MIME type are passed over.
	 * If none is found it returns false without reordering.
	 */
	private boolean fixAnotherLocalSecureContent() {
		for(final ResInfo resInfo : resInfoList) {
			if(resInfo == null) {
				// 次へ
			} else if(resInfo.getResourceMimetype() == null) {
				// 次へ
			} else if(isAnotherLocalSecureContent(resInfo.getResourceMimetype())) {
				Collections.sort(resInfoList, new CustomResInfoAnotherLocalSecureContentComparator());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Acts only when a dl-data entry is also flagged as local contents: it then sorts every
	 * dl-data entry to the front and returns true. If no dl-data entry is local, the list is left
	 * as it is and false is returned.
	 */
	private boolean fixLocalSecureContent() {
		for(final ResInfo resInfo : resInfoList) {
			if(resInfo == null) {
				// 次へ
			} else if(resInfo.getResourceMimetype() == null) {
				// 次へ
			} else if(isLocalSecureMimeTypeContent(resInfo.getResourceMimetype())) {
				if(resInfo.isLocalContentsRes()) {
					Collections.sort(resInfoList, new CustomResInfoLocalSecureContentComparator());
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * dl-data 以外の x-dixim-encrypted 系 MIME タイプか
	 */
	private boolean isAnotherLocalSecureContent(String mimeType) {
		// Matches any type that contains the encrypted type string, except exact dl-data. So
		// "application/x-dixim-encrypted-dl-data" gives false, any other type containing
		// "application/x-dixim-encrypted" gives true, and null gives false.
		if(mimeType == null) return false;
		return (mimeType.contains("application/x-dixim-encrypted") && !(mimeType.equals("application/x-dixim-encrypted-dl-data")));
	}
	
	/**
	 * Static, so constructors can test a raw ARIB object type from a parameter. It is true only
	 * for one of four fixed codes, matched exactly and case-sensitively, and false for null.
	 */
	public static boolean isJlabsDidlObject(String aribObjectType) {
		if(aribObjectType == null) return false;
		if(aribObjectType.equals("CATV_JC")) {
			return true;
		} else if(aribObjectType.equals("CATV_JA")) {
			return true;
		} else if(aribObjectType.equals("CATV_JB")) {
			return true;
		} else if(aribObjectType.equals("CATV_CB")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * x-dixim-encrypted-dl-data の MIME タイプか
	 */
	private boolean isLocalSecureMimeTypeContent(String mimeType) {
		// Exact match only, so a type with parameters appended gives false. Null gives false.
		if(mimeType == null) return false;
		return (mimeType.equals("application/x-dixim-encrypted-dl-data") ? true : false);
	}

	/**
	 * True only for one exact code. Null and any other string give false.
	 */
	public static boolean isSptvDidlObject(String aribObjectType) {
		if(aribObjectType == null) return false;
		return aribObjectType.equals("SPTV_CS");
	}

	/**
	 * Decimal parse that swallows NumberFormatException. For example, null or "12.5" gives null,
	 * "-3" gives -3, and a value above Integer.MAX_VALUE also gives null.
	 */
	private Integer parseInt(final String num) {

		Integer parsedNum = null;

		if (num != null) {
			try {
				parsedNum = Integer.parseInt(num);
			} catch (final NumberFormatException e) {}
		}

		return parsedNum;
	}
	
	/**
	 * "0x" で始まらない値は16進数として解析する
	 */
	private Integer parseIntRating(String str) {
		// Strings with a 0x or 0X prefix go through Integer.decode, and all others are read as
		// base 16. So "10" and "0x10" both give 16, and "1F" gives 31. Null, empty or unparsable
		// input gives null.
		Integer result = null;
		
		try {
			if(str == null || str.equals("")) {
				result = null;
			} else if(str.startsWith("0X") || str.startsWith("0x")) {
				result = Integer.decode(str);
			} else {
				result = Integer.parseInt(str, 16);
			}
			
		} catch(NumberFormatException e) {
			// NOP
		}
		
		return result;
	}

	/**
	 * Works like parseInt but for long values. For example, a size of "5000000000" parses here,
	 * whereas parseInt would give null for it.
	 */
	private Long parseLong(final String num) {

		Long parsedNum = null;

		if (num != null) {
			try {
				parsedNum = Long.parseLong(num);
			} catch (final NumberFormatException e) {}
		}

		return parsedNum;
	}

	/**
	 * Copies the resource fields of the first res entry over the top-level ones, so the getters
	 * reflect the head of the list. It does nothing for an empty list or while resourceUrl is
	 * null, so an object created without a resource URL keeps its own values. Fields not held per
	 * res entry, such as title or album, are left untouched.
	 */
	private void reflectFirstResInfo() {
		/** 有効なResInfoリストがセットされていない */
		if (resInfoList == null || resInfoList.size() == 0) {
			return;
		}
		
		/** resourceUrl が未設定なら反映しない */
		if (resourceUrl == null) {
			return;
		}
		
		for (ResInfo info : resInfoList) {
			additionalInfo                     = info.getAdditionalInfo();
			bitrate                            = info.getBitrate();
			cleartextSize                      = info.getCleartextSize();
			colorDepth                         = info.getColorDepth();
			contentFormat                      = info.getContentFormat();
			duration                           = info.getDuration();
			network                            = info.getNetwork();
			nrAudioChannels                    = info.getNrAudioChannels();
			protocol                           = info.getProtocol();
			resolution                         = info.getResolution();
			// resourceUrl itself is replaced. If the first entry has no URL, later calls stop
			// reflecting anything.
			resourceUrl                        = info.getResourceUrl();
			resourceMimetype                   = info.getResourceMimetype();
			sampleFrequency                    = info.getSampleFrequency();
			size                               = info.getSize();
			isAvailableConnectionStalling      = info.getIsAvailableConnectionStalling();
			isSupportedByteSeek                = info.getIsSupportedByteSeek();
			// The same smart TV box rule as in the constructors. It is applied again here because
			// the entry's own flag would otherwise overwrite it.
			isSupportedTimeSeek                = (isSmartTVBox && !isVideoBroadcast()) ? true : info.getIsSupportedTimeSeek();
			isSupportedTransferModeStreaming   = info.getIsSupportedTransferModeStreaming();
			isSupportedTransferModeInteractive = info.getIsSupportedTransferModeInteractive();
			isSupportedTransferModeBackground  = info.getIsSupportedTransferModeBackground();
			// 最初の一件だけ反映する
			break;
		}
		
	}

	/**
	 * Orders the res entries after construction: local-content entries go first if any exist,
	 * otherwise dl-data entries go last. With fewer than two entries it still reflects the head.
	 * With two or more entries and neither kind present, it returns without reflecting, so the
	 * top-level fields keep the values the constructor set.
	 */
	private void sortLocalContents() {

		if ((resInfoList == null) || (resInfoList.size() < 2)) {
			reflectFirstResInfo();
			return;
		}

		// ローカルコンテンツの res は先頭へ、それがなければ dl-data の res を末尾へ並べる
		if (containsLocalContentsRes()) {
			Collections.sort(resInfoList, new CustomResInfoLocalContentsComparator());
		} else if (containsLocalSecureMimeTypeContent()) {
			Collections.sort(resInfoList, new CustomResInfoNotLocalSecureMimeTypeComparator());
		} else {
			return;
		}

		reflectFirstResInfo();
	}
	
	/**
	 * Formats with a 0x prefix in lowercase: 31 gives "0x1f" and -1 gives "0xffffffff". A null
	 * rating throws on unboxing; the exception is caught and null is returned.
	 */
	private String toHexString(final Integer num) {
		String hexString = null;

		try {
			hexString = Integer.toHexString(num);

			if (hexString != null) {
				return "0x" + hexString;
			}

		} catch (final Exception e) {}

		hexString = null;

		return hexString;
	}
	
	/**
	 * Null-tolerant conversion: a null value throws inside the try and yields null instead of the
	 * text "null".
	 */
	private String toString(final Boolean bool) {
		String boolText = null;

		try {
			boolText = bool.toString();
		} catch (final Exception e) {}

		return boolText;
	}
	
	/**
	 * Same null handling as the Boolean overload; the Long overload below works the same way.
	 */
	private String toString(final Integer num) {
		String numText = null;

		try {
			numText = num.toString();
		} catch (final Exception e) {}

		return numText;
	}

	private String toString(final Long num) {
		String numText = null;

		try {
			numText = num.toString();
		} catch (final Exception e) {}

		return numText;
	}
	
	/**
	 * Lets each res entry rewrite its own address through ResInfo.changeLoopBackIP. It then
	 * refills the list with the same entries in the same order and reflects the head, so the
	 * top-level resourceUrl picks up the rewritten value. Nothing is re-sorted, and the reflection
	 * is skipped while resourceUrl is null.
	 */
	public void changeLoopBackIP() {
		
		List<ResInfo> tempResInfoList = new ArrayList<ResInfo>();
		
		for(ResInfo info : resInfoList) {
			info.changeLoopBackIP();
			tempResInfoList.add(info);
		}
		
		resInfoList.clear();
		resInfoList.addAll(tempResInfoList);
		
		reflectFirstResInfo();
	}
	
	/**
	 * リストの中に引数と同じリソースURLのResInfoを含むかを確認
	 */
	public boolean containsResInfoList(ResInfo resInfo) {
		// null検査
		if (resInfoList == null || resInfoList.size() <= 0 || resInfo == null || resInfo.getResourceUrl() == null) {
			return false;
		}

		// 検査
		for (ResInfo info : resInfoList) {
			// Matching uses the resource URL string only. An entry whose URL is null never
			// matches, and a null argument or a null argument URL returns false before the loop.
			if (resInfo.getResourceUrl().equals(info.getResourceUrl())) {
				return true;
			}
		}
		return false;
	}
	
	public String getAdditionalInfo() {
		return additionalInfo;
	}
	public String getAlbum() {
		return album;
	}
	public String getAribObjectType() {
		return aribObjectType;
	}
	public String getArtist() {
		return artist;
	}
	public String getAvChapterInfo() {
		return avChapterInfo;
	}
	public Integer getBitrate() {
		return bitrate;
	}
	public String getChannelName() {
		return channelName;
	}
	public String getChannelNr() {
		return channelNr;
	}
	
	public Long getCleartextSize() {
		return cleartextSize;
	}
	public Integer getColorDepth() {
		return colorDepth;
	}
	public String getContainerId() {
		return containerId;
	}
	public String getContentFormat() {
		return contentFormat;
	}
	public String getCreator() {
		return creator;
	}
	public String getDate() {
		return date;
	}
	public String getDescription() {
		return description;
	}
	public String getDidlXml() {
		return didlXml;
	}
	public String getDuration() {
		return duration;
	}
	public String getGenre() {
		return genre;
	}
	public Integer getIndexInXml() {
		return indexInXml;
	}
	public Integer getIndexObjectInContainer() {
		return indexObjectInContainer;
	}
	public Boolean getIsAvailableConnectionStalling() {
		return isAvailableConnectionStalling;
	}
	public Boolean getIsSupportedByteSeek() {
		return isSupportedByteSeek;
	}
	public Boolean getIsSupportedTimeSeek() {
		return isSupportedTimeSeek;
	}
	public Boolean getIsSupportedTransferModeBackground() {
		return isSupportedTransferModeBackground;
	}
	public Boolean getIsSupportedTransferModeInteractive() {
		return isSupportedTransferModeInteractive;
	}
	public Boolean getIsSupportedTransferModeStreaming() {
		return isSupportedTransferModeStreaming;
	}

	/**
	 * Flattens the object into alternating key and value strings: even positions hold keys and odd
	 * positions hold values, which may be null. The first four keys are literal names not among
	 * the SUMMARY_KEY constants. The rating pair is appended only when useRating is set or the
	 * object is Jlabs or SPTV, so the list length varies by two.
	 */
	public List<String> getListStringSummary(final boolean useRating) {

		final List<String> summaryList = new ArrayList<String>();
		summaryList.add("deviceUdn");
		summaryList.add(udn);
		summaryList.add("didlXml");
		summaryList.add(didlXml);
		summaryList.add("index");
		summaryList.add(toString(indexObjectInContainer));
		summaryList.add("indexInXml");
		summaryList.add(toString(indexInXml));
		summaryList.add(SUMMARY_KEY_ADDITIONAL_INFO);
		summaryList.add(additionalInfo);
		summaryList.add(SUMMARY_KEY_ALBUM);
		summaryList.add(album);
		summaryList.add(SUMMARY_KEY_ARTIST);
		summaryList.add(artist);
		summaryList.add(SUMMARY_KEY_BITRATE);
		summaryList.add(toString(bitrate));
		summaryList.add(SUMMARY_KEY_CLASS);
		summaryList.add(upnpClass);
		summaryList.add(SUMMARY_KEY_CHANNEL_NAME);
		summaryList.add(channelName);
		summaryList.add(SUMMARY_KEY_CHANNEL_NR);
		summaryList.add(channelNr);
		summaryList.add(SUMMARY_KEY_SCHEDULED_START_TIME);
		summaryList.add(scheduledStartTime);
		summaryList.add(SUMMARY_KEY_SCHEDULED_END_TIME);
		summaryList.add(scheduledEndTime);
		summaryList.add(SUMMARY_KEY_CLEAR_TEXT_SIZE);
		summaryList.add(toString(cleartextSize));
		summaryList.add(SUMMARY_KEY_COLOR_DEPTH);
		summaryList.add(toString(colorDepth));
		summaryList.add(SUMMARY_KEY_CONTENT_FORMAT);
		summaryList.add(contentFormat);
		summaryList.add(SUMMARY_KEY_CREATOR);
		summaryList.add(creator);
		summaryList.add(SUMMARY_KEY_DATE);
		summaryList.add(date);
		summaryList.add(SUMMARY_KEY_DESCRIPTION);
		summaryList.add(description);
		summaryList.add(SUMMARY_KEY_LONG_DESCRIPTION);
		summaryList.add(longDescription);
		summaryList.add(SUMMARY_KEY_DURATION);
		summaryList.add(duration);
		summaryList.add(SUMMARY_KEY_GENRE);
		summaryList.add(genre);
		summaryList.add(SUMMARY_KEY_IS_AVAILABLE_CONNECTION_STALLING);
		summaryList.add(toString(isAvailableConnectionStalling));
		summaryList.add(SUMMARY_KEY_IS_SUPPORTED_BYTE_SEEK);
		summaryList.add(toString(isSupportedByteSeek));
		summaryList.add(SUMMARY_KEY_IS_SMART_TV_BOX);
		summaryList.add(toString(isSmartTVBox));
		summaryList.add(SUMMARY_KEY_IS_SUPPORTED_TIME_SEEK);
		// Forced to "true" here as well, so the exported value follows the smart TV box rule even
		// after setIsSupportedTimeSeek stored something else.
		summaryList.add((isSmartTVBox && !isVideoBroadcast()) ? "true" : toString(isSupportedTimeSeek));
		summaryList.add(SUMMARY_KEY_NETWORK);
		summaryList.add(network);
		summaryList.add(SUMMARY_KEY_NR_AUDIO_CHANNELS);
		summaryList.add(toString(nrAudioChannels));
		summaryList.add(SUMMARY_KEY_OBJECT_ID);
		summaryList.add(objectId);
		summaryList.add(SUMMARY_KEY_PARENT_ID);
		summaryList.add(containerId);
		summaryList.add(SUMMARY_KEY_RES);
		summaryList.add(resourceUrl);
		summaryList.add(SUMMARY_KEY_RESOLUTION);
		summaryList.add(resolution);
		summaryList.add(SUMMARY_KEY_PROTOCOL);
		summaryList.add(protocol);
		summaryList.add(SUMMARY_KEY_SAMPLE_FREQUENCY);
		summaryList.add(toString(sampleFrequency));
		summaryList.add(SUMMARY_KEY_SIZE);
		summaryList.add(toString(size));
		summaryList.add(SUMMARY_KEY_THUMBNAIL_MIMETYPE);
		summaryList.add(thumbnailMimetype);
		summaryList.add(SUMMARY_KEY_THUMBNAIL_URL);
		summaryList.add(thumbnailUrl);
		summaryList.add(SUMMARY_KEY_TITLE);
		summaryList.add(title);
		summaryList.add(SUMMARY_KEY_IS_SUPPORTED_TRANSFER_MODE_STREAMING);
		summaryList.add(toString(isSupportedTransferModeStreaming));
		summaryList.add(SUMMARY_KEY_IS_SUPPORTED_TRANSFER_MODE_INTERACTIVE);
		summaryList.add(toString(isSupportedTransferModeInteractive));
		summaryList.add(SUMMARY_KEY_IS_SUPPORTED_TRANSFER_MODE_BACKGROUND);
		summaryList.add(toString(isSupportedTransferModeBackground));
		summaryList.add(SUMMARY_KEY_ARIB_OBJECT_TYPE);
		summaryList.add(aribObjectType);
		if (useRating || isJlabs() || isSptv()) {
			summaryList.add(SUMMARY_KEY_RATING);
			// Written as a 0x hex string to mirror parseIntRating. A null rating gives a null
			// value entry.
			summaryList.add(toHexString(rating));
		}

		return summaryList;
	}
	public String getLongDescription() {
		return longDescription;
	}
	
	/**
	 * Recomputed from contentFormat on every call. It can therefore differ from
	 * getResourceMimetype when that field was set from a res entry or a setter.
	 */
	public String getMimeType() {
		return DidlParseUtil.getMimeType(this.getContentFormat());
	}
	public String getNetwork() {
		return network;
	}
	public Integer getNrAudioChannels() {
		return nrAudioChannels;
	}
	public String getObjectId() {
		return objectId;
	}
	/**
	 * Returns the rating only for Jlabs or SPTV objects, even when a rating was stored through
	 * setRating or the useRating path. Otherwise the result is null.
	 */
	public Integer getParentalRate() {
		if (aribObjectType == null) {
			return null;
		}

		if (!isSptv() && !isJlabs()) {
			return null;
		}

		return rating;
	}
	public String getProtocol() {
		return protocol;
	}
	/**
	 * The field itself is returned, so changes a caller makes to the list are seen by this object.
	 * The top-level resource fields only follow after sortRes or changeLoopBackIP.
	 */
	public List<ResInfo> getResInfoList() {
		return resInfoList;
	}
	public String getResolution() {
		return resolution;
	}
	public String getResourceMimetype() {
		return resourceMimetype;
	}
	public String getResourceUrl() {
		return resourceUrl;
	}
	public Integer getSampleFrequency() {
		return sampleFrequency;
	}
	public String getScheduledEndTime() {
		return scheduledEndTime;
	}
	public String getScheduledStartTime() {
		return scheduledStartTime;
	}
	public Long getSize() {
		return size;
	}
	public String getThumbnailMimetype() {
		return thumbnailMimetype;
	}
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public String getTitle() {
		return title;
	}
	public String getUdn() {
		return udn;
	}
	
	public String getUpnpClass() {
		return upnpClass;
	}
	
	/**
	 * Prefix test on the UPnP class, so subclasses such as object.item.audioItem.musicTrack count
	 * as well. A null class gives false.
	 */
	public boolean isAudioItem() {
		if (this.getUpnpClass() == null) {
			return false;
		}

		return (this.getUpnpClass().startsWith("object.item.audioItem"));
	}
	
	/**
	 * Containers have a class starting with object.container; items never match this prefix.
	 */
	public boolean isContainer() {
		if (this.getUpnpClass() == null) {
			return false;
		}

		return (this.getUpnpClass().startsWith("object.container"));
	}
	
	public boolean isImageItem() {
		if (this.getUpnpClass() == null) {
			return false;
		}

		return (this.getUpnpClass().startsWith("object.item.imageItem"));
	}

	/**
	 * Depends only on aribObjectType. The isJlabs constructor argument is not stored, so it has no
	 * effect here.
	 */
	public boolean isJlabs() {
		return isJlabsDidlObject(aribObjectType);
	}

	public boolean isSmartTVBox() {
		return isSmartTVBox;
	}
	
	public boolean isSptv() {
		return isSptvDidlObject(aribObjectType);
	}
	
	/**
	 * Narrower than isVideoItem: both are true for a class starting with
	 * object.item.videoItem.videoBroadcast. This test drives the smart TV box time-seek rule.
	 */
	public boolean isVideoBroadcast() {
		if (this.getUpnpClass() == null) {
			return false;
		}

		return (this.getUpnpClass().startsWith("object.item.videoItem.videoBroadcast"));
	}
	
	/**
	 * True for any video subclass, broadcasts included.
	 */
	public boolean isVideoItem() {
		if (this.getUpnpClass() == null) {
			return false;
		}

		return (this.getUpnpClass().startsWith("object.item.videoItem"));
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
	public void setBitrate(Integer bitrate) {
		this.bitrate = bitrate;
	}
	public void setCleartextSize(Long cleartextSize) {
		this.cleartextSize = cleartextSize;
	}
	public void setColorDepth(Integer colorDepth) {
		this.colorDepth = colorDepth;
	}
	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}
	public void setContentFormat(String contentFormat) {
		this.contentFormat = contentFormat;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setDidlXml(String didlXml) {
		this.didlXml = didlXml;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public void setGenre(String genre) {
		this.genre = genre;
	}
	public void setIndexInXml(Integer indexInXml) {
		this.indexInXml = indexInXml;
	}
	public void setIndexObjectInContainer(Integer indexObjectInContainer) {
		this.indexObjectInContainer = indexObjectInContainer;
	}
	public void setIsAvailableConnectionStalling(
			Boolean isAvailableConnectionStalling) {
		this.isAvailableConnectionStalling = isAvailableConnectionStalling;
	}
	public void setIsSupportedByteSeek(Boolean isSupportedByteSeek) {
		this.isSupportedByteSeek = isSupportedByteSeek;
	}
	/**
	 * Stores the value as given. getListStringSummary and writeToParcel still report true for a
	 * smart TV box object that is not a video broadcast.
	 */
	public void setIsSupportedTimeSeek(Boolean isSupportedTimeSeek) {
		this.isSupportedTimeSeek = isSupportedTimeSeek;
	}
	public void setIsSupportedTransferModeBackground(
			Boolean isSupportedTransferModeBackground) {
		this.isSupportedTransferModeBackground = isSupportedTransferModeBackground;
	}
	public void setIsSupportedTransferModeInteractive(
			Boolean isSupportedTransferModeInteractive) {
		this.isSupportedTransferModeInteractive = isSupportedTransferModeInteractive;
	}
	public void setIsSupportedTransferModeStreaming(
			Boolean isSupportedTransferModeStreaming) {
		this.isSupportedTransferModeStreaming = isSupportedTransferModeStreaming;
	}
	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}
	public void setNetwork(String network) {
		this.network = network;
	}
	public void setNrAudioChannels(Integer nrAudioChannels) {
		this.nrAudioChannels = nrAudioChannels;
	}
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	/**
	 * Stores the value without the Jlabs/SPTV check that the constructors apply. getParentalRate
	 * still hides it for other object types.
	 */
	public void setRating(Integer rating) {
		this.rating = rating;
	}
	public void setResolution(String resolution) {
		this.resolution = resolution;
	}
	public void setResourceMimetype(String resourceMimetype) {
		this.resourceMimetype = resourceMimetype;
	}
	/**
	 * Plain assignment; the res list is not touched. Setting null stops later sortRes and
	 * changeLoopBackIP calls from reflecting the first res entry.
	 */
	public void setResourceUrl(String resourceUrl) {
		this.resourceUrl = resourceUrl;
	}
	public void setSampleFrequency(Integer sampleFrequency) {
		this.sampleFrequency = sampleFrequency;
	}
	public void setSize(Long size) {
		this.size = size;
	}
	public void setThumbnailMimetype(String thumbnailMimetype) {
		this.thumbnailMimetype = thumbnailMimetype;
	}
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setUdn(String udn) {
		this.udn = udn;
	}

	/**
	 * Changing the class does not recompute isSupportedTimeSeek, which was decided using the old
	 * class.
	 */
	public void setUpnpClass(String upnpClass) {
		this.upnpClass = upnpClass;
	}

	/**
	 * Reorders the res entries and then copies the head to the top-level fields. Two encrypted
	 * cases override the caller's comparator. If a dl-data entry is local, dl-data entries go
	 * first; otherwise, if another encrypted type is present, those entries go last.
	 * customComparator is used only when neither case applies. For example, [mp4, local dl-data]
	 * becomes [local dl-data, mp4] whatever the comparator says.
	 */
	public void sortRes(final Comparator<ResInfo> customComparator) {

		if ((resInfoList == null) || (resInfoList.size() < 2)) {
			reflectFirstResInfo();
			return;
		}

		// The short-circuit matters: fixAnotherLocalSecureContent runs only when the dl-data case
		// did not apply, so at most one sort happens here.
		if(!fixLocalSecureContent() && !fixAnotherLocalSecureContent()) {
			Collections.sort(resInfoList, customComparator);
		}
		
		reflectFirstResInfo();
	}

	/**
	 * Builds the object from already-typed values with the same rules as the summary-map
	 * constructor. The rating is kept only when parseRating is set or the ARIB type is Jlabs or
	 * SPTV. Time seek is forced for a smart TV box. The res entries are reparsed from didlXml and
	 * sorted.
	 */
	public DidlObjectInfo(
			String additionalInfo,
			String album,
			String artist,
			Integer bitrate,
			String upnpClass,
			String channelName,
			String channelNr,
			String scheduledStartTime,
			String scheduledEndTime,
			Long cleartextSize,
			Integer colorDepth,
			String contentFormat,
			String creator,
			String date,
			String description,
			String longDescription,
			String udn,
			String didlXml,
			String duration,
			String genre,
			Integer indexObjectInContainer,
			Integer indexInXml,
			Boolean isAvailableConnectionStalling,
			Boolean isSupportedByteSeek,
			Boolean isSupportedTimeSeek,
			String network,
			Integer nrAudioChannels,
			String objectId,
			String containerId,
			String resourceUrl,
			String resourceMimetype,
			String resolution,
			String protocol,
			Integer sampleFrequency,
			Long size,
			String thumbnailMimetype,
			String thumbnailUrl,
			String title,
			Boolean isSupportedTransferModeStreaming,
			Boolean isSupportedTransferModeInteractive,
			Boolean isSupportedTransferModeBackground,
			Integer rating,
			String aribObjectType,
			boolean parseRating,
			boolean isSmartTVBox,
			String avChapterInfo
			) {
		this.additionalInfo                     = additionalInfo;
		this.album                              = album;
		this.artist                             = artist;
		this.bitrate                            = bitrate;
		this.upnpClass                          = upnpClass;
		this.channelName                        = channelName;
		this.channelNr                          = channelNr;
		this.scheduledStartTime                 = scheduledStartTime;
		this.scheduledEndTime                   = scheduledEndTime;
		this.cleartextSize                      = cleartextSize;
		this.colorDepth                         = colorDepth;
		this.contentFormat                      = contentFormat;
		this.creator                            = creator;
		this.date                               = date;
		this.description                        = description;
		this.longDescription                    = longDescription;
		this.udn                                = udn;
		this.didlXml                            = didlXml;
		this.duration                           = duration;
		this.genre                              = genre;
		this.indexObjectInContainer             = indexObjectInContainer;
		this.indexInXml                         = indexInXml;
		this.isAvailableConnectionStalling      = isAvailableConnectionStalling;
		this.isSupportedByteSeek                = isSupportedByteSeek;
		this.isSmartTVBox                       = isSmartTVBox;
		// upnpClass was assigned earlier in this body, which isVideoBroadcast needs.
		this.isSupportedTimeSeek                = (this.isSmartTVBox && !isVideoBroadcast()) ? Boolean.TRUE : isSupportedTimeSeek;
		this.network                            = network;
		this.nrAudioChannels                    = nrAudioChannels;
		this.objectId                           = objectId;
		this.containerId                        = containerId;
		this.resourceUrl                        = resourceUrl;
		this.resourceMimetype                   = resourceMimetype;
		this.resolution                         = resolution;
		this.protocol                           = protocol;
		this.sampleFrequency                    = sampleFrequency;
		this.size                               = size;
		this.thumbnailMimetype                  = thumbnailMimetype;
		this.thumbnailUrl                       = thumbnailUrl;
		this.title                              = title;
		this.isSupportedTransferModeStreaming   = isSupportedTransferModeStreaming;
		this.isSupportedTransferModeInteractive = isSupportedTransferModeInteractive;
		this.isSupportedTransferModeBackground  = isSupportedTransferModeBackground;
		this.aribObjectType                     = aribObjectType;
		// Uses the static checks on the parameter, so the outcome does not depend on the order in
		// which fields are assigned.
		if (parseRating || isJlabsDidlObject(aribObjectType) || isSptvDidlObject(aribObjectType)) {
			this.rating = rating;
		}
		this.avChapterInfo = avChapterInfo;
		// res 要素を解析して並べ替える
		resInfoList.clear();
		resInfoList.addAll(ResInfo.parseResInfoList(didlXml, this.indexInXml, this.upnpClass));
		
		sortLocalContents();
	}
	
	/**
	 * Writes fields in a fixed order that the Parcel constructor reads back one for one, so
	 * adding, removing or moving a field means changing both. Numbers go through writeValue so
	 * null survives, strings go through writeString, and each Boolean is wrapped in a one-element
	 * array.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(resourceUrl);
		out.writeString(udn);
		out.writeString(containerId);
		out.writeString(additionalInfo);
		out.writeString(album);
		out.writeString(artist);
		out.writeValue(bitrate);
		out.writeString(upnpClass);
		out.writeString(channelName);
		out.writeString(channelNr);
		out.writeString(scheduledStartTime);
		out.writeString(scheduledEndTime);
		out.writeValue(cleartextSize);
		out.writeValue(colorDepth);
		out.writeString(contentFormat);
		out.writeString(creator);
		out.writeString(date);
		out.writeString(description);
		out.writeString(longDescription);
		out.writeString(didlXml);
		out.writeString(duration);
		out.writeString(genre);
		out.writeValue(indexObjectInContainer);
		out.writeValue(indexInXml);
		out.writeBooleanArray(new boolean[]{isAvailableConnectionStalling});
		out.writeBooleanArray(new boolean[]{isSupportedByteSeek});
		out.writeBooleanArray(new boolean[]{isSmartTVBox});
		// The time-seek value written already has the smart TV box rule applied.
		out.writeBooleanArray(new boolean[]{(isSmartTVBox && !isVideoBroadcast()) ? true : isSupportedTimeSeek});
		out.writeString(network);
		out.writeValue(nrAudioChannels);
		out.writeString(objectId);
		out.writeString(resourceMimetype);
		out.writeString(resolution);
		out.writeString(protocol);
		out.writeValue(sampleFrequency);
		out.writeValue(size);
		out.writeString(thumbnailMimetype);
		out.writeString(thumbnailUrl);
		out.writeString(title);
		out.writeBooleanArray(new boolean[]{isSupportedTransferModeStreaming});
		out.writeBooleanArray(new boolean[]{isSupportedTransferModeInteractive});
		out.writeBooleanArray(new boolean[]{isSupportedTransferModeBackground});
		out.writeValue(rating);
		out.writeString(aribObjectType);
		out.writeString(avChapterInfo);
		
		// Res entries are written last, as Parcelable objects in their current order.
		out.writeTypedList(resInfoList);
	}
	
	/**
	 * Reads from a Bundle whose keys differ in places from the SUMMARY_KEY constants, for example
	 * "parentId", "class" and "objectId". Missing numbers default to -1 for most fields, but to 0
	 * for cleartextSize, colorDepth and size, since those calls pass no default. Missing flags
	 * give false. Unlike the summary-map and explicit-value constructors, it sets rating
	 * unconditionally, to -1 when absent.
	 */
	public DidlObjectInfo(Bundle bundle) {
		resourceUrl                        = bundle.getString("resourceUrl");
		udn                                = bundle.getString("deviceUdn");
		containerId                        = bundle.getString("parentId");
		additionalInfo                     = bundle.getString("additional_info");
		album                              = bundle.getString("album");
		artist                             = bundle.getString("artist");
		bitrate                            = bundle.getInt("bitrate", -1);
		upnpClass                          = bundle.getString("class");
		channelName                        = bundle.getString("channelName");
		channelNr                          = bundle.getString("channelNr");
		scheduledStartTime                 = bundle.getString("scheduledStartTime");
		scheduledEndTime                   = bundle.getString("scheduledEndTime");
		cleartextSize                      = bundle.getLong("cleartextSize");
		colorDepth                         = bundle.getInt("colorDepth");
		contentFormat                      = bundle.getString("contentFormat");
		creator                            = bundle.getString("creator");
		date                               = bundle.getString("date");
		description                        = bundle.getString("description");
		longDescription                    = bundle.getString("longDescription");
		didlXml                            = bundle.getString("didlXml");
		duration                           = bundle.getString("duration");
		genre                              = bundle.getString("genre");
		indexObjectInContainer             = bundle.getInt("index", -1);
		indexInXml                         = bundle.getInt("indexInXml", -1);
		isAvailableConnectionStalling      = bundle.getBoolean("isAvailableConnectionStalling", false);
		isSupportedByteSeek                = bundle.getBoolean("isSupportedByteSeek", false);
		isSmartTVBox                       = bundle.getBoolean("isSmartTVBox", false);
		isSupportedTimeSeek                = (isSmartTVBox && !isVideoBroadcast()) ? true : bundle.getBoolean("isSupportedTimeSeek", false);
		network                            = bundle.getString("network");
		nrAudioChannels                    = bundle.getInt("nrAudioChannels", -1);
		objectId                           = bundle.getString("objectId");
		resourceMimetype                   = bundle.getString("resourceMimetype");
		resolution                         = bundle.getString("resolution");
		protocol                           = bundle.getString("protocol");
		sampleFrequency                    = bundle.getInt("sampleFrequency", -1);
		size                               = bundle.getLong("size");
		thumbnailMimetype                  = bundle.getString("thumbnail_mimetype");
		thumbnailUrl                       = bundle.getString("thumbnail_url");
		title                              = bundle.getString("title");
		isSupportedTransferModeStreaming   = bundle.getBoolean("isSupportedTransferModeStreaming", false);
		isSupportedTransferModeInteractive = bundle.getBoolean("isSupportedTransferModeInteractive", false);
		isSupportedTransferModeBackground  = bundle.getBoolean("isSupportedTransferModeBackground", false);
		rating                             = bundle.getInt("rating", -1);
		aribObjectType                     = bundle.getString("arib:objectType");
		avChapterInfo                      = bundle.getString("av:chapterInfo");
		// res 要素を解析して並べ替える
		resInfoList.clear();
		// indexInXml was just set from an int, so intValue cannot meet null here.
		resInfoList.addAll(ResInfo.parseResInfoList(didlXml, indexInXml.intValue(), upnpClass));
		
		sortLocalContents();
	}
	
	/**
	 * Copies each field, then puts the same ResInfo objects into this instance's own list and
	 * sorts and reflects them again. The order of the source's list is not changed.
	 */
	public DidlObjectInfo(DidlObjectInfo obj) {
		additionalInfo                     = obj.additionalInfo;
		album                              = obj.album;
		artist                             = obj.artist;
		bitrate                            = obj.bitrate;
		upnpClass                          = obj.upnpClass;
		channelName                        = obj.channelName;
		channelNr                          = obj.channelNr;
		scheduledStartTime                 = obj.scheduledStartTime;
		scheduledEndTime                   = obj.scheduledEndTime;
		cleartextSize                      = obj.cleartextSize;
		colorDepth                         = obj.colorDepth;
		contentFormat                      = obj.contentFormat;
		creator                            = obj.creator;
		date                               = obj.date;
		description                        = obj.description;
		longDescription                    = obj.longDescription;
		udn                                = obj.udn;
		didlXml                            = obj.didlXml;
		duration                           = obj.duration;
		genre                              = obj.genre;
		indexObjectInContainer             = obj.indexObjectInContainer;
		indexInXml                         = obj.indexInXml;
		isAvailableConnectionStalling      = obj.isAvailableConnectionStalling;
		isSupportedByteSeek                = obj.isSupportedByteSeek;
		isSmartTVBox                       = obj.isSmartTVBox;
		// upnpClass was already copied above, so the time-seek rule uses the source's class.
		isSupportedTimeSeek                = (isSmartTVBox && !isVideoBroadcast()) ? true : obj.isSupportedTimeSeek;
		network                            = obj.network;
		nrAudioChannels                    = obj.nrAudioChannels;
		objectId                           = obj.objectId;
		containerId                        = obj.containerId;
		resourceUrl                        = obj.resourceUrl;
		resourceMimetype                   = obj.resourceMimetype;
		resolution                         = obj.resolution;
		protocol                           = obj.protocol;
		sampleFrequency                    = obj.sampleFrequency;
		size                               = obj.size;
		thumbnailMimetype                  = obj.thumbnailMimetype;
		thumbnailUrl                       = obj.thumbnailUrl;
		title                              = obj.title;
		isSupportedTransferModeStreaming   = obj.isSupportedTransferModeStreaming;
		isSupportedTransferModeInteractive = obj.isSupportedTransferModeInteractive;
		isSupportedTransferModeBackground  = obj.isSupportedTransferModeBackground;
		rating                             = obj.rating;
		aribObjectType                     = obj.aribObjectType;
		avChapterInfo                      = obj.avChapterInfo;
		resInfoList.clear();
		resInfoList.addAll(obj.getResInfoList());
		
		sortLocalContents();
	}
	/**
	 * Reads fields in exactly the order writeToParcel wrote them. The res list is restored as
	 * written and, unlike the other constructors, is neither re-sorted nor reflected, so the
	 * top-level fields keep their parcelled values.
	 */
	protected DidlObjectInfo(Parcel in) {
		resourceUrl                        = in.readString();
		udn                                = in.readString();
		containerId                        = in.readString();
		additionalInfo                     = in.readString();
		album                              = in.readString();
		artist                             = in.readString();
		bitrate                            = (Integer) in.readValue(Integer.class.getClassLoader());
		upnpClass                          = in.readString();
		channelName                        = in.readString();
		channelNr                          = in.readString();
		scheduledStartTime                 = in.readString();
		scheduledEndTime                   = in.readString();
		cleartextSize                      = (Long) in.readValue(Integer.class.getClassLoader());
		colorDepth                         = (Integer) in.readValue(Integer.class.getClassLoader());
		contentFormat                      = in.readString();
		creator                            = in.readString();
		date                               = in.readString();
		description                        = in.readString();
		longDescription                    = in.readString();
		didlXml                            = in.readString();
		duration                           = in.readString();
		genre                              = in.readString();
		indexObjectInContainer             = (Integer) in.readValue(Integer.class.getClassLoader());
		indexInXml                         = (Integer) in.readValue(Integer.class.getClassLoader());
		// One reused one-element array receives each Boolean. Its length must match the
		// one-element arrays that were written, or readBooleanArray fails.
		boolean[] tempboolean = new boolean[1];
		in.readBooleanArray(tempboolean);
		isAvailableConnectionStalling      = tempboolean[0];
		in.readBooleanArray(tempboolean);
		isSupportedByteSeek                = tempboolean[0];
		in.readBooleanArray(tempboolean);
		isSmartTVBox                       = tempboolean[0];
		in.readBooleanArray(tempboolean);
		// upnpClass has already been read, so the rule can be applied again. writeToParcel already
		// wrote this value with the rule applied.
		isSupportedTimeSeek                = (isSmartTVBox && !isVideoBroadcast()) ? true : tempboolean[0];
		network                            = in.readString();
		nrAudioChannels                    = (Integer) in.readValue(Integer.class.getClassLoader());
		objectId                           = in.readString();
		resourceMimetype                   = in.readString();
		resolution                         = in.readString();
		protocol                           = in.readString();
		sampleFrequency                    = (Integer) in.readValue(Integer.class.getClassLoader());
		size                               = (Long) in.readValue(Integer.class.getClassLoader());
		thumbnailMimetype                  = in.readString();
		thumbnailUrl                       = in.readString();
		title                              = in.readString();
		in.readBooleanArray(tempboolean);
		isSupportedTransferModeStreaming   = tempboolean[0];
		in.readBooleanArray(tempboolean);
		isSupportedTransferModeInteractive = tempboolean[0];
		in.readBooleanArray(tempboolean);
		isSupportedTransferModeBackground  = tempboolean[0];
		rating                             = (Integer) in.readValue(Integer.class.getClassLoader());
		aribObjectType                     = in.readString();
		avChapterInfo                      = in.readString();
		
		List<ResInfo> tempResInfoList = new ArrayList<ResInfo>();
		// ResInfo.CREATOR rebuilds each entry. The temporary list is then moved into the field
		// created by its initializer.
		in.readTypedList(tempResInfoList, ResInfo.CREATOR);
		
		resInfoList.clear();
		resInfoList.addAll(tempResInfoList);
	}
}
