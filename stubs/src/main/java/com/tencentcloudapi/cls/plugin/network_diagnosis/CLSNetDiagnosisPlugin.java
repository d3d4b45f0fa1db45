/*
 * init builds a producer from the config and becomes the reporter of CLSNetDiagnosis; report then
 * sends each result as one log of app_id plus each top-level key, ignoring the upload's outcome.
 */
package com.tencentcloudapi.cls.plugin.network_diagnosis;

import android.util.Log;

import com.tencentcloudapi.cls.android.CLSConfig;
import com.tencentcloudapi.cls.android.producer.AsyncProducerClient;
import com.tencentcloudapi.cls.android.producer.AsyncProducerConfig;
import com.tencentcloudapi.cls.android.producer.common.LogContent;
import com.tencentcloudapi.cls.android.producer.common.LogItem;
import com.tencentcloudapi.cls.android.producer.util.NetworkUtils;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;

/**
 * Stand-in for the CLS network-diagnosis reporter plug-in, which no registry serves: once
 * initialised, it sends each diagnosis result as a log to the config's topic.
 */
public class CLSNetDiagnosisPlugin {

    private static final String TAG = "CLSNetDiagnosisPlugin";
    private AsyncProducerClient producer;
    private String topicId;
    private String appId;

    public void init(CLSConfig config) {
        producer = new AsyncProducerClient(new AsyncProducerConfig(null, config.endpoint,
                config.accessKeyId, config.accessKeySecret, "", NetworkUtils.getLocalMachineIP()));
        topicId = config.topicId;
        appId = config.pluginAppId;
        CLSNetDiagnosis.getInstance().reporter = this;
    }

    void report(JSONObject result) {
        LogItem item = new LogItem((int) (System.currentTimeMillis() / 1000));
        item.PushBack(new LogContent("app_id", String.valueOf(appId)));
        for (Iterator<String> keys = result.keys(); keys.hasNext(); ) {
            String key = keys.next();
            item.PushBack(new LogContent(key, String.valueOf(result.opt(key))));
        }
        try {
            producer.putLogs(topicId, Collections.singletonList(item), r -> { });
        } catch (Exception e) {
            Log.e(TAG, "report failed: " + e);
        }
    }
}
