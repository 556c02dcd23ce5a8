/*
 * Lazily builds one shared list of mount points from the vold fstab and checks them against the
 * kernel's live mount table. getInstance parses on first use and returns the same object
 * afterwards, so the list is filled once. isMountedDir routes a path through that list to
 * isMounted, which rescans /proc/mounts on every call.
 */
package com.belrobex.dixim.android.util;

import android.annotation.TargetApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

public class Fstab {

	private ArrayList<String> list = new ArrayList<String>();

	private static Fstab fstab;
	private Fstab(){}

	public static Fstab getInstance(){
		if (fstab != null) {
			return fstab;
		}

		fstab = new Fstab();
		fstab.parse();

		return fstab;
	}

    @TargetApi(9)
	private void parse(){
		Scanner s = null;
		try {
			File file = new File("/system/etc/vold.fstab");
			// An unreadable fstab leaves the list empty, so getSdPath returns null.
			if(!file.canRead()) return;
			s = new Scanner(new FileInputStream(file));
			while(s.hasNextLine()){
				String line = s.nextLine();
				if(line.startsWith("dev_mount") || line.startsWith("fuse_mount")){
					line = line.replaceAll("\t", " ");
					// Tabs become spaces and the split is on runs of blanks, so fields may be
					// separated by any number of blanks.
					String[] params = line.split("\\s+");
					if(params.length < 3) continue;
					// The third field is the mount point. Duplicates are dropped while first-seen
					// order is kept, which getSdPath relies on.
					String dir = params[2];
					if(!list.contains(dir))
						list.add(dir);
				}
			}
		} catch (FileNotFoundException ex) {
			throw new RuntimeException(ex);
		} finally{
			if(s != null) s.close();
		}
	}

	public ArrayList<String> getFstabList (){
		return list;
	}

	public String getSdPath() {
		if(list.size() > 0){
			return list.get(0);
		}

		return null;
	}

    public boolean isMounted(String path) {
        Scanner s = null;
        boolean isMount = false;
        try {
            File file = new File("/proc/mounts");
            // An unreadable /proc/mounts reports not mounted.
            if(!file.canRead()) return isMount;
            s = new Scanner(new FileInputStream(file));
            while(s.hasNextLine()){
                // An exact match against the mount point field of any line of /proc/mounts counts as mounted.
                String[] fields = s.nextLine().split(" ");
                if(fields.length > 1 && fields[1].equals(path)) return true;
            }
        } catch (FileNotFoundException ex) {
            throw new RuntimeException(ex);
        } finally{
            if(s != null) s.close();
        }
        return isMount;
    }

	public boolean isMountedDir(String path) {

		for (String mountPath : list) {
			// The first listed mount point that is a string prefix of path decides the result. For
			// /mnt/sdcard and /mnt/sdcard/DCIM, isMounted("/mnt/sdcard") is returned.
			if (path.startsWith(mountPath)) {
				return isMounted(mountPath);
			}
		}

		// Paths outside every listed mount point are treated as mounted.
		return true;
	}
}
