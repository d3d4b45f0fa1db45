package com.tencentcloudapi.cls.android.producer.util;

/** Stand-in for the CLS Android SDK's network utilities, which no registry serves: the Java SDK's. */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static String getLocalMachineIP() {
        return com.tencentcloudapi.cls.producer.util.NetworkUtils.getLocalMachineIP();
    }
}
