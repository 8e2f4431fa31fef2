/*
 * Static logging front end that forwards each message to native code through JniWrapper, tagged
 * with a numeric level from debug (0) to none (5). println builds "[tag]msg" and picks the writer
 * for the given level. Loading the class first sets the native log level to debug.
 */
package com.tencent.gcloud.httpdns.log;

public class GCloudLog {
    public static final int LOG_LEVEL_DEBUG = 0;
    public static final int LOG_LEVEL_INFO = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_EVENT = 3;
    public static final int LOG_LEVEL_ERROR = 4;
    public static final int LOG_LEVEL_NONE = 5;

    static {
        // Runs once when the class is first used, so the native threshold is set before any write
        // from this class.
        JniWrapper.setLogLevel(LOG_LEVEL_DEBUG);
    }

    public static void d(String log){
        JniWrapper.logWrite2(LOG_LEVEL_DEBUG, log);
    }

    public static void i(String log){
        JniWrapper.logWrite2(LOG_LEVEL_INFO, log);
    }

    public static void w(String log){
        JniWrapper.logWrite2(LOG_LEVEL_WARNING, log);
    }

    public static void e(String log){
        JniWrapper.logWrite2(LOG_LEVEL_EVENT, log);
    }

    public static void f(String log){
        JniWrapper.logWrite2(LOG_LEVEL_ERROR, log);
    }

    public static void println(int priority, String tag, String msg){
        // Priority must already be on this class's LOG_LEVEL scale, not android.util.Log's.
        // LOG_LEVEL_NONE and any unknown value reach default and are dropped without a write.
        switch (priority) {
            case LOG_LEVEL_ERROR:
                f("[" + tag + "]" + msg);
                break;
            case LOG_LEVEL_EVENT:
                e("[" + tag + "]" + msg);
                break;
            case LOG_LEVEL_WARNING:
                w("[" + tag + "]" + msg);
                break;
            case LOG_LEVEL_INFO:
                i("[" + tag + "]" + msg);
                break;
            case LOG_LEVEL_DEBUG:
                d("[" + tag + "]" + msg);
                break;
            default:
                break;
        }
    }
}
