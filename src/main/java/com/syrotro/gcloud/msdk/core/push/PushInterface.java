/*
 * Declares the operations a channel's push plugin offers: registering, tags, accounts and local
 * notifications. Every call carries a seqID alongside its own arguments.
 */
package com.syrotro.gcloud.msdk.core.push;

import com.syrotro.gcloud.msdk.api.push.MSDKLocalNotification;

/**
 * Implemented by a channel's push plugin, com.syrotro.gcloud.msdk.pelronix.push.&lt;channel&gt;Push.
 */
public interface PushInterface {
    void registerPush(String account, String seqID);

    void unregisterPush(String seqID);

    void setTag(String tag, String seqID);

    void deleteTag(String tag, String seqID);

    void addLocalNotification(MSDKLocalNotification localNotification, String seqID);

    void clearLocalNotifications(String seqID);

    void setAccount(String account, String seqID);

    void deleteAccount(String account, String seqID);
}
