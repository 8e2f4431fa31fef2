/*
 * Contract of a crash reporter: an init call, plus methods that accept leveled log lines, user
 * key-value data, a user id, and exceptions with their stack text and extra pairs.
 */
package com.syrotro.gcloud.msdk.core.crash;

import java.util.HashMap;

/**
 * Implemented by a crash reporter plugin, com.syrotro.gcloud.msdk.pelronix.crash.&lt;type&gt;Crash.
 */
public interface CrashInterface {
    void init();

    void logInfo(int level, String tag, String log);

    void setUserValue(String key, String value);

    void setUserId(String userId);

    void reportException(int type, String exceptionName, String exceptionMsg, String exceptionStack,
                         HashMap<String, String> extInfo);
}
