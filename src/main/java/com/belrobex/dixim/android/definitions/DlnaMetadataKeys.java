/*
 * String keys for item metadata fields such as resource URL, MIME types, seek and transfer-mode
 * support, chapters and scheduled times. Each constant is only a literal, so every writer and
 * reader that shares values under a key must use the same spelling. Changing a literal stops
 * matching values stored or read under the old one. Naming styles are mixed (snake_case,
 * camelCase, upper-case starts and colon prefixes), so the constant name does not predict the
 * literal; always reference the constant rather than retyping the string.
 */
package com.belrobex.dixim.android.definitions;

public class DlnaMetadataKeys {

	/**
	 * Uses snake_case while the neighbouring resource keys use camelCase, so a lookup by
	 * "thumbnailUrl" would find nothing.
	 */
	public final static String keyThumbnailUrl = "thumbnail_url";
	public final static String keyThumbnailMimetype = "thumbnail_mimetype";
	public final static String keyResourceUrl = "resourceUrl";
	public final static String keyResourceMimetype = "resourceMimetype";
	public final static String keyTitle = "title";
	public final static String keyParentId = "parentId";
	public final static String keySortCriteria = "sortCriteria";
	public final static String keyObjectId = "objectId";
	public final static String keyTotal = "total";
	public final static String keyIsLiveMode = "isLiveMode";
	public final static String keyNrAudioChannels = "nrAudioChannels";
	public final static String keySampleFrequency = "sampleFrequency";
	public final static String keyResolution = "resolution";
	public final static String keySize = "size";
	public final static String keyIsSupportedByteSeek = "isSupportedByteSeek";
	public final static String keyIsSupportedTimeSeek = "isSupportedTimeSeek";
	public final static String keyProtocol = "protocol";
	public final static String keyNetwork = "network";
	public final static String keyIsAvailableConnectionStalling = "isAvailableConnectionStalling";
	public final static String keyDeviceUdn = "deviceUdn";
	public final static String keyDeviceKey = "deviceKey";
	public final static String keyDidlXml = "didlXml";
	public final static String keySeekToMSec = "seekToMSec";
	public final static String keyAutoPlay = "autoPlay";
	public final static String keyIndex = "index";
	public final static String keyIndexInXml = "indexInXml";
	public final static String keyPlaylistInfo = "palylistInfo";
	public final static String keyRecordingPlaybackHistory = "recordingPlaybackHistory";
	public final static String keyIsSupportedTransferModeStreaming = "isSupportedTransferModeStreaming";
	public final static String keyIsSupportedTransferModeInteractive = "isSupportedTransferModeInteractive";
	public final static String keyIsSupportedTransferModeBackground = "isSupportedTransferModeBackground";
	/**
	 * The literal capitalizes "DLNA" while the constant name does not, and string keys compare
	 * case-sensitively.
	 */
	public final static String keyIsIgnoreDlnaMode = "isIgnoreDLNAMode";
	public final static String keyRating = "rating";
	/**
	 * Unlike most keys, this one and keyAvChapterInfo carry a colon-separated prefix, so they
	 * cannot be treated as plain identifiers wherever that matters.
	 */
	public final static String keyAribObjectType = "arib:objectType";
	public final static String keyAdditionalInfo = "additional_info";
	public final static String keyIsRemoteDeviceConnected = "isRemoteDeviceConnected";
	public final static String keyAlbum = "album";
	public final static String keyBufferingSize = "buffering_size";
	public final static String keyArtist = "artist";
	public final static String keyIsAutoSelectedRes = "isAutoSelectedRes";
	public final static String keyBitrate = "bitrate";
	public final static String keySkipWifiStatus = "skipWifiStatus";
	public final static String keyChannelName = "channelName";
	/**
	 * Starts with an upper-case letter, unlike its neighbours; any case-sensitive lookup must
	 * match that exactly.
	 */
	public final static String keyOptionDigaChapter = "OptionDigaChapter";
	public final static String keyChannelNr = "channelNr";
	public final static String keySptvTunerVersion = "sptvTunerVersion";
	public final static String keyScheduledStartTime = "scheduledStartTime";
	/**
	 * The literal writes "TV" in capitals, which differs from the casing of the constant name.
	 */
	public final static String keyIsSmartTvBox = "isSmartTVBox";
	public final static String keyScheduledEndTime = "scheduledEndTime";
	public final static String keyAvChapterInfo = "av:chapterInfo";
	public final static String keyClass = "class";
	public final static String keyCleartextSize = "cleartextSize";
	public final static String keyColorDepth = "colorDepth";
	public final static String keyContentFormat = "contentFormat";
	public final static String keyCreator = "creator";
	public final static String keyDate = "date";
	public final static String keyDescription = "description";
	public final static String keyLongDescription = "longDescription";
	public final static String keyDuration = "duration";
	public final static String keyGenre = "genre";
}
