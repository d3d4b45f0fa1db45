/*
 * Checks CrashReportBridge's two static calls under Robolectric against CrashSight's CrashReport.
 * Ids passed to setUuids are seen through the info lines CrashReport logs under the "CrashSight"
 * tag, in trace, session, match order. getDeviceId must return CrashReport's backend id, non-empty
 * and the same on a second call.
 */
package com.valneria.apm.crashbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.uqm.crashsight.crashreport.CrashReport;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashReportBridgeTest {

  @Test
  public void setUuidsHandsEachIdToCrashSight() {
    CrashReportBridge.setUuids("t1", "s1", "m1");
    List<String> logged = ShadowLog.getLogsForTag("CrashSight").stream()
        .map(log -> log.msg).collect(Collectors.toList());
    assertEquals(Arrays.asList("trace uuid: t1", "session uuid: s1", "match uuid: m1"), logged);
  }

  @Test
  public void deviceIdIsCrashSightsBackendIdAndStaysTheSame() {
    String deviceId = CrashReportBridge.getDeviceId();
    assertFalse(deviceId.isEmpty());
    assertEquals(CrashReport.getBackendDeviceId(), deviceId);
    assertEquals(deviceId, CrashReportBridge.getDeviceId());
  }
}
