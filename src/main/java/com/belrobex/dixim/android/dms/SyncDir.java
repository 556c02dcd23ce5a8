/*
 * Holds a directory offered for sharing, with an optional display caption, and carries it between
 * activities as a Parcelable. The parcel holds the caption and then the File, and the private
 * constructor reads them back in that same order.
 */
package com.belrobex.dixim.android.dms;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * 同期ディレクトリ。
 */
public class SyncDir
		implements Parcelable {
	/**
	 * 名前。
	 */
	private String caption;
	/**
	 * 同期ディレクトリのファイル。
	 */
	private File file;
	
	/**
	 * 名前を取得。
	 * @return 名前。
	 */
	public String getCaption() {
		// A null or empty caption falls back to the last path part, so new SyncDir(null,
		// "/sdcard/Music") shows "Music".
		if (caption == null || caption.equals("")) {
			return file.getName();
		} else {
			return caption;
		}
	}
	
	/**
	 * ファイルを取得。
	 * @return ファイルオブジェクト。
	 */
	public File getFile() {
		return file;
	}
	
	/**
	 * Parcelableインターフェイスの実装。
	 */
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Parcelableインターフェイスの実装。
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(caption);
		dest.writeValue(file);
	}
	
	/**
	 * Parcelableインターフェイスの実装。
	 */
	public static final Parcelable.Creator<SyncDir> CREATOR
			= new Parcelable.Creator<SyncDir>() {
		public SyncDir createFromParcel(Parcel in) {
			return new SyncDir(in);
		}
		
		public SyncDir[] newArray(int size) {
			return new SyncDir[size];
		}
	};
	
	/**
	 * コンストラクタ。
	 * @param in Parcel。
	 */
	@SuppressWarnings("unchecked")
	private SyncDir(Parcel in) {
		caption = in.readString();
		file = (File)in.readValue(File.class.getClassLoader());
	}
	
	/**
	 * コンストラクタ。
	 * @param caption キャプション。
	 * @param path ファイルパス。
	 */
	public SyncDir(String caption, String path) {
		this.caption = caption;
		this.file = new File(path);
	}
}
