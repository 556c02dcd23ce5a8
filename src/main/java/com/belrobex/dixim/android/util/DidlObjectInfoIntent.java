/*
 * Packs a device UDN, container id, total count, sort criteria and the fields of a DidlObjectInfo
 * into Intent extras keyed by DlnaMetadataKeys names. String getters go straight to putExtra.
 * Boxed Integer, Long and Boolean getters go through null checks, so an absent number or flag adds
 * no key and the reading side falls back to its own default. The six-argument constructor does all
 * the work; the five-argument one only takes the container id from info.
 */
package com.belrobex.dixim.android.util;

import android.content.Intent;

import com.belrobex.dixim.android.definitions.DlnaMetadataKeys;

/**
 * An Intent carrying a DidlObjectInfo as the extras that DidlObjectInfo(Bundle) reads, plus the
 * total count and sort criteria of the container it belongs to. Null values are left out, so the
 * reader's defaults apply to them.
 */
public class DidlObjectInfoIntent extends Intent {

	/**
	 * The container is that of info.
	 */
	public DidlObjectInfoIntent(String action, String udn, int total, String sortCriteria, DidlObjectInfo info) {
		// Uses the container id stored in info itself, for callers that have no separate parent
		// id.
		this(action, udn, info.getContainerId(), total, sortCriteria, info);
	}

	/**
	 * The caller's containerId goes under keyParentId and may differ from info's own container id.
	 */
	public DidlObjectInfoIntent(String action, String udn, String containerId, int total, String sortCriteria, DidlObjectInfo info) {
		super(action);
		putExtra(DlnaMetadataKeys.keyDeviceUdn, udn);
		putExtra(DlnaMetadataKeys.keyParentId, containerId);
		putExtra(DlnaMetadataKeys.keyTotal, total);
		putExtra(DlnaMetadataKeys.keySortCriteria, sortCriteria);

		// These getters are passed as they are, so a null String is still written under its key
		// rather than skipped.
		putExtra(DlnaMetadataKeys.keyResourceUrl, info.getResourceUrl());
		putExtra(DlnaMetadataKeys.keyAdditionalInfo, info.getAdditionalInfo());
		putExtra(DlnaMetadataKeys.keyAlbum, info.getAlbum());
		putExtra(DlnaMetadataKeys.keyArtist, info.getArtist());
		putExtra(DlnaMetadataKeys.keyClass, info.getUpnpClass());
		putExtra(DlnaMetadataKeys.keyChannelName, info.getChannelName());
		putExtra(DlnaMetadataKeys.keyChannelNr, info.getChannelNr());
		putExtra(DlnaMetadataKeys.keyScheduledStartTime, info.getScheduledStartTime());
		putExtra(DlnaMetadataKeys.keyScheduledEndTime, info.getScheduledEndTime());
		putExtra(DlnaMetadataKeys.keyContentFormat, info.getContentFormat());
		putExtra(DlnaMetadataKeys.keyCreator, info.getCreator());
		putExtra(DlnaMetadataKeys.keyDate, info.getDate());
		putExtra(DlnaMetadataKeys.keyDescription, info.getDescription());
		putExtra(DlnaMetadataKeys.keyLongDescription, info.getLongDescription());
		putExtra(DlnaMetadataKeys.keyDidlXml, info.getDidlXml());
		putExtra(DlnaMetadataKeys.keyDuration, info.getDuration());
		putExtra(DlnaMetadataKeys.keyGenre, info.getGenre());
		putExtra(DlnaMetadataKeys.keyNetwork, info.getNetwork());
		putExtra(DlnaMetadataKeys.keyObjectId, info.getObjectId());
		putExtra(DlnaMetadataKeys.keyResourceMimetype, info.getResourceMimetype());
		putExtra(DlnaMetadataKeys.keyResolution, info.getResolution());
		putExtra(DlnaMetadataKeys.keyProtocol, info.getProtocol());
		putExtra(DlnaMetadataKeys.keyThumbnailMimetype, info.getThumbnailMimetype());
		putExtra(DlnaMetadataKeys.keyThumbnailUrl, info.getThumbnailUrl());
		putExtra(DlnaMetadataKeys.keyTitle, info.getTitle());
		putExtra(DlnaMetadataKeys.keyAribObjectType, info.getAribObjectType());
		putExtra(DlnaMetadataKeys.keyAvChapterInfo, info.getAvChapterInfo());

		// Unboxing through putInt stores a plain int extra. Passing the Integer to putExtra
		// directly would resolve to the Serializable overload under Java's overload rules, and a
		// null would still be written.
		putInt(DlnaMetadataKeys.keyBitrate, info.getBitrate());
		putInt(DlnaMetadataKeys.keyColorDepth, info.getColorDepth());
		putInt(DlnaMetadataKeys.keyIndex, info.getIndexObjectInContainer());
		putInt(DlnaMetadataKeys.keyIndexInXml, info.getIndexInXml());
		putInt(DlnaMetadataKeys.keyNrAudioChannels, info.getNrAudioChannels());
		putInt(DlnaMetadataKeys.keySampleFrequency, info.getSampleFrequency());
		putInt(DlnaMetadataKeys.keyRating, info.getParentalRate());
		// The null check guards the unboxing; a known size is stored as a primitive long extra.
		if (info.getCleartextSize() != null) {
			putExtra(DlnaMetadataKeys.keyCleartextSize, info.getCleartextSize().longValue());
		}
		if (info.getSize() != null) {
			putExtra(DlnaMetadataKeys.keySize, info.getSize().longValue());
		}

		// Same pattern for flags: a null Boolean leaves the key out, so "unknown" stays distinct
		// from false.
		putBoolean(DlnaMetadataKeys.keyIsAvailableConnectionStalling, info.getIsAvailableConnectionStalling());
		putBoolean(DlnaMetadataKeys.keyIsSupportedByteSeek, info.getIsSupportedByteSeek());
		putBoolean(DlnaMetadataKeys.keyIsSmartTvBox, info.isSmartTVBox());
		putBoolean(DlnaMetadataKeys.keyIsSupportedTimeSeek, info.getIsSupportedTimeSeek());
		putBoolean(DlnaMetadataKeys.keyIsSupportedTransferModeStreaming, info.getIsSupportedTransferModeStreaming());
		putBoolean(DlnaMetadataKeys.keyIsSupportedTransferModeInteractive, info.getIsSupportedTransferModeInteractive());
		putBoolean(DlnaMetadataKeys.keyIsSupportedTransferModeBackground, info.getIsSupportedTransferModeBackground());
	}

	/**
	 * Skips null so that intValue() is never called on a missing value.
	 */
	private void putInt(String key, Integer value) {
		if (value != null) {
			putExtra(key, value.intValue());
		}
	}

	private void putBoolean(String key, Boolean value) {
		if (value != null) {
			putExtra(key, value.booleanValue());
		}
	}
}
