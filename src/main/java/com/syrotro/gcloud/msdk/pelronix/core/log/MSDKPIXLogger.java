/*
 * Writes Android log lines under one tag, each prefixed as
 * [type][MSDK][gameID][threadID][seqID](file:line) method : message. Every public level method
 * calls format directly, so the logging call site sits at a fixed depth in the stack trace. The
 * one-argument overloads generate a fresh sequence id, and the game id is a static value set
 * through setGameID.
 */
package com.syrotro.gcloud.msdk.pelronix.core.log;

import android.util.Log;

import java.util.Locale;

public class MSDKPIXLogger {
    /**
     * Fixed for the call chain from a public level method straight into format; adding another
     * wrapper in between would report the wrong caller.
     */
    private static final int TRACE_STACK_DEPTH = 5;
    private static final String TAG = "MSDKPIX";
    private static final String TYPE_DEBUG   = "D";
    private static final String TYPE_INFO    = "I";
    private static final String TYPE_WARNING = "W";
    private static final String TYPE_ERROR   = "E";

    private static int seqNum = 0;
    private static int gameID = 0;


    /**
     * The gameID parameter shadows the static field; callers pass getGameID().
     */
    private static String format(String type, int gameID, String seqID, String message) {
        String fileName = "Unknown.java";
        int lineNumber = -1;
        String callMethodName = "UnknownFunction";

        long threadID = android.os.Process.myTid();
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        if (traceElements.length >= TRACE_STACK_DEPTH) {
            // caller of the public logging method
            StackTraceElement caller = traceElements[TRACE_STACK_DEPTH-1];
            fileName = caller.getFileName();
            lineNumber = caller.getLineNumber();
            callMethodName = caller.getMethodName();
        }

        // A null or empty seqID from the two-argument overloads is replaced with a generated one,
        // so every line carries an id.
        if (seqID == null || seqID.length() <= 0) {
            seqID = genSeqID();
        }

        return String.format(Locale.getDefault(), "[%s][MSDK][%d][%d][%s](%s:%d) %s : %s",
                type, gameID, threadID, seqID, fileName, lineNumber, callMethodName, message);
    }

    public static void d(String seqID, String message) {
        Log.d(TAG, format(TYPE_DEBUG, getGameID(), seqID, message));
    }

    public static void d(String message) {
        Log.d(TAG, format(TYPE_DEBUG, getGameID(), genSeqID(), message));
    }

    public static void i(String seqID, String message) {
        Log.i(TAG, format(TYPE_INFO, getGameID(), seqID, message));
    }

    public static void i(String message) {
        Log.i(TAG, format(TYPE_INFO, getGameID(), genSeqID(), message));
    }

    public static void w(String seqID, String message) {
        Log.w(TAG, format(TYPE_WARNING, getGameID(), seqID, message));
    }

    public static void w(String message) {
        Log.w(TAG, format(TYPE_WARNING, getGameID(), genSeqID(), message));
    }

    public static void e(String seqID, String message) {
        Log.e(TAG, format(TYPE_ERROR, getGameID(), seqID, message));
    }
    public static void e(String message) {
        Log.e(TAG, format(TYPE_ERROR, getGameID(), genSeqID(), message));
    }


    /**
     * Synchronized so that concurrent callers each get a distinct ++seqNum; for example gameID 7,
     * 5000000 ms and a third call give "7-00000000-0000-0000-0000-000000000000-5000-3".
     */
    private static synchronized String genSeqID() {
        return String.format(Locale.getDefault(), "%d-00000000-0000-0000-0000-000000000000-%d-%d",
                getGameID(), System.currentTimeMillis()/1000, ++seqNum);
    }

    public static void setGameID(int id) {
        gameID = id;
    }

    private static int getGameID() {
        return gameID;
    }
}
