package com.syrotro.gcloud.msdk.api.report;

/**
 * Report API facade; reports are sent by the MSDK native library.
 */
public class MSDKReport {
    public static native void reportNative(String pluginName, String pluginVer, String sdkName, String sdkVersion,
                                           String clzName, String methodName, int lineNum, String seqID, String extra);
}
