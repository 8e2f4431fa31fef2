package com.volcengine.zeus.apm;

/**
 * Stand-in for the Zeus runtime's ApmUtils: holds the host's AbsApm, which the plugin reports
 * through.
 */
public class ApmUtils {
    private static volatile AbsApm sApm;

    public static void register(AbsApm apm) {
        sApm = apm;
    }
}
