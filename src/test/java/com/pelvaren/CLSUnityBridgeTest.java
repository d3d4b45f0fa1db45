/*
 * Exercises CLSUnityBridge's static API under Robolectric against one ClsLogServer on loopback
 * that all tests share. Diagnoses are checked by parsing the JSON string each call returns;
 * uploads are checked by polling the server's list of received logs. Each test after the first
 * calls initialize again, so only the first, which needs a bridge never initialised, and the last,
 * which closes it, depend on the run order. Log checks look only past the list size taken before
 * the call, because the list keeps every log from earlier tests.
 */
package com.pelvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import clsserver.ClsLogServer;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs in name order: the bridge's state is static, and the test that closes it runs last. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CLSUnityBridgeTest {

    /**
     * The exact string every diagnosis call returns while the bridge is not initialised, compared
     * whole rather than parsed.
     */
    private static final String NOT_INITIALIZED = "{\"error\":\"CLS SDK not initialized\"}";
    private static final String HOST = "127.0.0.1";
    /**
     * A monitoring round's log as the server records it: the diagnosis topic given to initialize,
     * then the fixed content text.
     */
    private static final String MONITOR_LOG =
            "diagnosis-topic: __CONTENT__=Network monitoring results";
    private static ClsLogServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ClsLogServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The same arguments every time; the sixth, "diagnosis-topic", is the topic monitoring logs
     * arrive under, and the endpoint sends all uploads to the shared server.
     */
    private static void initialize() {
        CLSUnityBridge.initialize(RuntimeEnvironment.getApplication(), server.endpoint(),
                "key-id", "key-secret", "app-id", "diagnosis-topic", true);
    }

    /**
     * Polls up to 150 times, 100 ms apart (about 15 s), for the first log at index after or later
     * that starts with prefix; the return after fail is never reached because fail throws.
     */
    private static String awaitLog(String prefix, int after) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            for (String log : server.logs.subList(after, server.logs.size())) {
                if (log.startsWith(prefix)) {
                    return log;
                }
            }
            Thread.sleep(100);
        }
        fail("no log starting " + prefix);
        return null;
    }

    /**
     * Counts over the whole list, so the result means something only when compared with another
     * count, as h does.
     */
    private static long count(String prefix) {
        return server.logs.stream().filter(log -> log.startsWith(prefix)).count();
    }

    @Test
    public void a_everyDiagnosisBeforeInitializeAnswersNotInitialized() {
        Map<String, String> fields = Collections.singletonMap("k", "v");
        // Each overload must answer at once with the fixed string, before any probe is started.
        assertEquals(NOT_INITIALIZED, CLSUnityBridge.performPing(HOST));
        assertEquals(NOT_INITIALIZED, CLSUnityBridge.performPing(HOST, 2, 10));
        assertEquals(NOT_INITIALIZED, CLSUnityBridge.performPing(HOST, fields));
        assertEquals(NOT_INITIALIZED, CLSUnityBridge.performTcpPing(HOST, server.port()));
        assertEquals(NOT_INITIALIZED, CLSUnityBridge.performTraceRoute(HOST));
        assertEquals(NOT_INITIALIZED, CLSUnityBridge.performTraceRoute(HOST, 5, 2));
        assertEquals(NOT_INITIALIZED, CLSUnityBridge.performTraceRoute(HOST, fields));
    }

    @Test
    public void b_pingAfterInitializeProbesTheHost() throws Exception {
        initialize();
        JSONObject result = new JSONObject(CLSUnityBridge.performPing(HOST));
        assertEquals("ping", result.getString("method"));
        assertEquals(HOST, result.getString("ip"));
        // Loopback answers every probe, so each sent probe must be both answered and timed.
        assertEquals(result.getInt("sent"), result.getInt("answered"));
        assertEquals(result.getInt("sent"), result.getJSONArray("latencies").length());
    }

    @Test
    public void c_pingHonoursCountAndExtFields() throws Exception {
        initialize();
        JSONObject counted = new JSONObject(CLSUnityBridge.performPing(HOST, 2, 10));
        assertEquals(2, counted.getInt("sent"));
        assertEquals(2, counted.getInt("answered"));
        JSONObject extended = new JSONObject(
                CLSUnityBridge.performPing(HOST, Collections.singletonMap("scene", "lobby")));
        assertEquals("lobby", extended.getJSONObject("extFields").getString("scene"));
    }

    @Test
    public void d_tcpPingConnectsToAnOpenPortAndReportsARefusedOne() throws Exception {
        initialize();
        JSONObject open = new JSONObject(CLSUnityBridge.performTcpPing(HOST, server.port()));
        assertEquals("tcpping", open.getString("method"));
        assertEquals(open.getInt("sent"), open.getInt("answered"));
        // No extFields were passed, yet this key must come back, so the bridge supplies it for TCP
        // pings.
        assertEquals("unity_custom_field", open.getJSONObject("extFields").getString("cls"));
        int closedPort;
        // Binding port 0 gets a free port from the OS; closing the socket at once leaves that port
        // with no listener, so the later connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        JSONObject closed = new JSONObject(CLSUnityBridge.performTcpPing(HOST, closedPort));
        assertEquals(0, closed.getInt("answered"));
        assertTrue(closed.getString("error"), closed.getString("error").contains("refused"));
    }

    @Test
    public void e_traceRouteReachesLoopbackAtTheFirstHop() throws Exception {
        initialize();
        JSONObject plain = new JSONObject(CLSUnityBridge.performTraceRoute(HOST));
        assertTrue(plain.getBoolean("reached"));
        // Loopback answers at TTL 1, so tracing stops after a single hop.
        assertEquals(1, plain.getJSONArray("hops").length());
        JSONObject queried = new JSONObject(CLSUnityBridge.performTraceRoute(HOST, 5, 2));
        // The second argument is the probe count per hop, so the first hop carries two latencies.
        assertEquals(2, queried.getJSONArray("hops").getJSONObject(0)
                .getJSONArray("latencies").length());
        JSONObject extended = new JSONObject(
                CLSUnityBridge.performTraceRoute(HOST, Collections.singletonMap("k", "v")));
        assertEquals("v", extended.getJSONObject("extFields").getString("k"));
    }

    @Test
    public void f_unknownHostGivesAnErrorResult() throws Exception {
        initialize();
        JSONObject result = new JSONObject(CLSUnityBridge.performPing("no-such-host.invalid"));
        // The .invalid top-level domain never resolves, so the lookup fails and the exception's
        // class name appears in the error text.
        assertTrue(result.getString("error").contains("UnknownHostException"));
    }

    @Test
    public void g_uploadLogDeliversContentAndFieldsInOrderUnderItsTopic() throws Exception {
        initialize();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("level", "info");
        fields.put("scene", "lobby");
        int before = server.logs.size();
        CLSUnityBridge.uploadLog("game-topic", "hello", fields);
        String log = awaitLog("game-topic:", before);
        // A numeric __PKG_LOGID__ sits between the content and the fields, and level comes before
        // scene, as in the LinkedHashMap.
        assertTrue(log, log.matches(
                "game-topic: __CONTENT__=hello, __PKG_LOGID__=\\d+, level=info, scene=lobby"));
    }

    @Test
    public void h_monitoringUploadsToTheConfiguredTopicUntilStopped() throws Exception {
        initialize();
        int before = server.logs.size();
        CLSUnityBridge.startNetworkMonitoring(HOST, server.port(), 2);
        String log = awaitLog(MONITOR_LOG, before);
        CLSUnityBridge.stopNetworkMonitoring();
        // One log carries all three probe results along with the monitored host and port.
        assertTrue(log, log.contains("host=127.0.0.1, port=" + server.port() + ", ping_result={"));
        assertTrue(log, log.contains("tcp_ping_result={") && log.contains("trace_result={"));
        // Waits for rounds already under way at stop to be sent, so that only a round started
        // after stop could raise the count between the two reads.
        Thread.sleep(6000);
        long stopped = count(MONITOR_LOG);
        Thread.sleep(3000);
        assertEquals(stopped, count(MONITOR_LOG));
    }

    @Test
    public void z_closeLogClientAnswersNotInitializedUntilInitializedAgain() throws Exception {
        initialize();
        CLSUnityBridge.closeLogClient();
        assertEquals(NOT_INITIALIZED, CLSUnityBridge.performPing(HOST));
        assertEquals(NOT_INITIALIZED, CLSUnityBridge.performTcpPing(HOST, server.port()));
        assertEquals(NOT_INITIALIZED, CLSUnityBridge.performTraceRoute(HOST));
        // A closed client can be initialised again; the monitoring log awaited below proves that
        // uploads work after the reopen.
        initialize();
        int before = server.logs.size();
        CLSUnityBridge.startNetworkMonitoring(HOST, server.port(), 60);
        awaitLog(MONITOR_LOG, before);
        CLSUnityBridge.closeLogClient();
    }
}
