package com.uqm.crashsight.crashreport;

import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the CrashSight SDK's CrashReport, which no registry serves: it reports no crashes.
 * It keeps the ids it is given and logs each one; its backend device id is one random UUID, made
 * on first use and kept for the process.
 */
public final class CrashReport {

    private static final String TAG = "CrashSight";
    private static String backendDeviceId;
    private static String traceUuid;
    private static String sessionUuid;
    private static String matchUuid;

    private CrashReport() {
    }

    public static synchronized String getBackendDeviceId() {
        if (backendDeviceId == null) {
            backendDeviceId = UUID.randomUUID().toString();
        }
        return backendDeviceId;
    }

    public static void setTraceUUID(String uuid) {
        traceUuid = uuid;
        Log.i(TAG, "trace uuid: " + uuid);
    }

    public static void setSessionUUID(String uuid) {
        sessionUuid = uuid;
        Log.i(TAG, "session uuid: " + uuid);
    }

    public static void setMatchUUID(String uuid) {
        matchUuid = uuid;
        Log.i(TAG, "match uuid: " + uuid);
    }
}
