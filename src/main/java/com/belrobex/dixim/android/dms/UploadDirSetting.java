/*
 * Wraps three parallel lists given by the caller (storages, upload directories and display
 * captions) and derives from them the entry arrays a ListPreference needs, plus index lookups by
 * mount state, path or stored value. Every lookup returns a position in one of these lists, so
 * callers rely on the lists sharing one order. The lists are held by reference exactly as passed
 * in.
 */
package com.belrobex.dixim.android.dms;

import com.belrobex.dixim.android.util.Storage;

import java.util.ArrayList;

public class UploadDirSetting
{
	private ArrayList<Storage> storageList = null;
	private ArrayList<String> uploadDirList = null;
	private ArrayList<String> captionList = null;

	/**
	 * コンストラクタ
	 * @param storageList 内蔵ストレージ他、全ストレージのリスト
	 * @param uploadDirList 設定可能なアップロードディレクトリのリスト
	 * @param captionList 	画面に表示するキャプションリスト（ユーザ分かりやすいRoot名など）
	 */
	public UploadDirSetting(ArrayList<Storage> storageList,
			ArrayList<String> uploadDirList,
			ArrayList<String> captionList) {
		this.storageList = storageList;
		this.uploadDirList = uploadDirList;
		this.captionList = captionList;
	}

	/**
	 * 現在有効なアップロードディレクトリのインデックスを取得
	 * @return インデックス
	 */
	public int getAvailableUploadDirIndex() {
		// Stays -1 when no storage is mounted or the list is empty; otherwise the first mounted
		// position wins, e.g. storages [unmounted, mounted, mounted] give 1.
		int rc = -1;
		// 存在する有効なインデックスを探す
		for (int i = 0; i < this.storageList.size(); i++) {
			Storage storage = this.storageList.get(i);
			if (storage.isMounted()) {
				rc = i;
				break;
			}
		}
		return rc;
	}

	/**
	 * ListPreference.setEntries(CharSequence)用のオブジェクト取得
	 * @return オブジェクト
	 */
	public CharSequence[] getEntries() {
		return this.captionList.toArray(new String[this.captionList.size()]);
	}

	/**
	 * ListPreference.setEntrieValues(CharSequence)用のオブジェクト取得
	 * @return オブジェクト
	 */
	public CharSequence[] getEntryValues() {
		// Values are positions written as strings, so captions [A, B, C] give "0", "1", "2", which
		// getValueIndex later parses back.
		CharSequence[] rc = new String[this.captionList.size()];
		for (int i = 0; i < rc.length; i++) {
			rc[i] = Integer.toString(i);
		}
		return rc;
	}

	/**
	 * ストレージのリスト取得
	 * @return ストレージリスト
	 */
	public ArrayList<Storage> getStorageList() {
		return this.storageList;
	}

	/**
	 * 指定したパスを含むアップロードディレクトリのインデックスを取得
	 * @param root 指定のパス
	 * @return インデックス
	 */
	public int getUploadDirIndexByRoot(String root) {
		int index = -1;
		for (int i = 0; i < this.storageList.size(); i++) {
			Storage storage = this.storageList.get(i);
			// Substring match, so the first storage whose path contains root is chosen even if a
			// later one matches it more closely; -1 when none match.
			if (storage.getStoragePath().contains(root)) {
				index = i;
				break;
			}
		}
		return index;
	}

	public ArrayList<String> getUploadDirList() {
		return this.uploadDirList;
	}

	/**
	 *  指定した文字列が表す値が適切な値かチェックし、不適切な場合はデフォルトインデックスを返す
	 */
	public int getValueIndex(String valueStr) {
		// Unparsable text returns this default 0, and a parsed value at or beyond the directory
		// count also falls back to 0, e.g. "5" with three directories gives 0.
		int index = 0;

		try {
			index = Integer.parseInt(valueStr);
		} catch (NumberFormatException e) {
			return index;
		}

		if (this.uploadDirList.size() <= index) {
			index = 0;
		}

		return index;
	}

	/**
	 * コンストラクタ時に指定されたストレージの使用可否取得
	 * @param index ストレージインデックス
	 * @return true:使用可能、false:使用不可能
	 */
	public boolean isUploadDirMounted(int index) {
		if (this.storageList.size() == 0) {
			return false;
		}
		// Any index outside the list yields false instead of an exception.
		if (0 <= index && this.storageList.size() > index) {
			return this.storageList.get(index).isMounted();
		}
		return false;
	}
}
