/*
 * Static methods put the CLS Android SDK in front of Unity callers. initialize sets up the adapter
 * with its network-diagnosis plugin and an async log producer. Each perform method runs a ping,
 * TCP ping or traceroute and blocks until the SDK's callback hands back a JSON string. uploadLog
 * sends one log item with custom fields. startNetworkMonitoring schedules a repeating tick that
 * hands one combined test run to a single-thread executor, which uploads the three results. All
 * state is static and shared, and closeLogClient tears it down so that initialize can run again.
 */
package com.pelvaren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencentcloudapi.cls.android.CLSAdapter;
import com.tencentcloudapi.cls.android.CLSConfig;
import com.tencentcloudapi.cls.android.producer.AsyncProducerClient;
import com.tencentcloudapi.cls.android.producer.AsyncProducerConfig;
import com.tencentcloudapi.cls.android.producer.Result;
import com.tencentcloudapi.cls.android.producer.common.LogContent;
import com.tencentcloudapi.cls.android.producer.common.LogItem;
import com.tencentcloudapi.cls.android.producer.util.NetworkUtils;
import com.tencentcloudapi.cls.plugin.network_diagnosis.CLSNetDiagnosis;
import com.tencentcloudapi.cls.plugin.network_diagnosis.CLSNetDiagnosisPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CLSUnityBridge {
    private static final String TAG = "CLSUnityBridge";
    /**
     * Becomes true only when initialize finishes without an exception, and closeLogClient sets it
     * back to false. startNetworkMonitoring and every diagnosis method check it before doing any
     * work.
     */
    private static boolean isInitialized = false;
    /**
     * A single thread runs all network tests in turn, so runs never overlap; with the 20, 10 and
     * 30 s waits one run can hold it for up to 60 s. At most one later run waits behind it; ticks
     * that come while one waits are dropped.
     */
    private static ExecutorService taskExecutor = newTaskExecutor();
    /**
     * Null until initLogClient builds a client, and null again after closeLogClient closes it;
     * uploadLog and the monitoring run both check it before uploading.
     */
    private static AsyncProducerClient logClient;
    // The topicId given to initialize; monitoring uploads its results there.
    private static String logTopicId;
    
    // 监听线程相关变量
    private static ScheduledExecutorService monitorExecutor;
    /**
     * Both the scheduled tick and the queued test run read this flag. Clearing it therefore stops
     * ticks that race with shutdown, and it also turns a run that is already queued into a no-op.
     */
    private static AtomicBoolean isMonitoring = new AtomicBoolean(false);
    private static String monitorHost = "";
    private static int monitorPort = 0;
    private static int monitorInterval = 3600; // 默认1小时，单位为秒
    
    // 主线程Handler
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * 初始化CLS SDK
     */
    public static void initialize(
            Context context,
            String endpoint,
            String accessKeyId,
            String accessKeySecret,
            String pluginAppId,
            String topicId,
            boolean debuggable) {
        
        // A second call returns here and ignores its new arguments; to change endpoint or keys,
        // call closeLogClient first so that this flag is reset.
        if (isInitialized) {
            Log.d(TAG, "Cls:CLS SDK already initialized");
            return;
        }
        
        try {
            // 初始化CLS适配器
            CLSAdapter clsAdapter = CLSAdapter.getInstance();
            
            // 添加网络诊断插件
            CLSNetDiagnosisPlugin diagnosisPlugin = new CLSNetDiagnosisPlugin();
            clsAdapter.addPlugin(diagnosisPlugin);
            
            // 配置CLS
            CLSConfig config = new CLSConfig(context);
            config.endpoint = endpoint;
            config.accessKeyId = accessKeyId;
            config.accessKeySecret = accessKeySecret;
            config.pluginAppId = pluginAppId;
            config.topicId = topicId;
            config.debuggable = debuggable;
            
            // 初始化SDK
            clsAdapter.init(config);
            
            // 初始化日志上传客户端
            initLogClient(context, endpoint, accessKeyId, accessKeySecret, topicId);
            // closeLogClient shuts the test thread down, so a new one is made here.
            if (taskExecutor.isShutdown()) {
                taskExecutor = newTaskExecutor();
            }
            
            // initLogClient catches its own exceptions, so a failed log client still leaves this
            // true; later uploads then only log that the client is not initialized.
            isInitialized = true;
            Log.d(TAG, "Cls:CLS SDK initialized successfully");
        } catch (Exception e) {
            // The flag stays false after a failure, so a later call runs the whole setup again.
            Log.e(TAG, "Cls:Failed to initialize CLS SDK: " + e.getMessage());
        }
    }
    
    /**
     * One thread and a queue of one. DiscardPolicy drops an extra task without throwing, and it
     * also drops tasks submitted after shutdown. Example with a 10 s interval and a 60 s run: the
     * tick at 0 s runs, the tick at 10 s waits in the queue, and the tick at 20 s is dropped.
     */
    private static ExecutorService newTaskExecutor() {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(1), new ThreadPoolExecutor.DiscardPolicy());
    }
    
    /**
     * 初始化日志上传客户端
     */
    static void initLogClient(Context context, String endpoint, String accessKeyId, 
                             String accessKeySecret, String topicId) {
        // Package-private and called only from initialize. On failure logClient and logTopicId
        // keep their previous values, which are null after closeLogClient or on the first run.
        try {
            // 获取本地IP地址
            String localIp = NetworkUtils.getLocalMachineIP();
            
            // 配置异步生产者
            AsyncProducerConfig config = new AsyncProducerConfig(
                context, endpoint, accessKeyId, accessKeySecret, "", localIp);
            
            // 创建日志客户端
            logClient = new AsyncProducerClient(config);
            // Set only after the client was constructed, so the client and its topic are always
            // replaced together.
            logTopicId = topicId;
            
            Log.d(TAG, "Cls:Log client initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "Cls:Failed to initialize log client: " + e.getMessage());
        }
    }
    
    /**
     * 开始网络监听
     */
    public static void startNetworkMonitoring(
            final String host,
            final int port,
            final int intervalSeconds) {
        
        // Monitoring needs the diagnosis plugin that initialize registers, so nothing is scheduled
        // before that.
        if (!isInitialized) {
            Log.e(TAG, "Cls:CLS SDK not initialized. Cannot start monitoring.");
            return;
        }
        
        // 保存监听参数
        monitorHost = host;
        monitorPort = port;
        monitorInterval = intervalSeconds;
        
        // 如果已经在监听，先停止
        if (isMonitoring.get()) {
            // This may block for up to 5 s while the old monitor thread ends. That thread only
            // hands work to taskExecutor, so it usually ends quickly, and a test run that is
            // already running on the test thread keeps going.
            stopNetworkMonitoring();
        }
        
        // 创建定时任务执行器
        monitorExecutor = Executors.newSingleThreadScheduledExecutor();
        isMonitoring.set(true);
        
        // 调度定时任务
        monitorExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // A tick that fires after stopNetworkMonitoring cleared the flag, but before the
                // executor finished shutting down, does nothing.
                if (isMonitoring.get()) {
                    performNetworkTests();
                }
            }
        }, 0, intervalSeconds, TimeUnit.SECONDS);
        
        Log.d(TAG, "Cls:Network monitoring started for " + host + ":" + port + 
              " with interval " + intervalSeconds + " seconds");
    }
    
    /**
     * 停止网络监听
     */
    public static void stopNetworkMonitoring() {
        // Cleared before shutdown so that ticks and queued runs see it. Calling this method when
        // monitoring never started only logs.
        isMonitoring.set(false);
        
        if (monitorExecutor != null) {
            monitorExecutor.shutdown();
            try {
                if (!monitorExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    monitorExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                monitorExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            // Set to null so that a later stop skips the shutdown and the next start builds a
            // fresh scheduler.
            monitorExecutor = null;
        }
        
        Log.d(TAG, "Cls:Network monitoring stopped");
    }
    
    /**
     * 执行网络测试
     */
    private static void performNetworkTests() {
        // 在后台线程执行网络测试
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Host and port are read from the static fields when this task runs, not when it
                // was queued, so a run queued before a restart uses the new target. A run still
                // queued when monitoring stops does nothing.
                if (!isMonitoring.get()) {
                    return;
                }
                // Each test turns its failure or timeout into a JSON error string rather than
                // throwing, so a failed ping still lets the TCP ping and the traceroute run.
                try {
                    // 执行Ping
                    String pingResult = performPingInternal(monitorHost);
                    Log.d(TAG, "Cls:Ping result: " + monitorHost + ":" + pingResult);
                    
                    // 执行TCP Ping
                    String tcpPingResult = performTcpPingInternal(monitorHost, monitorPort);
                    Log.d(TAG, "Cls:TCP result: " + tcpPingResult);
                    
                    // 执行 TraceRoute
                    String traceResult = performTraceRouteInternal(monitorHost);
                    Log.d(TAG, "Cls:TCP traceResult: " + traceResult);
                    
                    // 创建日志项
                    Map<String, String> logData = new LinkedHashMap<>();
                    logData.put("host", monitorHost);
                    logData.put("port", String.valueOf(monitorPort));
                    logData.put("ping_result", pingResult);
                    logData.put("tcp_ping_result", tcpPingResult);
                    logData.put("trace_result", traceResult);
                    
                    // 上传结果到CLS
                    if (logClient != null) {
                        // The topic is the one given to initialize, stored by initLogClient.
                        uploadLog(logTopicId, "Network monitoring results", logData);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Cls:Error performing network tests: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * 上传日志到CLS
     */
    public static void uploadLog(String topic, String content, Map<String, String> fields) {
        // uploadLog does not check isInitialized; it needs only a non-null logClient, and any
        // topic string can be passed.
        Log.d(TAG, "Cls:uploadLog");
        if (logClient == null) {
            Log.e(TAG, "Cls:Log client not initialized");
            return;
        }
        
        try {
            List<LogItem> logItems = new ArrayList<>();
            // Whole seconds since the epoch cut to int; for example, 12,345 ms gives 12.
            int logTime = (int) (System.currentTimeMillis() / 1000);
            LogItem logItem = new LogItem(logTime);
            
            // 添加默认字段
            logItem.PushBack(new LogContent("__CONTENT__", content));
            // This reads the clock a second time, in milliseconds, so this value can fall on a
            // later millisecond or second than logTime.
            logItem.PushBack(new LogContent("__PKG_LOGID__", String.valueOf(System.currentTimeMillis())));
            
            // 添加自定义字段
            if (fields != null) {
                for (Map.Entry<String, String> entry : fields.entrySet()) {
                    logItem.PushBack(new LogContent(entry.getKey(), entry.getValue()));
                }
            }
            
            logItems.add(logItem);

            Log.d(TAG, "Cls:Log upload start: " + logItem.toString());

            // putLogs returns before the upload finishes; the result is logged later from the
            // SDK's callback, and nothing is reported back to the caller.
            logClient.putLogs(topic, logItems, (Result result) -> {
                Log.d(TAG, "Cls:Log upload result: " + result.toString());
            });
        } catch (Exception e) {
            // An exception from building or queuing the item is only logged, so the caller cannot
            // tell success from failure.
            Log.e(TAG, "Cls:Error uploading log: " + e.getMessage());
        }
    }

    public static void closeLogClient() {
        // Monitoring stops first, so no tick hands new work to the test executor while it shuts
        // down.
        stopNetworkMonitoring();
        if (taskExecutor != null && !taskExecutor.isShutdown()) {
            taskExecutor.shutdown();
            try {
                // One run can take up to 60 s, so this 5 s wait can expire. shutdownNow then
                // interrupts the test that is waiting; its latch.await throws
                // InterruptedException, and the test method turns that into an error string.
                if (!taskExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    taskExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                taskExecutor.shutdownNow();
            }
        }
        if (logClient != null) {
            try {
                logClient.close();
                // Set to null only after close returns; if close throws, the old reference stays.
                logClient = null;
                Log.d(TAG, "Cls:Log client closed successfully");
            } catch (Exception e) {
                Log.e(TAG, "Cls:Error closing log client: " + e.getMessage());
            }
        }
        // Reset even when closing failed, so initialize can run again and rebuild the test
        // executor and the log client.
        isInitialized = false;
    }
    
    /**
     * 内部使用的Ping方法
     */
    private static String performPingInternal(String host) {
        // A run still on the test thread after closeLogClient reset the flag gets this error
        // instead of calling the diagnosis SDK.
        if (!isInitialized) {
            return "{\"error\":\"CLS SDK not initialized\"}";
        }
        
        // The builder and latch belong to this call only. Actions before countDown happen-before a
        // successful await returns, so the appended JSON is visible on this thread.
        final StringBuilder result = new StringBuilder();
        final CountDownLatch latch = new CountDownLatch(1);
        
        try {
            // Output only copies progress lines to logcat under TAG; only onComplete fills the
            // result and releases the latch.
            CLSNetDiagnosis.getInstance().ping(host, new CLSNetDiagnosis.Output() {
                @Override
                public void write(String s) {
                    Log.d(TAG, s);
                }
            }, new CLSNetDiagnosis.Callback() {
                @Override
                public void onComplete(String jsonResult) {
                    result.append(jsonResult);
                    latch.countDown();
                }
            });
            
            // 等待结果，但设置超时
            // If the 20 s wait runs out before onComplete, this returns the timed-out error; a late
            // callback appends to a builder nobody reads.
            if (!latch.await(20, TimeUnit.SECONDS)) {
                return "{\"error\":\"Diagnosis timed out\"}";
            }
            return result.toString();
        } catch (Exception e) {
            Log.e(TAG, "Cls:Error performing Ping: " + e.getMessage());
            // If the exception has a null message, the JSON error text reads null.
            return "{\"error\":\"" + e.getMessage() + "\"}";
        }
    }
    
    private static String performTcpPingInternal(String host, int port) {
        if (!isInitialized) {
            return "{\"error\":\"CLS SDK not initialized\"}";
        }
        
        final StringBuilder result = new StringBuilder();
        final CountDownLatch latch = new CountDownLatch(1);
        Map<String, String> extFields = new LinkedHashMap<>();
        // Every TCP ping carries this fixed extra field, in addition to what the SDK records
        // itself.
        extFields.put("cls", "unity_custom_field");
        
        try {
            CLSNetDiagnosis.getInstance().tcpPing(host, port, new CLSNetDiagnosis.Output() {
                @Override
                public void write(String s) {
                    Log.d(TAG, s);
                }
            }, new CLSNetDiagnosis.Callback() {
                @Override
                public void onComplete(String jsonResult) {
                    result.append(jsonResult);
                    latch.countDown();
                }
            }, extFields);
            
            // 等待结果，但设置超时
            if (!latch.await(10, TimeUnit.SECONDS)) {
                // The 10 s wait here is shorter than the 20 s ping wait and the 30 s traceroute
                // wait.
                return "{\"error\":\"Diagnosis timed out\"}";
            }
            return result.toString();
        } catch (Exception e) {
            Log.e(TAG, "Cls:Error performing TCP Ping: " + e.getMessage());
            return "{\"error\":\"" + e.getMessage() + "\"}";
        }
    }
    
    /**
     * The calling thread blocks for up to 30 s; monitoring calls it third, after ping and TCP
     * ping.
     */
    private static String performTraceRouteInternal(String host) {
        if (!isInitialized) {
            return "{\"error\":\"CLS SDK not initialized\"}";
        }
        
        final StringBuilder result = new StringBuilder();
        final CountDownLatch latch = new CountDownLatch(1);
        
        try {
            CLSNetDiagnosis.getInstance().traceroute(host, new CLSNetDiagnosis.Output() {
                @Override
                public void write(String s) {
                    Log.d(TAG, s);
                }
            }, new CLSNetDiagnosis.Callback() {
                @Override
                public void onComplete(String jsonResult) {
                    result.append(jsonResult);
                    latch.countDown();
                }
            });
            
            // 等待结果，但设置超时
            if (!latch.await(30, TimeUnit.SECONDS)) {
                return "{\"error\":\"Diagnosis timed out\"}";
            }
            return result.toString();
        } catch (Exception e) {
            Log.e(TAG, "Cls:Error performing TraceRoute: " + e.getMessage());
            return "{\"error\":\"" + e.getMessage() + "\"}";
        }
    }

    /**
     * 同步执行Ping并返回结果
     * @param host 目标主机地址
     * @return JSON字符串格式的诊断结果
     */
    public static String performPing(String host) {
        // The calling thread blocks until the callback fires or 20 s pass.
        return performPingInternal(host);
    }
    
    /**
     * 同步执行指定次数和时间间隔的Ping并返回结果
     * @param host 目标主机地址
     * @param count Ping的次数
     * @param interval Ping的时间间隔
     * @return JSON字符串格式的诊断结果
     */
    public static String performPing(String host, int count, int interval) {
        // The wait stays 20 s whatever count and interval are, so a run that lasts longer returns
        // the timed-out error.
        if (!isInitialized) {
            return "{\"error\":\"CLS SDK not initialized\"}";
        }
        
        final StringBuilder result = new StringBuilder();
        final CountDownLatch latch = new CountDownLatch(1);
        
        try {
            // count and interval go to the SDK unchanged; this method does not check their range.
            CLSNetDiagnosis.getInstance().ping(host, count, interval, new CLSNetDiagnosis.Output() {
                @Override
                public void write(String s) {
                    Log.d(TAG, s);
                }
            }, new CLSNetDiagnosis.Callback() {
                @Override
                public void onComplete(String jsonResult) {
                    result.append(jsonResult);
                    latch.countDown();
                }
            });
            
            // 等待结果，但设置超时
            if (!latch.await(20, TimeUnit.SECONDS)) {
                return "{\"error\":\"Diagnosis timed out\"}";
            }
            return result.toString();
        } catch (Exception e) {
            Log.e(TAG, "Cls:Error performing Ping: " + e.getMessage());
            return "{\"error\":\"" + e.getMessage() + "\"}";
        }
    }
    
    /**
     * 同步执行带自定义字段的Ping并返回结果
     * @param host 目标主机地址
     * @param extFields 自定义字段
     * @return JSON字符串格式的诊断结果
     */
    public static String performPing(String host, Map<String, String> extFields) {
        if (!isInitialized) {
            return "{\"error\":\"CLS SDK not initialized\"}";
        }
        
        final StringBuilder result = new StringBuilder();
        final CountDownLatch latch = new CountDownLatch(1);
        
        try {
            // extFields go to the SDK with the ping, the same way the TCP ping passes its fixed
            // map.
            CLSNetDiagnosis.getInstance().ping(host, new CLSNetDiagnosis.Output() {
                @Override
                public void write(String s) {
                    Log.d(TAG, s);
                }
            }, new CLSNetDiagnosis.Callback() {
                @Override
                public void onComplete(String jsonResult) {
                    result.append(jsonResult);
                    latch.countDown();
                }
            }, extFields);
            
            // 等待结果，但设置超时
            if (!latch.await(20, TimeUnit.SECONDS)) {
                return "{\"error\":\"Diagnosis timed out\"}";
            }
            return result.toString();
        } catch (Exception e) {
            Log.e(TAG, "Cls:Error performing Ping: " + e.getMessage());
            return "{\"error\":\"" + e.getMessage() + "\"}";
        }
    }
    
    /**
     * 同步执行TCP Ping并返回结果
     * @param host 目标主机地址
     * @param port 目标端口
     * @return JSON字符串格式的诊断结果
     */
    public static String performTcpPing(String host, int port) {
        // The calling thread blocks for up to 10 s and returns the same strings as the monitoring
        // TCP step.
        return performTcpPingInternal(host, port);
    }
    
    /**
     * 同步执行TraceRoute并返回结果
     * @param host 目标主机地址
     * @return JSON字符串格式的诊断结果
     */
    public static String performTraceRoute(String host) {
        // The calling thread blocks for up to 30 s with the SDK's default hop count and query
        // settings.
        return performTraceRouteInternal(host);
    }
    
    /**
     * 同步执行指定最大路由表跳数和查询时间的TraceRoute并返回结果
     * @param host 目标主机地址
     * @param maxPathNumber 最大路由表跳数
     * @param queryTime 查询时间
     * @return JSON字符串格式的诊断结果
     */
    public static String performTraceRoute(String host, int maxPathNumber, int queryTime) {
        // The wait stays 30 s whatever maxPathNumber and queryTime are; a longer trace returns the
        // timed-out error.
        if (!isInitialized) {
            return "{\"error\":\"CLS SDK not initialized\"}";
        }
        
        final StringBuilder result = new StringBuilder();
        final CountDownLatch latch = new CountDownLatch(1);
        
        try {
            // maxPathNumber and queryTime go to the SDK unchanged, and the JSON comes back through
            // the same latch pattern.
            CLSNetDiagnosis.getInstance().traceroute(host, maxPathNumber, queryTime, new CLSNetDiagnosis.Output() {
                @Override
                public void write(String s) {
                    Log.d(TAG, s);
                }
            }, new CLSNetDiagnosis.Callback() {
                @Override
                public void onComplete(String jsonResult) {
                    result.append(jsonResult);
                    latch.countDown();
                }
            });
            
            // 等待结果，但设置超时
            if (!latch.await(30, TimeUnit.SECONDS)) {
                return "{\"error\":\"Diagnosis timed out\"}";
            }
            return result.toString();
        } catch (Exception e) {
            Log.e(TAG, "Cls:Error performing TraceRoute: " + e.getMessage());
            return "{\"error\":\"" + e.getMessage() + "\"}";
        }
    }
    
    /**
     * 同步执行带自定义字段的TraceRoute并返回结果
     * @param host 目标主机地址
     * @param extFields 自定义字段
     * @return JSON字符串格式的诊断结果
     */
    public static String performTraceRoute(String host, Map<String, String> extFields) {
        if (!isInitialized) {
            return "{\"error\":\"CLS SDK not initialized\"}";
        }
        
        final StringBuilder result = new StringBuilder();
        final CountDownLatch latch = new CountDownLatch(1);
        
        try {
            // extFields go to the SDK with the trace, and the result comes back through the same
            // 30 s latch wait.
            CLSNetDiagnosis.getInstance().traceroute(host, new CLSNetDiagnosis.Output() {
                @Override
                public void write(String s) {
                    Log.d(TAG, s);
                }
            }, new CLSNetDiagnosis.Callback() {
                @Override
                public void onComplete(String jsonResult) {
                    result.append(jsonResult);
                    latch.countDown();
                }
            }, extFields);
            
            // 等待结果，但设置超时
            if (!latch.await(30, TimeUnit.SECONDS)) {
                return "{\"error\":\"Diagnosis timed out\"}";
            }
            return result.toString();
        } catch (Exception e) {
            Log.e(TAG, "Cls:Error performing TraceRoute: " + e.getMessage());
            return "{\"error\":\"" + e.getMessage() + "\"}";
        }
    }
}
