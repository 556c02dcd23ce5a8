/*
 * Holds one row of the secure-download list: path, title and URI go to the base item, while a raw
 * date-time and a second info string are kept here. The row uses the secure-download icon and
 * always reports that it has a description.
 */
package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.util.TimeUtil;

/**
 * セキュアダウンロードエントリーの各行の情報を保持する。
 */
public class SecureDownloadEntry extends DmpListItem {
  /** シリアルバージョン */
  private static final long serialVersionUID = 4250725391326376286L;

  /** 日時 */
  private String dateTime;

  /** 2番目の情報 */
  private String secondInfo;

  /**
   * コンストラクタ。
   */
  public SecureDownloadEntry(String resPath, String title, String resUri, String dateTime, String secondInfo) {
    super(resPath, title, resUri);
    this.dateTime = dateTime;
    this.secondInfo = secondInfo;
  }

  /* (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DmpListItem#getDefaultIconResourceId()
   */
  @Override
  public int getDefaultIconResourceId() {
    return R.drawable.icon_secure_download;
  }

  /* (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DmpListItem#getFirstInfo()
   */
  @Override
  public String getFirstInfo() {
    String info = "";

    // A null date-time yields an empty first line rather than null; otherwise TimeUtil formats the
    // raw value.
    if (dateTime != null) {
      info = TimeUtil.formatDcDateTime(dateTime);
    }

    return info;
  }

  /* (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DmpListItem#getSecondInfo()
   */
  @Override
  public String getSecondInfo() {
    return secondInfo;
  }

  /* (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.DmpListItem#containDescription()
   */
  @Override
  public boolean containDescription() {
    return true;
  }
}
