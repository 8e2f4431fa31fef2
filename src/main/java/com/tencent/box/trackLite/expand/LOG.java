/*
 * Sends log lines to android.util.Log with the "Track_" prefix on every tag, and only while
 * Track's instance has isDebug set. The five public methods differ only in the level code they
 * pass to log, which splits the message into 1024-character pieces and writes each piece at that
 * level.
 */
package com.tencent.box.trackLite.expand;

import android.util.Log;

import com.tencent.box.trackLite.Track;

public class LOG {

    /**
     * Prepended to every caller tag, so the tag "Net" is logged as "Track_Net".
     */
    private static String COMPONENT_TAG_PREFIX = "Track_";

    public static void loggV(String tag, String msg) {
        log(0, COMPONENT_TAG_PREFIX + tag, msg);
    }

    public static void loggI(String tag, String msg) {
        log(1, COMPONENT_TAG_PREFIX + tag, msg);
    }

    public static void loggD(String tag, String msg) {
        log(2, COMPONENT_TAG_PREFIX + tag, msg);
    }

    public static void loggW(String tag, String msg) {
        log(3, COMPONENT_TAG_PREFIX + tag, msg);
    }

    public static void loggE(String tag, String msg) {
        log(4, COMPONENT_TAG_PREFIX + tag, msg);
    }

    /**
     * Codes 0 to 4 select verbose, info, debug, warn and error in that order; any other code logs
     * nothing.
     */
    private static void log(int type, String tag, String msg) {
        if (!Track.getInstance().isDebug) {
            return;
        }

        // Split long messages into 1024-character chunks
        for (int i = 0; i < msg.length(); i += 1024) {
            String logMsg;
            // A 2500-character message is logged as pieces 0–1023, 1024–2047 and 2048–2499; an
            // empty message skips the loop and logs nothing.
            if (msg.length() > i + 1024) {
                logMsg = msg.substring(i, i + 1024);
            } else {
                logMsg = msg.substring(i);
            }

            switch (type) {
                case 0:
                    Log.v(tag, logMsg);
                    break;
                case 1:
                    Log.i(tag, logMsg);
                    break;
                case 2:
                    Log.d(tag, logMsg);
                    break;
                case 3:
                    Log.w(tag, logMsg);
                    break;
                case 4:
                    Log.e(tag, logMsg);
                    break;
            }
        }
    }

}
