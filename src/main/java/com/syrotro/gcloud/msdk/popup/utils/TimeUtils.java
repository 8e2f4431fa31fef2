package com.syrotro.gcloud.msdk.popup.utils;

/**
 * The popup server's clock: the offset from this device's clock is taken from the server time of a
 * request, against the middle of that request.
 */
public class TimeUtils {
    private static volatile long requestStart;
    private static volatile long offset;

    public static void initStart() {
        requestStart = System.currentTimeMillis();
    }

    /**
     * serverTimeMs 0 (no answer) keeps the last offset.
     */
    public static void initEnd(long serverTimeMs) {
        if (serverTimeMs > 0) {
            offset = serverTimeMs - (requestStart + System.currentTimeMillis()) / 2;
        }
    }

    /**
     * The server's time now, in milliseconds.
     */
    public static long currentTime() {
        return System.currentTimeMillis() + offset;
    }
}
