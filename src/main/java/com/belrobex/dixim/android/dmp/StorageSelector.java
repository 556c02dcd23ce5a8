/*
 * Holds a list of storages with their display labels and preference entries. It converts between
 * list indices, stored string values and mount state. Mount and path lookups use the storages
 * list, while parseIndex bounds its result by the labels list.
 */
package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.util.Storage;

import java.util.ArrayList;

public class StorageSelector {
    private ArrayList<String> labels;
    private ArrayList<String> entries;

    private ArrayList<Storage> storages;

    public StorageSelector(ArrayList<Storage> storages, ArrayList<String> labels, ArrayList<String> entries) {
        this.storages = storages;
        this.labels = labels;
        this.entries = entries;
    }

    public ArrayList<String> getLabels() {
        return this.labels;
    }

    /**
     * Returns a fresh array on each call. getEntryIndices pairs it with one numeric string per
     * entry, e.g. {"0","1","2"} for three entries.
     */
    public CharSequence[] getEntries() {
        return this.entries.toArray(new String[this.entries.size()]);
    }

    public CharSequence[] getEntryIndices() {
        String[] indices = new String[this.entries.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = Integer.toString(i);
        }

        return indices;
    }

    public ArrayList<Storage> getStorages() {
        return this.storages;
    }

    public int findMountedIndex() {
        for (int i = 0; i < this.storages.size(); i++) {
            if (this.storages.get(i).isMounted()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null or non-numeric value falls back to 0, as does any index at or past the label count. A
     * negative number such as "-1" passes through unchanged.
     */
    public int parseIndex(String downloadFilesTo) {
        int index;
        try {
            index = Integer.parseInt(downloadFilesTo);
        } catch (NumberFormatException e) {
            return 0;
        }
        if (getLabels().size() <= index) {
            return 0;
        }

        return index;
    }

    /**
     * Matches by substring and returns the first hit, so "/sdcard" matches a storage path
     * "/mnt/sdcard". Returns -1 when none match.
     */
    public int findIndexByPath(String storagePath) {
        for (int i = 0; i < this.storages.size(); i++) {
            if (this.storages.get(i).getStoragePath().contains(storagePath)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isIndexMounted(int index) {
        if (this.storages.size() == 0) return false;
        // Negative and out-of-range indices report unmounted instead of throwing.
        if (index < 0 || this.storages.size() <= index) {
            return false;
        }
        return this.storages.get(index).isMounted();
    }
}
