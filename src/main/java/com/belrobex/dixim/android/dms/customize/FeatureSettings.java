/*
 * Central switchboard of fixed feature flags, folder and class-name strings, plus helpers that
 * turn the storages known to StorageUtil into the lists the server uses. getSyncRootDirList sorts
 * every storage path and keeps only outermost roots. The two upload-directory getters build an
 * UploadDirSetting on first call and cache it in a static field, so later calls reuse the storages
 * seen at that moment. The availability checks instead ask StorageUtil for the current mount state
 * of one storage index. Two small probes read the device name and a system lock setting.
 */
package com.belrobex.dixim.android.dms.customize;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.belrobex.dixim.android.definitions.ActivityNames;
import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.definitions.FeatureFlags;
import com.belrobex.dixim.android.dms.AppResourceIds;
import com.belrobex.dixim.android.dms.StorageUtil;
import com.belrobex.dixim.android.dms.SyncDir;
import com.belrobex.dixim.android.dms.UploadDirSetting;
import com.belrobex.dixim.android.util.Fstab;
import com.belrobex.dixim.android.util.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeatureSettings {

    public static boolean isTargetProduct() {
        return true;
    }

    // Auto start setting
    public static final boolean isAutostartEnabled = true;

    // Enable/Disable auto stop function.
    public static final boolean isAutoStopTimerEnabled = true;

    /**
     * Read as minutes.
     */
    public static final int defaultAutoStopDelayMinutes = 60;

    public static final boolean isStayedAwake = true;

    public static final boolean wifiSleepPolicyNever = true;

    public static final boolean uploadDirSynchronized = true;

    public static final boolean OPTION_ACTIVATION_CLIENT = true;

    public static final boolean isEnabledSuspendControl = false;

    public static final boolean OPTION_USE_EXTERNAL_STORAGE_FOR_PRIVATE_DATA_HOME_DIR = false;

    public static final String SDCARD_FOLDER_NAME = ".DiXiMCATVServer";

    /**
     * Null until getUploadDirSettingSecure first runs; from then on it holds the cached result.
     */
    private static UploadDirSetting uploadDirSettingSeucre;

    /**
     * Null until getUploadDirSettingNonSecure first runs; from then on it holds the cached result.
     */
    private static UploadDirSetting uploadDirSettingNonSeucre;

    private static final String UPLOADED_DIR_NAME = "DiXiM CATV Server";

    /**
     * Starts and ends with a separator so it can be appended straight to a storage path; "/mnt/sd"
     * + NON_SECURE_DIR gives "/mnt/sd/" + UPLOADED_DIR_NAME + "/UploadedFiles/".
     */
    private static final String COMMON_DIR = File.separator + UPLOADED_DIR_NAME
            + File.separator;

    public static final String SECURE_DIR = COMMON_DIR + ".SecureContents"
            + File.separator;

    public static final String NON_SECURE_DIR = COMMON_DIR + "UploadedFiles"
            + File.separator;

    /**
     * Appends exactly one entry, for the app's external files directory, to list. Its caption
     * becomes the SD-card caption only when that path equals the SD path reported by Fstab; when
     * Fstab has no SD path, or the paths differ, the memory caption stays.
     */
    public static void createStorageUtilStorage(Context context,
            StorageUtil util, ArrayList<Storage> list) {
        File memory;
        // Storage(caption, path);
        Fstab fstab = Fstab.getInstance();
        String internalUploadDir = fstab.getSdPath();
        memory = context.getExternalFilesDir(null);
        int caption = AppResourceIds.string.upload_dir_setting_caption_memory;
        if (null != internalUploadDir) {
            if (memory.toString().equals(internalUploadDir)) {
                caption = AppResourceIds.string.upload_dir_setting_caption_sdcard;
            }
        }
        list.add(new Storage(context.getString(caption), memory
                .toString()));
    }

    /**
     * Sorting first puts every parent path before its children, so each path only needs checking
     * against roots already kept. Example: "/a", "/ab", "/a/b" sort to "/a", "/a/b", "/ab"; "/a/b"
     * is dropped because it starts with "/a/", while "/ab" is kept because the test appends a
     * separator to the root. Each kept root is stored with a trailing separator.
     */
    public static List<SyncDir> getSyncRootDirList(Context context) {
        List<SyncDir> listSyncRootDir = new ArrayList<SyncDir>();
        StorageUtil storage = StorageUtil.getInstance(context);
        List<String> stringList = new ArrayList<String>();
        for (int i = 0; i < storage.getStorageCount(); i++) {
            stringList.add(storage.getStorage(i).getStoragePath());
        }
        Collections.sort(stringList);

        for (String current : stringList) {
            boolean isExist = false;
            for (SyncDir dir : listSyncRootDir) {
                // A later path is dropped when it equals or is nested under an already-kept root.
                String root = dir.getFile().toString();
                if (current.equals(root) || current.startsWith(root + File.separator)) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                // Looks the storage up again by its path, because the sort has broken the link to
                // the original index.
                listSyncRootDir.add(new SyncDir(storage.getStorage(current)
                        .getCaption(), storage.getStorage(current)
                        .getStoragePath() + File.separator));
            }
        }
        return listSyncRootDir;
    }

    /**
     * The three lists are parallel: entry i of each comes from storage i. The result is built
     * once; storages added or removed later are not reflected in the cached object.
     */
    public static UploadDirSetting getUploadDirSettingNonSecure(Context context) {
        if (null == uploadDirSettingNonSeucre) {
            ArrayList<Storage> listStorage = new ArrayList<Storage>();
            ArrayList<String> listUploadDir = new ArrayList<String>();
            ArrayList<String> listCaption = new ArrayList<String>();
            StorageUtil storageUtil = StorageUtil.getInstance(context);
            for (int i = 0; i < storageUtil.getStorageCount(); i++) {
                listStorage.add(storageUtil.getStorage(i));
                listUploadDir.add(storageUtil.getStorage(i).getStoragePath()
                        + NON_SECURE_DIR);
                listCaption.add(storageUtil.getStorage(i).getCaption());
            }

            uploadDirSettingNonSeucre = new UploadDirSetting(listStorage,
                    listUploadDir, listCaption);
        }
        return uploadDirSettingNonSeucre;
    }
    /**
     * type is passed to StorageUtil as a storage index, and the answer is that storage's mount
     * state at call time rather than anything cached.
     */
    public static boolean isAvaialbeUploadDirIndexNonSecure(Context context,
            int type) {
        StorageUtil storageUtil = StorageUtil.getInstance(context);
        return storageUtil.getStorage(type).isMounted();
    }

    /**
     * Same construction as the non-secure getter, but each upload path ends in SECURE_DIR, and it
     * is cached separately.
     */
    public static UploadDirSetting getUploadDirSettingSecure(Context context) {
        if (null == uploadDirSettingSeucre) {
            ArrayList<Storage> listStorage = new ArrayList<Storage>();
            ArrayList<String> listUploadDir = new ArrayList<String>();
            ArrayList<String> listCaption = new ArrayList<String>();
            StorageUtil storageUtil = StorageUtil.getInstance(context);
            for (int i = 0; i < storageUtil.getStorageCount(); i++) {
                listStorage.add(storageUtil.getStorage(i));
                listUploadDir.add(storageUtil.getStorage(i).getStoragePath()
                        + SECURE_DIR);
                listCaption.add(storageUtil.getStorage(i).getCaption());
            }

            uploadDirSettingSeucre = new UploadDirSetting(listStorage,
                    listUploadDir, listCaption);
        }
        return uploadDirSettingSeucre;
    }

    public static boolean isAvaialbeUploadDirIndexSecure(Context context,
            int type) {
        StorageUtil storageUtil = StorageUtil.getInstance(context);
        return storageUtil.getStorage(type).isMounted();
    }

    public static final String activationClassName = "com.belrobex.dixim.android.activation.ActivationActivity";

    /**
     * Declared above postUploadIntentPackageName so it is already assigned when that field is
     * initialized in textual order.
     */
    private static final String dmpPackageName = DmpConstants.packageName;

    public static final String dmsPreferenceName = FeatureFlags.preferencesName;

    public static final String postUploadIntentClassName = "com.belrobex.dixim.android.dmp.DidlObjectViewer";

    public static final String postUploadIntentPackageName = dmpPackageName;

    public static final String activationPackageName = ActivityNames.packageName;

    /**
     * Returns false for exactly two Build.DEVICE values and true for every other device.
     */
    public static boolean isSupportedAvctsjpaact() {
        if (Build.DEVICE.equals("SOL21")) return false;
        if (Build.DEVICE.equals("SCL21")) return false;
        return true;
    }

    /**
     * A missing setting reads as 0; only the exact value 1 counts as enabled.
     */
    public static boolean securityLockIsEnabled(Context context) {
        int isEnabled = Settings.System.getInt(context.getContentResolver(),
                "lock_pattern_autolock", 0);
        return (1 == isEnabled) ? true : false;
    }
}
