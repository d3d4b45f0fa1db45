/*
 * Static helpers return the free bytes at a filesystem path, or -1 when StatFs fails, and the
 * device model string.
 */
package com.fl;

import android.os.Build;
import android.os.StatFs;

public class unityandroidplugin {
    public static long getAvailableDiskSpace(String checkPath) {
        try {
            StatFs stat = new StatFs(checkPath);
            return stat.getAvailableBytes();
        } catch (Exception e) {
        }

        return -1L;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
