/*
 * Receives one log line together with its group and level.
 */
package com.pelronix.embedded;

public interface IPxLogListener {
    void LogOutPut(EPxLogGroupType emLogGroup, EPxLogLevelType emLogLevel, String strLog);
}
