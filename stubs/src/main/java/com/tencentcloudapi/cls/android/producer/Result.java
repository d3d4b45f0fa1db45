package com.tencentcloudapi.cls.android.producer;

/** Stand-in for the CLS Android SDK's upload result, which no registry serves: the Java SDK's. */
public class Result extends com.tencentcloudapi.cls.producer.Result {

    Result(com.tencentcloudapi.cls.producer.Result result) {
        super(result.isSuccessful(), result.getReservedAttempts(), result.getAttemptCount());
    }
}
