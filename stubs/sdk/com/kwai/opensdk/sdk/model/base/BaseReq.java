package com.kwai.opensdk.sdk.model.base;

/**
 * Stand-in for the Kwai open SDK's request base: session, transaction and the apps (platforms) that
 * may take it, in order of preference.
 */
public class BaseReq {
    public String sessionId;
    public String transaction;
    public String[] platformArray;

    public void setPlatformArray(String[] platforms) {
        platformArray = platforms;
    }
}
