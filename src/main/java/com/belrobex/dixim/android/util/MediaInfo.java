/*
 * Extends DidlObjectInfo with a playable flag and carries it across Parcels. writeToParcel writes
 * the superclass fields and then one flag byte. The Parcel constructor used by CREATOR reads them
 * back in that same order.
 */
package com.belrobex.dixim.android.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaInfo extends DidlObjectInfo implements Parcelable {


	public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {

		@Override
		public MediaInfo createFromParcel(Parcel source) {
			return new MediaInfo(source);
		}

		@Override
		public MediaInfo[] newArray(int size) {
			return new MediaInfo[size];
		}
	};


	private Boolean isPlayable = Boolean.TRUE;

	private static final long serialVersionUID = -1765921057329032871L;


	protected MediaInfo(Parcel in) {
		super(in);
		// Any non-zero byte reads as playable; writeToParcel only writes 1 or 0.
		isPlayable = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public MediaInfo(DidlObjectInfo object) {
		super(object);
	}

	public MediaInfo (Bundle bandle) {
		super(bandle);
	}

	public int getDurationMsec() {
		// A missing duration yields 0 ms instead of being converted.
		if (getDuration() == null) {
			return 0;
		} else {
			return TimeUtil.getDurationMsec(getDuration());
		}
	}

	public Boolean getIsPlayable() {
		return isPlayable;
	}

	public void setIsPlayable(Boolean isPlayable) {
		this.isPlayable = isPlayable;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// isPlayable must be non-null here, since booleanValue is called on it; it starts as TRUE.
		dest.writeByte((byte) (isPlayable.booleanValue() ? 1 : 0));
	}
}
