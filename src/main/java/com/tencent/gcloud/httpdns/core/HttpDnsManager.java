package com.tencent.gcloud.httpdns.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tencent.gcloud.httpdns.DnsCache;
import com.tencent.gcloud.httpdns.base.log.DnsLog;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Watches connectivity: on each change the DNS answers cached so far are dropped, since they
 * belong to the previous network, and the listeners are told.
 */
public final class HttpDnsManager {
    private static final Set<NetworkChangeListener> sListeners = new CopyOnWriteArraySet<>();
    private static Context sRegisteredContext;

    /**
     * Registers the receiver once per application context.
     */
    public static synchronized void initConnectivityChangeReceiver(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        if (appCtx == sRegisteredContext) {
            return;
        }
        appCtx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The sticky broadcast at registration is the current state, not a change.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                DnsLog.i("Network changed, clear dns cache");
                DnsCache.clearCache();
                for (NetworkChangeListener listener : sListeners) {
                    listener.onChange();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        sRegisteredContext = appCtx;
    }

    public static void addConnectivityChangeCallback(NetworkChangeListener listener) {
        if (listener != null) {
            sListeners.add(listener);
        }
    }
}
