/*
 * Reports whether the device supports any 64-bit ABI and whether the current process runs as
 * 64-bit.
 */
package com.belrobex.dixim.android.util;

import android.os.Build;

import java.util.Arrays;

public class ProcessUtils {

    /**
     * 64bit端末かどうかの判定
     *
     * @return true=64bit false=32bit
     */
    public static boolean is64BitDevice() {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    /**
     * 64bitプロセス で 動作しているかの判定
     *
     * @return true=64bit false=32bit
     */
    public static boolean is64BitProcess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.os.Process.is64Bit();
        }
        // Process.is64Bit exists only from API 23, so on earlier versions Build.CPU_ABI is looked
        // up in the device's 64-bit ABI list instead.
        return Build.SUPPORTED_64_BIT_ABIS.length > 0 && Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains(Build.CPU_ABI);
    }
}
