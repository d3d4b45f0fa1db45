package com.tencentcloudapi.cls.android.producer.common;

import com.tencentcloudapi.cls.producer.common.Logs;

/** Stand-in for the CLS Android SDK's log item, which no registry serves: the Java SDK's. */
public class LogItem extends com.tencentcloudapi.cls.producer.common.LogItem {

    public LogItem(int time) {
        super(time);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("LogItem{time=").append(GetTime());
        for (Logs.Log.Content content : mContents.getContentsList()) {
            text.append(", ").append(content.getKey()).append('=').append(content.getValue());
        }
        return text.append('}').toString();
    }
}
