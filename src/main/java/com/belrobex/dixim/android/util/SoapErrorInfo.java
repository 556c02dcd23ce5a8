/*
 * An unchangeable record of why a SOAP call failed: an error category plus an HTTP status and a
 * SOAP error code. The two factories fill only the number that matches the category and set the
 * other to 0. The object can be parcelled to pass between components.
 */
package com.belrobex.dixim.android.util;

import android.os.Parcel;
import android.os.Parcelable;

public class SoapErrorInfo implements Parcelable {
  /**
   * Values for errorType; the constructor does not check that errorType is one of these.
   */
  public static final int ERROR_TYPE_NONE = 0;
  public static final int ERROR_TYPE_SOCKET = 1;
  public static final int ERROR_TYPE_SOAP = 2;
  public static final int ERROR_TYPE_HTTP = 3;
  public static final int ERROR_TYPE_CANCELED = 4;
  public static final int ERROR_TYPE_INVALID_ACTION = 5;
  public static final int ERROR_TYPE_OTHER = 6;

  private final int errorType;
  private final int httpStatus;
  private final int soapErrorCode;

  public static SoapErrorInfo createSoapError(int soapErrorCode) {
    // createSoapError(401) gives type 2, status 0, code 401.
    return new SoapErrorInfo(SoapErrorInfo.ERROR_TYPE_SOAP, 0, soapErrorCode);
  }

  public static SoapErrorInfo createHttpError(int httpStatus) {
    // createHttpError(404) gives type 3, status 404, code 0.
    return new SoapErrorInfo(SoapErrorInfo.ERROR_TYPE_HTTP, httpStatus, 0);
  }

  public SoapErrorInfo(int errorType, int httpStatus, int soapErrorCode) {
    this.errorType = errorType;
    this.httpStatus = httpStatus;
    this.soapErrorCode = soapErrorCode;
  }

  public int getErrorType() {
    return errorType;
  }

  public int getHttpStatus() {
    return httpStatus;
  }

  public int getSoapErrorCode() {
    return soapErrorCode;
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
    // The write order must match the Parcel constructor, which reads errorType, httpStatus and
    // soapErrorCode in that order.
    dest.writeInt(errorType);
    dest.writeInt(httpStatus);
    dest.writeInt(soapErrorCode);
  }

  public static final Parcelable.Creator<SoapErrorInfo> CREATOR = new Parcelable.Creator<SoapErrorInfo>() {
    @Override
    public SoapErrorInfo createFromParcel(Parcel in) {
      return new SoapErrorInfo(in);
    }

    @Override
    public SoapErrorInfo[] newArray(int size) {
      return new SoapErrorInfo[size];
    }
  };

  public SoapErrorInfo(Parcel in) {
    this.errorType = in.readInt();
    this.httpStatus = in.readInt();
    this.soapErrorCode = in.readInt();
  }
}
