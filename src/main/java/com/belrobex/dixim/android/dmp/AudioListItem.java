/*
 * Represents one audio track in a media list. The constructor stores the artist, album and
 * album-artist text in the numbered info slots that the list reads: album in the second slot,
 * artist in the third and album artist in the fourth. The raw duration text is kept and only
 * formatted when the first slot is requested.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;

import com.belrobex.dixim.android.util.TimeUtil;

public class AudioListItem extends DmpListItem
{
	private static final long serialVersionUID = -5802649037120852095L;

	private String thirdInfo;
	private String secondInfo;
	private String fourthInfo;
	private String durationSource;

	public AudioListItem(final String udn, final String objectId, final String title, final String artistName, final String albumName, final String albumArtistName, final String durationSource) {
		super(udn, objectId, title);

		// The artist goes to the third slot and the album to the second, so the constructor
		// argument order does not match the slot numbering.
		this.thirdInfo =  artistName;
		this.secondInfo = albumName;

		this.fourthInfo =  albumArtistName;
		this.durationSource = durationSource;
	}

	@Override
	public int getDefaultIconResourceId() {
		return AppResources.drawable.h2;
	}

    @Override
    public int getSubIconId() {
        return 0;
    }

	@Override
	public String getFirstInfo() {
		// The duration text is converted to milliseconds and divided by 1000 before formatting, so
		// a duration of 225000 ms is passed on as 225 seconds.
		return TimeUtil.convertSecToHhmmss(TimeUtil.getDurationMsec(durationSource)/1000); // ミリ秒から秒へ変換
	}

	@Override
	public String getFourthInfo() {
		return fourthInfo;
	}

	@Override
	public String getSecondInfo() {
		return secondInfo;
	}

	@Override
	public String getThirdInfo(Context context) {
		return thirdInfo;
	}

	@Override
	public boolean containDescription() {
		return true;
	}
}
