/*
 * Routes the SDK's log text by level. The d methods print to the Android system log only in
 * verbose mode, while the other methods pass the text to GPMNativeHelper.nativeLogger with one of
 * the numeric levels below. w with an exception also prints a system warning. dispatch formats a
 * command and its data and hands the line to a registered observer, but only once debug mode is
 * on. State is static and shared across the process, the enable methods only ever turn their flags
 * on, and every logging method drops a null message without output.
 */
package com.tencent.gcloud.gpm.utils;

import android.util.Log;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.messageobserver.IMessageObserver;

public class GPMLogger {
    public static final String LOG_TAG = "GPMSDK";

    /**
     * Levels passed as the first argument to nativeLogger; VERBOSE is sent by d with an exception,
     * while v() sends VITAL.
     */
    public static final int VERBOSE = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;
    public static final int VITAL = 5;

    public static boolean sEnableDebugLog = false;

    // Verbose模式会把Debug日志打印到系统日志中
    private static boolean sVerboseMode = false;

    private static IMessageObserver sLogObserver = null;

    /**
     * Keeps the first non-null observer: once one is set, later calls are ignored, so an observer
     * cannot be replaced or removed through this method.
     */
    public static void setLogObserver(IMessageObserver observer) {
        if (sLogObserver == null) {
            sLogObserver = observer;
        }
    }

    public static void enableVerboseMode() {
        sVerboseMode = true;
    }

    // 开启后dispatch的消息会转发给日志观察者
    public static void enableDebugMode() {
        sEnableDebugLog = true;
    }

    public static boolean isDebugMode() {
        return sEnableDebugLog;
    }

    /**
     * Drops null data and does nothing unless debug mode is on; otherwise cmd 7 with data "ok"
     * becomes "[GPM]7__ok" and goes to the observer, if one is registered.
     */
    public static void dispatch(int cmd, String data)
    {
        if(data == null)
        {
            return;
        }

        if(sEnableDebugLog)
        {
            doObserver(android.util.Log.ERROR, String.format("[GPM]%d__%s", cmd, data).toString(), null);
        }
    }

    public static void d(String message) {
        if (message == null) {
            return;
        }
        if (sVerboseMode) {
            Log.d(LOG_TAG, message);
        }
    }

    /**
     * Unlike d(String), always sends the text to native at VERBOSE, with the exception's message
     * appended after a newline, whether or not verbose mode is on.
     */
    public static void d(Exception exception, String message) {
        if (message == null) {
            return;
        }
        if (sVerboseMode) {
            Log.d(LOG_TAG, message);
        }
        GPMNativeHelper.nativeLogger(VERBOSE, message + "\n " + exception.getMessage());
    }

    /**
     * Native only; nothing reaches the system log here, unlike the exception overload below.
     */
    public static void w(String message) {
        if (message == null) {
            return;
        }
        GPMNativeHelper.nativeLogger(WARN, message);
    }

    public static void w(Exception exception, String message) {
        if (message == null) {
            return;
        }
        Log.w(LOG_TAG, message);
        GPMNativeHelper.nativeLogger(WARN, message + "\n " + exception.getMessage());
    }

    public static void i(String message) {
        if (message == null) {
            return;
        }
        GPMNativeHelper.nativeLogger(INFO, message);
    }

    public static void i(Exception exception, String message) {
        if (message == null) {
            return;
        }
        GPMNativeHelper.nativeLogger(INFO, message + "\n " + exception.getMessage());
    }

    /**
     * Logs at VITAL (5), not VERBOSE.
     */
    public static void v(String message) {
        if (message == null) {
            return;
        }
        GPMNativeHelper.nativeLogger(VITAL, message);
    }

    public static void e(String message) {
        if (message == null) {
            return;
        }
        GPMNativeHelper.nativeLogger(ERROR, message);
    }

    public static void e(Exception exception, String message) {
        if (message == null) {
            return;
        }
        GPMNativeHelper.nativeLogger(ERROR, message + "\n " + exception.getMessage());
    }

    /**
     * Appends the throwable's stack trace when one is given, then forwards the text only if an
     * observer was registered.
     */
    private static void doObserver(int priority, String msg, Throwable tr) {
        if (tr != null) {
            msg = msg + "\n" + Log.getStackTraceString(tr);
        }
        if(sLogObserver != null) {
            sLogObserver.onMessage(msg);
        }
    }
}
