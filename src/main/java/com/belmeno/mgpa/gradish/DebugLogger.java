package com.belmeno.mgpa.gradish;

/**
 * Receives mgpa's debug lines once handed to LogBridge.
 */
public interface DebugLogger {
    void debug(String text);
}
