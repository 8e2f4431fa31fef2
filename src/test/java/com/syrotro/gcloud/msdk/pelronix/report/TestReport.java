/*
 * Implements ReportInterface by recording init, reportEvent and setPushToken as lines in the
 * shared TestPlugins.calls list.
 */
package com.syrotro.gcloud.msdk.pelronix.report;

import com.syrotro.gcloud.msdk.TestPlugins;
import com.syrotro.gcloud.msdk.core.report.ReportInterface;

import java.util.HashMap;

public class TestReport implements ReportInterface {
    /**
     * Records plain "init", the same line TestCrash writes, so the two plugins' init calls read
     * alike.
     */
    public void init() { TestPlugins.calls.add("init"); }
    public void reportEvent(String openID, String eventName, HashMap<String, String> params, boolean realTime, String extraInfo) {
        // The params map prints through its toString.
        TestPlugins.calls.add("reportEvent " + openID + " " + eventName + " " + params + " " + realTime + " " + extraInfo);
    }
    public void setPushToken(String openID, String pushToken) { TestPlugins.calls.add("setPushToken " + openID + " " + pushToken); }
}
