package com.belrobex.dixim.android.dms;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrobex.dixim.android.dms.customize.FeatureSettings;
import com.belrobex.dixim.android.util.Storage;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Utility class for Storage.
 * 
 */
public class StorageUtil {
	/**
	 * List of storage.
	 */
	private ArrayList<Storage> storageList;
	/**
	 * Listener for storage state change.
	 */
	private StorageStateListener listener;
	/**
	 * Instance of this class.
	 */
	static private StorageUtil util = null;
	
	/**
	 * Listener of Storage state change.
	 */
	public interface StorageStateListener {
		/**
		 * Called when storage state changed.
		 * @param storage storage that state has changed.
		 */
		public void onStorageStateChanged(Storage storage);
	}
	
	/**
	 * The list is filled only by FeatureSettings here; this class never adds or removes storages
	 * afterwards.
	 */
	private StorageUtil(Context context) {
		// Create Strage list.
		storageList = new ArrayList<Storage>();
		FeatureSettings.createStorageUtilStorage(context, this, storageList);
	}
	
	/**
	 * Gets instance of this class.
	 * @return StorageUtil instance.
	 */
	static public StorageUtil getInstance(Context context) {
		// The context is used only by the first call; later calls return the same instance and
		// ignore their argument.
		if (util == null) {
			util = new StorageUtil(context);
		}
		return util;
	}
	
	/**
	 * Get storage.
	 * @param at index of storage.
	 * @return Storage instance.
	 */
	public Storage getStorage(int at) {
		// A negative or out-of-range index gives null rather than an exception.
		if (storageList.size() == 0){
			return null;
		} else if (at < 0 || storageList.size() <= at) {
			return null;
		} else {
			return storageList.get(at);
		}
	}
	
	/**
	 * Returns storage count.
	 * @return storage count.
	 */
	public int getStorageCount() {
		return storageList.size();
	}
	
	/**
	 * Dump information of Storage with ERROR level.
	 */
	public void logDump() {
		// Every storage is written at ERROR level, one line each.
		Log.e("StorageUtil", "logDump");
		for (Storage strage: storageList) {
			Log.e("StorageUtil", "caption=" + strage.getCaption() +
				" path=" + strage.getStoragePath() + 
				" isMounted " + strage.isMounted());
		}
	}
	
	/**
	 * Called when receive ACTION_MEDIA_ intent broadcast.
	 * @param context context.
	 * @param intent intent received.
	 */
	public void onActionMediaReceive(Context context, Intent intent) {
		// The intent must carry a data URI. Paths that match no known storage, or a missing
		// listener, are dropped silently.
		Storage storage = getStorage(intent.getData().getPath());
		if (storage != null && listener != null) {
			listener.onStorageStateChanged(storage);
		}
	}
	
	/**
	 * Set StorageStateListener.
	 * @param listener listener.
	 */
	public void setStorageStateListener(StorageStateListener listener) {
		this.listener = listener;
	}
	
	/**
	 * get Storage instance by using.
	 * @param path path
	 * @return if target exists returns Storage instance, else returns null.
	 */
	public Storage getStorage(String path) {
		// search Storage instance
		if (storageList.size() == 0) {
			return null;
		} else {
			Iterator<Storage> it = storageList.iterator();
			while (it.hasNext()) {
				Storage strage = it.next();
				// The match is exact, with no normalisation: "/sdcard/" does not match "/sdcard".
				// The first match wins.
				if (strage.getStoragePath().contentEquals(path)) {
					return strage;
				}
			}
			return null;
		}
	}
}
