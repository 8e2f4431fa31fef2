package com.tencent.gcloud.httpdns.platform;

/**
 * One message to the engine: the receiving method's name, its text, and whether it is to run on
 * the engine's own thread where the platform has one.
 */
public final class Message {
    public final String methodName;
    public final String content;
    public final boolean runOnPlatformSpecificThread;

    public Message(String methodName, String content, boolean runOnPlatformSpecificThread) {
        this.methodName = methodName;
        this.content = content;
        this.runOnPlatformSpecificThread = runOnPlatformSpecificThread;
    }
}
