/*
 * Passes the path of an xlog shared library to native code.
 */
package com.tencent.gcloud.gpm.matrix.xlog;

public class XLogNative {

    public static void setXLogger(String pathOfXlogSo) {
        setXLoggerNative(pathOfXlogSo);
    }

    private static native void setXLoggerNative(String pathOfXlogSo);
}
