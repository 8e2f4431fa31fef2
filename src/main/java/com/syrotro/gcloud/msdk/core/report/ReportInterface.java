/*
 * Declares what a report plugin offers: init, reporting named events with string parameters per
 * openID, and binding a push token to an openID.
 */
package com.syrotro.gcloud.msdk.core.report;

import java.util.HashMap;

/**
 * Implemented by a report plugin, com.syrotro.gcloud.msdk.pelronix.report.&lt;platform&gt;Report.
 */
public interface ReportInterface {
    void init();

    void reportEvent(String openID, String eventName, HashMap<String, String> params, boolean realTime, String extraInfo);

    void setPushToken(String openID, String pushToken);
}
