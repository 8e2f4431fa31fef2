/*
 * Singleton that listens for connectivity-change broadcasts and has CommParamHolder refresh its
 * network state on each one. Updates start only after registerBroadcast is called with a Context.
 * unRegisterBroadcast drops the receiver, so a later register builds a fresh one.
 */
package com.tencent.box.trackLite.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tencent.box.trackLite.CommParamHolder;
import com.tencent.box.trackLite.expand.LOG;

public class NetStateHelper {
    private final String TAG = "NetStateHelper";
    private BroadcastReceiver mNetStateChangeReceiver = createReceiver();

    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == ConnectivityManager.CONNECTIVITY_ACTION) {
                    CommParamHolder.getInstance().refreshNetworkState();
                }
            }
        };
    }

    public NetStateHelper() {
    }

    private static class NetStateHelperHolder {
        /**
         * Holder idiom: the instance is created on the first getInstance call, when this nested
         * class initializes.
         */
        private static NetStateHelper INSTANCE = new NetStateHelper();
    }

    public static NetStateHelper getInstance() {
        return NetStateHelperHolder.INSTANCE;
    }

    public void registerBroadcast(Context context) {
        try {
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Needed after a successful unregister, which sets the receiver to null.
            if (mNetStateChangeReceiver == null) {
                mNetStateChangeReceiver = createReceiver();
            }
            // If registration throws, the error is only logged and no listener is active.
            context.registerReceiver(mNetStateChangeReceiver, mFilter);
        } catch (Exception e) {
            LOG.loggE(TAG, "register receiver failed");
        }
    }

    public void unRegisterBroadcast(Context context) {
        if (mNetStateChangeReceiver != null) {
            try {
                context.unregisterReceiver(mNetStateChangeReceiver);
                // Cleared only after unregister succeeds, so a failed call keeps the receiver for
                // another attempt.
                mNetStateChangeReceiver = null;
            } catch (Exception e) {
                LOG.loggE(TAG, "unregister receiver failed");
            }
        }
    }

}
