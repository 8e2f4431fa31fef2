package com.tencent.tdm.qimei.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.tdm.qimei.network.NetworkChangeReceiver;

/**
 * Stand-in for the Qimei SDK's network helper: whether the active network is connected, asked of
 * the ConnectivityManager that NetworkChangeReceiver holds (none: not available).
 */
public class NetworkUtil {

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = NetworkChangeReceiver.getInstance().connectivityManager;
        NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }
}
