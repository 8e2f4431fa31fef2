/*
 * Static logging front end that forwards each call to an ILogger set through setImpl. While none
 * is set, every call is silently dropped.
 */
package com.tencent.gamehelper.open;

public class CampLog {

    private static ILogger impl = null;

    public static void i(final String tag, final String msg) {
        // Reads the field once into a local, so a concurrent setImpl(null) between the null check
        // and the call cannot cause a NullPointerException.
        ILogger impl = CampLog.impl;
        if (impl == null) {
            return;
        }
        impl.i(tag, msg);
    }

    public static void i(final String tag, final String msg, Throwable tr){
        ILogger impl = CampLog.impl;
        if (impl == null) {
            return;
        }
        impl.i(tag, msg, tr);
    }

    public static void d(final String tag, final String msg) {
        ILogger impl = CampLog.impl;
        if (impl == null) {
            return;
        }
        impl.d(tag, msg);
    }

    public static void d(final String tag, final String msg, Throwable tr){
        ILogger impl = CampLog.impl;
        if (impl == null) {
            return;
        }
        impl.d(tag, msg, tr);
    }

    public static void e(final String tag, final String msg) {
        ILogger impl = CampLog.impl;
        if (impl == null) {
            return;
        }
        impl.e(tag, msg);
    }

    public static void e(final String tag, final String msg, Throwable tr){
        ILogger impl = CampLog.impl;
        if (impl == null) {
            return;
        }
        impl.e(tag, msg, tr);
    }

    /**
     * Passing null turns logging off again; the new logger is used from the next call on.
     */
    public static void setImpl(ILogger impl) {
        CampLog.impl = impl;
    }

}
