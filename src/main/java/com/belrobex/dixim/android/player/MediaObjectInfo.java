/*
 * Wraps MediaInfo as a distinct Parcelable type, so the current track can be sent across the
 * player service interface and rebuilt on the other side.
 */
package com.belrobex.dixim.android.player;

import android.os.Parcel;

import com.belrobex.dixim.android.util.MediaInfo;

/**
 * The media info of the music service's current track, as it crosses IMediaPlayerService.
 */
public class MediaObjectInfo extends MediaInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * Parcelable needs this field; createFromParcel reads through the protected Parcel
	 * constructor, which leaves the field order to MediaInfo.
	 */
	public static final Creator<MediaObjectInfo> CREATOR = new Creator<MediaObjectInfo>() {

		@Override
		public MediaObjectInfo createFromParcel(Parcel source) {
			return new MediaObjectInfo(source);
		}

		@Override
		public MediaObjectInfo[] newArray(int size) {
			return new MediaObjectInfo[size];
		}
	};

	public MediaObjectInfo(MediaInfo info) {
		super(info);
	}

	protected MediaObjectInfo(Parcel in) {
		super(in);
	}
}
