/*
 * Reaches an optional crash-report SDK by loading its class and static methods by name at runtime,
 * so this code builds and runs without the SDK present. Each call repeats the lookup, and the
 * checked reflection failures are logged rather than thrown.
 */
package com.valneria.apm.crashbridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reaches the optional CrashSight SDK through reflection, so it need not be on the classpath. */
public class CrashReportBridge {

  /**
   * If this class is absent at runtime, both methods take their ClassNotFoundException path.
   */
  private static final String CRASHSIGHT_CRASH_REPORT = "com.uqm.crashsight.crashreport.CrashReport";
  private static final String METHOD_GETDEVICEID = "getBackendDeviceId";
  private static final String METHOD_SETTRACEUUID = "setTraceUUID";
  private static final String METHOD_SETSESSIONUUID = "setSessionUUID";
  private static final String METHOD_SETMATCHUUID = "setMatchUUID";

  /** Returns CrashSight's backend device id, or an empty string if it cannot be read. */
  public static String getDeviceId() {
    try {
      Class<?> cls = Class.forName(CRASHSIGHT_CRASH_REPORT);
      Method getBackendDeviceId =
          cls.getMethod(METHOD_GETDEVICEID);
      // A null receiver works because the looked-up method is static.
      return (String) getBackendDeviceId.invoke(null);
    } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      Log.e("GetCSDeviceId: " + e.getMessage());
      return "";
    }
  }

  /**
   * Resolves all three setters before invoking any, so a missing setter means no id is set at all.
   */
  public static void setUuids(String traceUuid, String sessionUuid, String matchUuid) {
    try {
      Class<?> cls = Class.forName(CRASHSIGHT_CRASH_REPORT);
      Method setTraceUuid = cls.getMethod(METHOD_SETTRACEUUID, String.class);
      Method setSessionUuid = cls.getMethod(METHOD_SETSESSIONUUID, String.class);
      Method setMatchUuid = cls.getMethod(METHOD_SETMATCHUUID, String.class);
      // If one setter throws, the later ones are skipped and the ids end up only partly set.
      setTraceUuid.invoke(null, traceUuid);
      setSessionUuid.invoke(null, sessionUuid);
      setMatchUuid.invoke(null, matchUuid);
    } catch (ClassNotFoundException e) {
      Log.e("set uuid error: " + e.getMessage());
    } catch (NoSuchMethodException e) {
      Log.e("set uuid error: " + e.getMessage());
    } catch (IllegalAccessException e) {
      Log.e("set uuid error: " + e.getMessage());
    } catch (InvocationTargetException e) {
      Log.e("set uuid error: " + e.getMessage());
    }
  }
}
