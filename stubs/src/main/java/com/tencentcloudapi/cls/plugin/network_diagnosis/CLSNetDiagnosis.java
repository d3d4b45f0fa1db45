/*
 * Runs each diagnosis on a daemon thread of its own: run resolves the host, fills a result map
 * through the given probe (repeated attempts for ping and tcpPing, growing TTLs for traceroute)
 * and adds extFields. It then hands the JSON to reporter before calling the callback. reporter is
 * set by CLSNetDiagnosisPlugin.init and read once per result; while it is null, results reach only
 * the callback. Output gets one line per attempt or hop, and none if the host fails to resolve.
 */
package com.tencentcloudapi.cls.plugin.network_diagnosis;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the CLS network-diagnosis plug-in's diagnosis, which no registry serves. Each call
 * runs its probe for real from the JVM on a thread of its own, writes a line a probe to Output and
 * calls Callback once with a JSON object: ping through InetAddress.isReachable, tcpPing through a
 * TCP connect, traceroute through isReachable with growing TTLs. Once its plug-in is initialised,
 * each result is also sent as a log.
 */
public final class CLSNetDiagnosis {

    public interface Output {
        void write(String line);
    }

    public interface Callback {
        void onComplete(String result);
    }

    private interface Attempt {
        boolean answered(InetAddress address) throws IOException;
    }

    private interface Probe {
        void run(InetAddress address, Map<String, Object> result) throws Exception;
    }

    private static final CLSNetDiagnosis INSTANCE = new CLSNetDiagnosis();
    private static final int DEFAULT_COUNT = 4;
    private static final int DEFAULT_INTERVAL_MS = 200;
    private static final int DEFAULT_MAX_HOPS = 20;
    private static final int DEFAULT_QUERIES = 1;
    private static final int TIMEOUT_MS = 1000;

    volatile CLSNetDiagnosisPlugin reporter;

    private CLSNetDiagnosis() {
    }

    public static CLSNetDiagnosis getInstance() {
        return INSTANCE;
    }

    public void ping(String host, Output output, Callback callback) {
        ping(host, DEFAULT_COUNT, DEFAULT_INTERVAL_MS, output, callback, null);
    }

    /** Sends count probes, interval milliseconds apart. */
    public void ping(String host, int count, int interval, Output output, Callback callback) {
        ping(host, count, interval, output, callback, null);
    }

    public void ping(String host, Output output, Callback callback, Map<String, String> extFields) {
        ping(host, DEFAULT_COUNT, DEFAULT_INTERVAL_MS, output, callback, extFields);
    }

    public void tcpPing(String host, int port, Output output, Callback callback,
                        Map<String, String> extFields) {
        probe("tcpping", host, DEFAULT_COUNT, DEFAULT_INTERVAL_MS, output, callback, extFields,
                address -> {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(address, port), TIMEOUT_MS);
                        return true;
                    }
                });
    }

    public void traceroute(String host, Output output, Callback callback) {
        traceroute(host, DEFAULT_MAX_HOPS, DEFAULT_QUERIES, output, callback, null);
    }

    /** Tries TTLs 1 to maxPathNumber, queryTime probes each, until the host answers. */
    public void traceroute(String host, int maxPathNumber, int queryTime, Output output,
                           Callback callback) {
        traceroute(host, maxPathNumber, queryTime, output, callback, null);
    }

    public void traceroute(String host, Output output, Callback callback,
                           Map<String, String> extFields) {
        traceroute(host, DEFAULT_MAX_HOPS, DEFAULT_QUERIES, output, callback, extFields);
    }

    private void ping(String host, int count, int interval, Output output, Callback callback,
                      Map<String, String> extFields) {
        probe("ping", host, count, interval, output, callback, extFields,
                address -> address.isReachable(TIMEOUT_MS));
    }

    private void probe(String method, String host, int count, int interval, Output output,
                       Callback callback, Map<String, String> extFields, Attempt attempt) {
        run(method, host, callback, extFields, (address, result) -> {
            List<Long> latencies = new ArrayList<>();
            String error = null;
            for (int seq = 1; seq <= count; seq++) {
                if (seq > 1) {
                    Thread.sleep(interval);
                }
                long start = System.nanoTime();
                String line;
                try {
                    if (attempt.answered(address)) {
                        long latency = (System.nanoTime() - start) / 1_000_000;
                        latencies.add(latency);
                        line = "time=" + latency + " ms";
                    } else {
                        line = "timeout";
                    }
                } catch (IOException e) {
                    error = e.toString();
                    line = error;
                }
                output.write(method + " " + address.getHostAddress() + " seq=" + seq + " " + line);
            }
            result.put("sent", count);
            result.put("answered", latencies.size());
            result.put("latencies", latencies);
            if (latencies.isEmpty() && error != null) {
                result.put("error", error);
            }
        });
    }

    private void traceroute(String host, int maxHops, int queries, Output output,
                            Callback callback, Map<String, String> extFields) {
        run("traceroute", host, callback, extFields, (address, result) -> {
            List<Map<String, Object>> hops = new ArrayList<>();
            boolean reached = false;
            for (int ttl = 1; ttl <= maxHops && !reached; ttl++) {
                List<Long> latencies = new ArrayList<>();
                for (int query = 0; query < queries; query++) {
                    long start = System.nanoTime();
                    if (address.isReachable(null, ttl, TIMEOUT_MS)) {
                        latencies.add((System.nanoTime() - start) / 1_000_000);
                    }
                }
                reached = !latencies.isEmpty();
                Map<String, Object> hop = new LinkedHashMap<>();
                hop.put("hop", ttl);
                hop.put("ip", reached ? address.getHostAddress() : "*");
                hop.put("latencies", latencies);
                hops.add(hop);
                output.write(ttl + " " + hop.get("ip") + " " + latencies);
            }
            result.put("hops", hops);
            result.put("reached", reached);
        });
    }

    private void run(String method, String host, Callback callback,
                     Map<String, String> extFields, Probe probe) {
        Thread thread = new Thread(() -> {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("method", method);
            result.put("host", host);
            try {
                InetAddress address = InetAddress.getByName(host);
                result.put("ip", address.getHostAddress());
                probe.run(address, result);
            } catch (Exception e) {
                result.put("error", e.toString());
            }
            if (extFields != null) {
                result.put("extFields", extFields);
            }
            JSONObject json = new JSONObject(result);
            CLSNetDiagnosisPlugin plugin = reporter;
            if (plugin != null) {
                plugin.report(json);
            }
            callback.onComplete(json.toString());
        }, "CLSNetDiagnosis-" + method);
        thread.setDaemon(true);
        thread.start();
    }
}
