/*
 * Keeps a process-wide list of storages, filled once by StoragePaths during construction. It
 * offers lookups by index and by path, and forwards storage broadcast intents to one registered
 * listener when the intent's path matches a known storage.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrobex.dixim.android.dmp.customize.StoragePaths;
import com.belrobex.dixim.android.util.Storage;

import java.util.ArrayList;

public class StorageUtil2 {
	private static StorageUtil2 instance = null;
	private ArrayList<Storage> storages;

	public StorageUtil2(Context ctx) {
		storages = new ArrayList<Storage>();
		StoragePaths.addStorageEntry(ctx, this, storages);
	}

	/**
	 * Created lazily. Only the context passed on the first call is used to build the list; later
	 * contexts are ignored.
	 */
	public static StorageUtil2 getInstance(Context ctx) {
		if (instance == null) {
			instance = new StorageUtil2(ctx);
		}
		return instance;
	}

	public Storage getStorageAt(int index) {
		if (this.storages.size() == 0) {
			return null;
		}

		// Out-of-range indexes, including negative ones, return null rather than throwing.
		if (index < 0 || this.storages.size() <= index) {
			return null;
		}

		return this.storages.get(index);
	}

	public Storage findStorageByPath(String path) {
		if (this.storages.size() == 0) {
			return null;
		}

		for (Storage storage : this.storages) {
			// Paths must match exactly, and the first matching entry wins.
			if (storage.getStoragePath().contentEquals(path)) {
				return storage;
			}
		}

		return null;
	}

	public int getStorageCount() {
		return this.storages.size();
	}

	public void logDump() {
		Log.e("StorageUtil", "logDump");
		for (Storage storage : this.storages) {
			Log.e("StorageUtil",
					"caption=" + storage.getCaption() + " path=" + storage.getStoragePath() + " isMounted "
							+ storage.isMounted());
		}
	}

	// Broadcast Receiver helper

	public interface StorageStateListener {
		void onStorageStateChanged(Storage storage);
	}

	private StorageStateListener listener;

	public void handleStorageIntent(Context context, Intent intent) {
		// Intents for unknown paths, or intents that arrive while no listener is set, are dropped.
		Storage storage = findStorageByPath(intent.getData().getPath());
		if (storage != null) {
			if (listener != null) {
				listener.onStorageStateChanged(storage);
			}
		}
	}

	/**
	 * Only one listener is kept. A new call replaces the previous one, and passing null stops
	 * notifications.
	 */
	public void setStorageListener(StorageStateListener listener) {
		this.listener = listener;
	}
}
