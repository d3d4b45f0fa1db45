package com.tencentcloudapi.cls.android.producer.common;

/** Stand-in for the CLS Android SDK's log content, which no registry serves: the Java SDK's. */
public class LogContent extends com.tencentcloudapi.cls.producer.common.LogContent {

    public LogContent(String key, String value) {
        super(key, value);
    }
}
