/*
 * Implements CrashInterface by adding each call, with its arguments, as one line to the shared
 * TestPlugins.calls list, so tests can check which crash calls arrived and in what order.
 */
package com.syrotro.gcloud.msdk.pelronix.crash;

import com.syrotro.gcloud.msdk.TestPlugins;
import com.syrotro.gcloud.msdk.core.crash.CrashInterface;

import java.util.HashMap;

public class TestCrash implements CrashInterface {
    public void init() { TestPlugins.calls.add("init"); }
    public void logInfo(int level, String tag, String log) { TestPlugins.calls.add("logInfo " + level + " " + tag + " " + log); }
    public void setUserValue(String key, String value) { TestPlugins.calls.add("setUserValue " + key + "=" + value); }
    public void setUserId(String userId) { TestPlugins.calls.add("setUserId " + userId); }
    /**
     * The stack is left out of the recorded line, while the extra info prints through its map's
     * toString.
     */
    public void reportException(int type, String name, String msg, String stack, HashMap<String, String> extInfo) {
        TestPlugins.calls.add("reportException " + type + " " + name + " " + msg + " " + extInfo);
    }
}
