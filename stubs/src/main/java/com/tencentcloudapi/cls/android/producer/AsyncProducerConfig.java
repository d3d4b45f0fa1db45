package com.tencentcloudapi.cls.android.producer;

import android.content.Context;

/**
 * Stand-in for the CLS Android SDK's producer config, which no registry serves: it hands its
 * values on to the plain Java SDK's config.
 */
public class AsyncProducerConfig extends com.tencentcloudapi.cls.producer.AsyncProducerConfig {

    public AsyncProducerConfig(Context context, String endpoint, String accessKeyId,
                               String accessKeySecret, String token, String sourceIp) {
        super(endpoint, accessKeyId, accessKeySecret, sourceIp, token);
    }
}
