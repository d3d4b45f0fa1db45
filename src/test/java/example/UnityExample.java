package example;

import android.content.Context;

import clsserver.ClsLogServer;

import com.fl.unityandroidplugin;
import com.pelvaren.CLSUnityBridge;
import com.valneria.apm.crashbridge.CrashReportBridge;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Does Unity's part: calls the plug-in's static methods in the order a game would and prints what
 * comes back. Run with mvn -B test -Dtest=UnityExample; -Dendpoint, -Dhost, -Dport, -Dpath, -Dtopic
 * and -Dcontent override the defaults (the stand-in CLS server of stubs/ on a free loopback port).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        ClsLogServer server = new ClsLogServer();
        Context context = RuntimeEnvironment.getApplication();
        String endpoint = System.getProperty("endpoint", server.endpoint());
        String host = System.getProperty("host", "127.0.0.1");
        int port = Integer.getInteger("port", server.port());
        String path = System.getProperty("path", context.getFilesDir().getAbsolutePath());
        String topic = System.getProperty("topic", "unity-topic");
        String content = System.getProperty("content", "hello from Unity");

        // The device's part: it reports the disk that holds the path, in 4096-byte blocks.
        File disk = new File(path);
        ShadowStatFs.registerStats(path, (int) (disk.getTotalSpace() / 4096),
                (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));

        print("getDeviceModel()", unityandroidplugin.getDeviceModel());
        print("getAvailableDiskSpace(" + path + ")", unityandroidplugin.getAvailableDiskSpace(path));
        String trace = UUID.randomUUID().toString();
        String session = UUID.randomUUID().toString();
        String match = UUID.randomUUID().toString();
        CrashReportBridge.setUuids(trace, session, match);
        print("setUuids(" + trace + ", " + session + ", " + match + ")", "handed to CrashSight");
        print("getDeviceId()", CrashReportBridge.getDeviceId());

        CLSUnityBridge.initialize(context, endpoint, "unity-key-id", "unity-key-secret",
                "unity-app", "unity-diagnosis", true);
        print("performPing(" + host + ")", CLSUnityBridge.performPing(host));
        print("performTcpPing(" + host + ", " + port + ")", CLSUnityBridge.performTcpPing(host, port));
        print("performTraceRoute(" + host + ")", CLSUnityBridge.performTraceRoute(host));
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("level", "info");
        fields.put("scene", "lobby");
        CLSUnityBridge.uploadLog(topic, content, fields);
        print("uploadLog(" + topic + ", " + content + ", " + fields + ")", "sent");
        CLSUnityBridge.startNetworkMonitoring(host, port, 1);
        print("startNetworkMonitoring(" + host + ", " + port + ", 1)", "started");
        Thread.sleep(1000);
        CLSUnityBridge.stopNetworkMonitoring();
        print("stopNetworkMonitoring()", "stopped");
        CLSUnityBridge.closeLogClient();
        print("closeLogClient()", "closed");
        Thread.sleep(3000); // the diagnosis plug-in sends its last reports about 2 s later
        server.stop();
    }
}
