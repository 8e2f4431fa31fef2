package com.belmeno.mgpa.gradish;

/**
 * Holds the logger that mgpa's debug lines go to; without one they are dropped.
 */
public class LogBridge {
    private static volatile DebugLogger logger;

    public static void setLogger(DebugLogger debugLogger) {
        logger = debugLogger;
    }

    public static void debug(String text) {
        DebugLogger current = logger;
        if (current != null) {
            current.debug(text);
        }
    }
}
