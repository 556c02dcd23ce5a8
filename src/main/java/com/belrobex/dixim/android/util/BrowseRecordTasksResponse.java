/*
 * Parcelable holder for a recorded object ID and a record quality, returned by a record-task
 * query. writeToParcel writes the two strings, and the Parcel constructor reads them back in the
 * same order. CREATOR uses that constructor to rebuild instances.
 */
package com.belrobex.dixim.android.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 録画タスクの取得結果を保持するクラス
 */
public class BrowseRecordTasksResponse implements Parcelable {

    /**
     * Required by Parcelable for unmarshalling; newArray only allocates, leaving every element
     * null.
     */
    public static final Creator<BrowseRecordTasksResponse> CREATOR = new Creator<BrowseRecordTasksResponse>() {
		public BrowseRecordTasksResponse createFromParcel(Parcel in) {
                return new BrowseRecordTasksResponse(in);
        }
        public BrowseRecordTasksResponse[] newArray(int size) {
                return new BrowseRecordTasksResponse[size];
        }
	};
    private String recordedCDSObjectID;

	private String recordQuality;

    public BrowseRecordTasksResponse(String recordedCDSObjectID, String recordQuality) {
        super();
        this.recordedCDSObjectID = recordedCDSObjectID;
        this.recordQuality = recordQuality;
    }

    public String getRecordQuality() {
        return recordQuality;
    }

    public String getRecordedCDSObjectID() {
        return recordedCDSObjectID;
    }

	@Override
	public int describeContents() {
		return 0;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the Parcel constructor; swapping either side
        // exchanges the two values.
        dest.writeString(recordedCDSObjectID);
        dest.writeString(recordQuality);
    }

    protected BrowseRecordTasksResponse(Parcel in) {
        recordedCDSObjectID = null;
        recordQuality = null;
        recordedCDSObjectID = in.readString();
        recordQuality = in.readString();
    }
}
