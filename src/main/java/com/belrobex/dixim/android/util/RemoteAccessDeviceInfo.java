/*
 * Holds a device's UDN and description and passes them between components as a Parcelable, writing
 * both strings in a fixed order that the Parcel constructor reads back in that order.
 */
package com.belrobex.dixim.android.util;

import android.os.Parcel;
import android.os.Parcelable;

public class RemoteAccessDeviceInfo implements Parcelable {
  private String udn;
  private String description;

  public RemoteAccessDeviceInfo(String udn, String description) {
    this.udn = udn;
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  public String getUdn() {
    return udn;
  }

  /* (non-Javadoc)
   * @see android.os.Parcelable#describeContents()
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /* (non-Javadoc)
   * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order matters: the Parcel constructor reads udn first, then description, so changing one
    // side alone swaps the fields.
    dest.writeString(udn);
    dest.writeString(description);
  }

  public static final Parcelable.Creator<RemoteAccessDeviceInfo> CREATOR = new Parcelable.Creator<RemoteAccessDeviceInfo>() {
    public RemoteAccessDeviceInfo createFromParcel(Parcel in) {
      return new RemoteAccessDeviceInfo(in);
    }

    public RemoteAccessDeviceInfo[] newArray(int size) {
      return new RemoteAccessDeviceInfo[size];
    }
  };

  /**
   * Only CREATOR calls this; a null string written by writeString comes back as null.
   */
  protected RemoteAccessDeviceInfo(Parcel in) {
    this.udn = in.readString();
    this.description = in.readString();
  }
}
