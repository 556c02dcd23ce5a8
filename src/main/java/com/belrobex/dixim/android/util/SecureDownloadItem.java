/*
 * Extends a ProgressItem with the directory a download should go to and the directory it ended up
 * in, and parcels the parent's fields followed by these two strings. On construction it fills in
 * an expected size: the cleartext size when known, otherwise bitrate times duration.
 */
package com.belrobex.dixim.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 *　暗号化ファイルのダウンロード情報
 *
 */
public class SecureDownloadItem extends ProgressItem implements Parcelable {

  private String saveToDir;
  private String savedItemDir;

  public SecureDownloadItem(DidlObjectInfo info, String saveToDir) {
    super(info);
    if (null == saveToDir) {
      throw new IllegalArgumentException("Saved Directroy is null");
    }
    this.saveToDir = saveToDir;
    // getCleartextSize returns an object, so null means unknown and the inherited size is kept.
    if (null != getCleartextSize()) {
      setSize(getCleartextSize());
    }
    // ディレクトリはサイズ0に、ビットレートとdurationが記録されていない場合もサイズ0になるのでそれ以外の場合にだけサイズを計算
    if (getSize() == 0 && getBitrate() != 0 && getDurationMsec() != 0) {
      // Duration is in milliseconds, so the division by 1000 turns it into seconds; bitrate 16000
      // and 90000 ms give 16000 * 90000 / 1000 = 1440000. Multiplying before dividing keeps the
      // fractional seconds.
      setSize(getBitrate() * getDurationMsec() / 1000);
    }
  }

  public String getSaveToDir() {
    return saveToDir;
  }

  /**
   * ダウンロードしたファイルが存在するパスを取得
   */
  public String getSavedItemDir() {
    // Returns an empty string instead of null while no directory is set, so callers can
    // concatenate without a null check.
    return (null == savedItemDir) ? "" : savedItemDir;
  }

  /**
   * ダウンロードしたファイルが存在するパスを設定
   */
  public void setSavedItemDir(String savedItemDir) {
    this.savedItemDir = savedItemDir;
  }

  /**
   * ダウンロード保存先がサービスが書き込み可能かどうかチェック
   *
   * @return ファイルに書き込み可能な場合はtrue、それ以外はfalseを返却
   */
  public boolean checkWritable() {
    boolean canWriteFlag = false;
    File path = new File(getSaveToDir());
    // Checks File.canWrite on the directory path only; a path that does not exist reports false.
    if (path.canWrite()) {
      canWriteFlag = true;
    } else {
      canWriteFlag = false;
    }
    return canWriteFlag;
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
    // The parent's fields must come first, because the Parcel constructor calls super(in) before
    // reading the two directories.
    super.writeToParcel(dest, flags);
    dest.writeString(saveToDir);
    dest.writeString(savedItemDir);
  }

  public static final Parcelable.Creator<SecureDownloadItem> CREATOR = new Parcelable.Creator<SecureDownloadItem>() {
    public SecureDownloadItem createFromParcel(Parcel in) {
      return new SecureDownloadItem(in);
    }

    public SecureDownloadItem[] newArray(int size) {
      return new SecureDownloadItem[size];
    }
  };

  protected SecureDownloadItem(Parcel in) {
    super(in);
    this.saveToDir = in.readString();
    this.savedItemDir = in.readString();
  }

}
