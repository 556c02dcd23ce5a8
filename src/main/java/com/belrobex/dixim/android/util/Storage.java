/*
 * Pairs a display caption with a storage path and decides whether that path counts as mounted.
 */
package com.belrobex.dixim.android.util;

import java.io.File;

/**
 * ストレージ情報を扱うクラス.
 *
 */
public class Storage {
  private String caption;
  private String storagePath;

  public Storage(String caption, String storagePath) {
    this.storagePath = storagePath;
    this.caption = caption;
  }

  /**
   * ストレージのキャプションを取得する.
   *
   * @return ストレージのキャプション
   */
  public String getCaption() {
    return caption;
  }

  /**
   * ストレージのフルパスを取得する.
   *
   * @return ストレージのフルパス
   */
  public String getStoragePath() {
    return storagePath;
  }

  /**
   * ストレージがマウントされているかを返す.<br>
   * マウント状態情報はfstabから取得する.<br>
   * fstabに記載のないストレージに関しては、
   * マウントされているかどうかは確定できない。<br>
   *
   * @return マウントされている場合は true、それ以外の場合は false を返す。
   */
  public boolean isMounted() {
    Fstab fstab = Fstab.getInstance();
    // Paths listed in fstab use its mount state; any other path counts as mounted only when it can
    // be written to, so a path that exists but is read-only reports false.
    if (fstab.getFstabList().contains(storagePath) == true) {
      return fstab.isMounted(storagePath);
    } else {
      File file = new File(storagePath);
      return file.canWrite();
    }
  }
}
