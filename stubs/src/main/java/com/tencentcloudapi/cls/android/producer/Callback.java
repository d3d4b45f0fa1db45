package com.tencentcloudapi.cls.android.producer;

/** Stand-in for the CLS Android SDK's upload callback, which no registry serves. */
public interface Callback {

    void onCompletion(Result result);
}
