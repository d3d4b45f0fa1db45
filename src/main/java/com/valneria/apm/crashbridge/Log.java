package com.valneria.apm.crashbridge;

/** Logs the crash bridge's errors to android.util.Log under one tag. */
final class Log {

  private static final String TAG = "CrashReportBridge";

  private Log() {}

  static void e(String message) {
    android.util.Log.e(TAG, message);
  }
}
