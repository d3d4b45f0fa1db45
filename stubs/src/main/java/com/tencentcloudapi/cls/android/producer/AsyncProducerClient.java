package com.tencentcloudapi.cls.android.producer;

import com.tencentcloudapi.cls.android.producer.common.LogItem;
import com.tencentcloudapi.cls.producer.errors.ProducerException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the CLS Android SDK's producer client, which no registry serves: the plain Java
 * SDK's client does the batching and the upload.
 */
public class AsyncProducerClient {

    private final com.tencentcloudapi.cls.producer.AsyncProducerClient client;

    public AsyncProducerClient(AsyncProducerConfig config) {
        client = new com.tencentcloudapi.cls.producer.AsyncProducerClient(config);
    }

    public void putLogs(String topicId, List<LogItem> logItems, Callback callback)
            throws InterruptedException, ProducerException {
        client.putLogs(topicId, new ArrayList<>(logItems),
                result -> callback.onCompletion(new Result(result)));
    }

    public void close() throws InterruptedException, ProducerException {
        client.close();
    }
}
