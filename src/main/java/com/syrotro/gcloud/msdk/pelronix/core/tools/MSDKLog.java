/*
 * Acts as a static logging facade whose close-log and debug flags live in Java and are pushed to
 * native code when NDKHelper reports it ready. e and w log unless logging is closed, while i and d
 * also need debug on. Each goes to native xlog with the caller's file, line and method taken from
 * the stack, or to MSDKPIXLogger while native code is not ready. logging() is for callers that
 * already know their source location and sends straight to native.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import android.app.Activity;
import android.util.Log;

import com.syrotro.gcloud.msdk.pelronix.core.NDKHelper;
import com.syrotro.gcloud.msdk.pelronix.core.log.MSDKPIXLogger;

import java.io.File;

public class MSDKLog {
    private static final String MSDK_FORCE_LOG_FILE_NAME = "MSDK_FORCE_DEBUG";
    private static final String TAG = "MSDKPIX";

    static int level = 4;

    /**
     * Levels rise with severity from DEBUG 1 to NONE 5, and this int is what nativeXLog receives.
     */
    public static final int NONE_LEVEL = 5;
    public static final int ERROR_LEVEL = 4;
    public static final int WARN_LEVEL = 3;
    public static final int INFO_LEVEL = 2;
    public static final int DEBUG_LEVEL = 1;

    static Boolean isDebug = false;
    static Boolean isCloseLog = false;

    /**
     * The marker is the mere presence of <external cache>/MSDK/MSDK_FORCE_DEBUG; its contents are
     * never read. Without an activity or an external cache dir it returns quietly, and any
     * exception is swallowed.
     */
    public static void initForceDebug(Activity activity) {
        try {
            if (activity == null) {
                return;
            }
            File cacheDir = activity.getExternalCacheDir();
            if (cacheDir ==null) {
                return;
            }

            String path = cacheDir.getAbsolutePath() + "/MSDK/";
            File file = new File(path, MSDK_FORCE_LOG_FILE_NAME);
            boolean forceDebug = file.exists();
            if (forceDebug) {
                Log.w(TAG, "MSDK Force enable MSDK_DEBUG");
                nativeSetForceDebug(true);
            }

        } catch (Exception ignore) {
        }
    }

    public static boolean getIsDebug() {
        return isDebug;
    }

    /**
     * 获取是否关闭日志
     *
     * @return 是否关闭日志
     */
    public static boolean getIsCloseLog() {
        return isCloseLog;
    }

    /**
     * 设置是否关闭日志打印
     *
     * @param is_close_log true：关闭  false:非关闭
     */
    public static void setIsCloseLog(boolean is_close_log) {
        // The Java flag changes at once and filters e/w/i/d from now on. Native code learns the
        // value only if it is ready at this moment.
        isCloseLog = is_close_log;
        if (NDKHelper.isCppReady()) {
            nativeSetIsCloseLog(isCloseLog);
        }
    }

    /**
     * 设置是否开启debug模式打印日志
     *
     * @param isdebug 打开关闭标志
     */
    public static void setIsDebug(boolean isdebug) {
        isDebug = isdebug;
        if (NDKHelper.isCppReady()) {
            nativeSetIsDebug(isDebug);
        }
    }

    /**
     * Dropped silently while native code is not ready, as in setGameID.
     */
    public static void setIsUseXLog(boolean isUse) {
        if (NDKHelper.isCppReady()) {
            nativeUseXLog(isUse);
        }
    }

    public static void setGameID(int gameID) {
        if (NDKHelper.isCppReady()) {
            nativeSetGameID(gameID);
        }
    }

    /**
     * 打印error 级别的日志
     *
     * @param sequenceID 业务流水号
     * @param message    错误的message
     */
    public static void e(String sequenceID, String message) {
        if (MSDKLog.getIsCloseLog()) {
            return;
        }

        // Before native code is ready, messages go to the Java-side MSDKPIXLogger instead.
        if(NDKHelper.isCppReady()) {
            nativeXLog(ERROR_LEVEL, sequenceID, message);
        } else {
            MSDKPIXLogger.e(sequenceID, message);
        }
    }

    /**
     * 打印warn 级别的日志
     *
     * @param sequenceID 业务流水号
     * @param message    warn的message
     */
    public static void w(String sequenceID, String message) {
        if (MSDKLog.getIsCloseLog()) {
            return;
        }

        if(NDKHelper.isCppReady()) {
            nativeXLog(WARN_LEVEL, sequenceID, message);
        } else {
            MSDKPIXLogger.w(sequenceID, message);
        }
    }

    /**
     * 打印info 级别的日志
     *
     * @param sequenceID 业务流水号
     * @param message    info的message
     */
    public static void i(String sequenceID, String message) {
        if (MSDKLog.getIsCloseLog()) {
            return;
        }
        // Info and debug messages also require debug mode, but error and warn do not.
        if (!MSDKLog.getIsDebug()) {
            return;
        }

        if(NDKHelper.isCppReady()) {
            nativeXLog(INFO_LEVEL, sequenceID, message);
        } else {
            MSDKPIXLogger.i(sequenceID, message);
        }
    }

    /**
     * 打印debug 级别的日志
     *
     * @param sequenceID 业务流水号
     * @param message    debug的message
     */
    public static void d(String sequenceID, String message) {
        if (MSDKLog.getIsCloseLog()) {
            return;
        }
        if (!MSDKLog.getIsDebug()) {
            return;
        }

        if(NDKHelper.isCppReady()) {
            nativeXLog(DEBUG_LEVEL, sequenceID, message);
        } else {
            MSDKPIXLogger.d(sequenceID, message);
        }
    }

    /**
     * 打印指定级别的日志
     *
     * @param level log level
     * @param sequenceID 业务流水号
     * @param file filename
     * @param line line
     * @param func funcname
     * @param message message
     */
    public static void logging(long level, String sequenceID, String file, double line, String func, String message) {
        // Only the close-log check applies here, not the debug check or the native-ready check.
        // Null strings become "", and line is truncated toward zero, so 12.9 is logged as 12.
        if (MSDKLog.getIsCloseLog()) {
            return;
        }

        nativeXLog(
                (int)level,
                sequenceID == null || sequenceID.isEmpty() ? "" : sequenceID,
                file == null || file.isEmpty() ? "" : file,
                (int)line,
                func == null || func.isEmpty() ? "" : func,
                message == null || message.isEmpty() ? "" : message
        );
    }

    private static void nativeXLog(int level, String sequenceID, String message) {

        try {
            // Normalised here because the native side receives these strings unchanged.
            if (sequenceID == null || sequenceID.isEmpty()) {
                sequenceID = "";
            }

            if (message == null || message.isEmpty()) {
                message = "";
            }
            String logMessage = message;

            String filename = "Unknown.java";
            // These placeholders are sent when the stack is shallower than five frames.
            int line = -1;
            String funcname = "UnknownFunction";

            // index 4 is the caller of e/w/i/d
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            if (elements.length >= 5) {
                // The index holds only while e/w/i/d call this method directly; any extra wrapper
                // between them shifts which frame is taken.
                StackTraceElement caller = elements[4];
                filename = caller.getFileName();
                if (filename == null) {
                    filename = "Unknown.java";
                }

                line = caller.getLineNumber();

                funcname = caller.getMethodName();
                if (funcname == null) {
                    funcname = "UnknownFunction";
                }
            }

            nativeXLog(level, sequenceID, filename, line, funcname, logMessage);
        } catch (Exception ignore) {
        }

    }

    /**
     * These are implemented in native code; the isCppReady checks above guard most Java calls to
     * them.
     */
    private static native void nativeXLog(int level, String sequenceID, String file, int line, String func, String message);
    private static native void nativeUseXLog(boolean isUse);
    private static native void nativeSetGameID(int id);
    private static native void nativeSetIsCloseLog(boolean isCloseLog);
    private static native void nativeSetIsDebug(boolean isDebug);
    private static native void nativeSetForceDebug(boolean isDebug);
}
