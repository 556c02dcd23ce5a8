/*
 * Builds and caches the storage choices for downloads and for secure contents, pairing each
 * storage reported by StorageUtil2 with a fixed subdirectory path and its caption. Both selectors
 * are built on first request and kept in static fields for the life of the process, so storages
 * added or removed later are not reflected. addStorageEntry separately appends one entry for the
 * app's external files directory.
 */
package com.belrobex.dixim.android.dmp.customize;

import android.content.Context;
import android.util.Log;

import com.belrobex.dixim.android.dmp.AppResources;
import com.belrobex.dixim.android.dmp.StorageSelector;
import com.belrobex.dixim.android.dmp.StorageUtil2;
import com.belrobex.dixim.android.util.Fstab;
import com.belrobex.dixim.android.util.Storage;

import java.io.File;
import java.util.ArrayList;

public class StoragePaths {
	private static final String SECURE_CONTENTS_PATH= "/DiXiM CATV Server/.SecureContents" + File.separator;
	private static final String DOWNLOAD_PATH = "/DiXiM CATV Player/download" + File.separator;

	/**
	 * Set on first call to getSecureContentsStorages; null means not built yet.
	 */
	private static StorageSelector secureContentsStorages = null;


	/**
	 * Set on first call to getDownloadStorages; null means not built yet.
	 */
	private static StorageSelector downloadStorages = null;

	/**
	 * Adds one entry for the app's external files directory, if available. It is captioned as SD when that path
	 * equals the Fstab SD path, otherwise as internal.
	 */
	public static void addStorageEntry(Context context, StorageUtil2 storageUtil,
			ArrayList<Storage> list) {
				String path = Fstab.getInstance().getSdPath();
				File internalPath = context.getExternalFilesDir(null);
				if(internalPath == null) {
					return;
				}
				String free;
				// A null SD path always gives the internal caption.
				if(path != null && internalPath.toString().equals(path)) {
					free = context.getString(AppResources.string.storage_caption_sd);
				} else {
					free = context.getString(AppResources.string.storage_caption_internal);
				}
				Storage s = new Storage(free, internalPath.toString());
				list.add(s);

	}

	public static StorageSelector getDownloadStorages(Context context) {
		// The three lists are filled in step, so index i in each refers to the same storage; for
		// example a storage at /mnt/sdcard gives the path /mnt/sdcard/DiXiM CATV Player/download/.
		if(downloadStorages == null) {
			ArrayList<Storage> list = new  ArrayList<Storage>();
			ArrayList<String> path = new ArrayList<String>();
			ArrayList<String> captions = new ArrayList<String>();
			StorageUtil2 st= StorageUtil2.getInstance(context);
			for(int idx = 0; idx < st.getStorageCount(); idx++) {
				list.add(st.getStorageAt(idx));
				path.add(st.getStorageAt(idx).getStoragePath() + DOWNLOAD_PATH);
				captions.add(st.getStorageAt(idx).getCaption());
			}
			downloadStorages = new StorageSelector(list, path, captions);
		}
		return downloadStorages;
	}


	public static StorageSelector getSecureContentsStorages(Context context) {
		if(secureContentsStorages == null) {
			ArrayList<Storage> list = new  ArrayList<Storage>();
			ArrayList<String> path = new ArrayList<String>();
			ArrayList<String> captions = new ArrayList<String>();
			StorageUtil2 st= StorageUtil2.getInstance(context);
			for(int idx = 0; idx < st.getStorageCount(); idx++) {
				list.add(st.getStorageAt(idx));
				Log.d("aaa", "path : "+st.getStorageAt(idx).getStoragePath());
				// Same parallel lists as for downloads, but with the secure-contents subdirectory
				// appended.
				path.add(st.getStorageAt(idx).getStoragePath() + SECURE_CONTENTS_PATH);
				captions.add(st.getStorageAt(idx).getCaption());
			}
			secureContentsStorages = new StorageSelector(list, path, captions);
		}
		return secureContentsStorages;
	}
}
