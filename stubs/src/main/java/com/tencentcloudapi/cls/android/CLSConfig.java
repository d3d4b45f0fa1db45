package com.tencentcloudapi.cls.android;

import android.content.Context;

/** Stand-in for the CLS Android SDK's config, which no registry serves. */
public class CLSConfig {

    public String endpoint;
    public String accessKeyId;
    public String accessKeySecret;
    public String pluginAppId;
    public String topicId;
    public boolean debuggable;

    public CLSConfig(Context context) {
    }
}
