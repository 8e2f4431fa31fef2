/*
 * Implements PushInterface by recording each call and its arguments as one line in the shared
 * TestPlugins.calls list, so tests can check what reached the push plugin and in what order.
 */
package com.syrotro.gcloud.msdk.pelronix.push;

import com.syrotro.gcloud.msdk.TestPlugins;
import com.syrotro.gcloud.msdk.api.push.MSDKLocalNotification;
import com.syrotro.gcloud.msdk.core.push.PushInterface;

public class TestPush implements PushInterface {
    /**
     * The single place that writes to the shared list for this class.
     */
    private static void call(String what) {
        TestPlugins.calls.add(what);
    }

    public void registerPush(String account, String seqID) { call("registerPush " + account + " " + seqID); }
    public void unregisterPush(String seqID) { call("unregisterPush " + seqID); }
    public void setTag(String tag, String seqID) { call("setTag " + tag + " " + seqID); }
    public void deleteTag(String tag, String seqID) { call("deleteTag " + tag + " " + seqID); }
    /**
     * Records the notification's own seqID beside the request's seqID, so a test can see both.
     */
    public void addLocalNotification(MSDKLocalNotification n, String seqID) { call("addLocalNotification " + n.seqID + " " + seqID); }
    public void clearLocalNotifications(String seqID) { call("clearLocalNotifications " + seqID); }
    public void setAccount(String account, String seqID) { call("setAccount " + account + " " + seqID); }
    public void deleteAccount(String account, String seqID) { call("deleteAccount " + account + " " + seqID); }
}
