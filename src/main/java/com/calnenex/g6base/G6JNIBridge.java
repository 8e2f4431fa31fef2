/*
 * Connects the app to a native library: initialize keeps the application context, registers a
 * receiver for connectivity broadcasts and hands the activity and context to nativeCreate. On each
 * broadcast the receiver reads the active network's transport through ConnectivityManager, maps it
 * to a NetworkState ordinal and passes it to nativeNetworkStateChangeNotify. One shared instance
 * holds the context and the receiver. initialize must run before any state can be read, and
 * onDestroy unregisters the receiver.
 */
package com.calnenex.g6base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

public class G6JNIBridge {

    private static final String TAG = "G6JNIBridge";

    private Context context;

    private G6NetworkChangeReceiver networkStateReceiver = null;

    private G6JNIBridge() {
    }

    /**
     * The holder class is loaded only on the first call, so the single instance is created lazily.
     * Java class initialization makes that creation happen once, even across threads.
     */
    public static G6JNIBridge getInstance() {
        return G6JNIBridgeInstance.INSTANCE;
    }

    /**
     * Catches Throwable rather than Exception, so errors thrown by the native call are only logged
     * and never reach the broadcast receiver that calls this.
     */
    public void networkStateChangeNotify(int networkState) {
        try {
            nativeNetworkStateChangeNotify(networkState);
        } catch (Throwable th) {
            Log.e(TAG, "ativeG6NetworkStateChangeNotify call error=" + th);
        }
    }

    /**
     * Returns an ordinal of NetworkState rather than the enum, since that int is what the native
     * side takes. Every missing piece (no context before initialize, no service, no active
     * network, no capabilities) and any exception yields NotReachable, 0. Wi-Fi is tested before
     * cellular, so a network reporting both transports gives ReachableViaWiFi (1). Cellular alone
     * gives 2, and any other transport gives 3.
     */
    private int checkNetworkState() {
        try {
            if (context == null) {
                Log.e(TAG, "No context");
                return NetworkState.NotReachable.ordinal();
            }

            // Get the Connectivity Manager
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                Log.e(TAG, "No ConnectivityManager");
                return NetworkState.NotReachable.ordinal();
            }

            // Get the active network.
            Network network = cm.getActiveNetwork();
            if (network == null) {
                // There are no active networks.
                Log.e(TAG, "No Active Network");
                return NetworkState.NotReachable.ordinal();
            }

            // Get the network capabilities
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities == null) {
                Log.e(TAG, "No Network Capabilities");
                return NetworkState.NotReachable.ordinal();
            }

            // Get the Network Type
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                Log.i(TAG, "Network Type : WIFI");
                return NetworkState.ReachableViaWiFi.ordinal();
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                Log.i(TAG, "Network Type : MOBILE");
                return NetworkState.ReachableViaWWAN.ordinal();
            } else {
                Log.i(TAG, "Network Type : Other Network Type");
                return NetworkState.ReachableViaOthers.ordinal();
            }
        } catch (Exception ex) {
            Log.e(TAG, "CALNENEX checkNetworkState" + ex.toString());
            return NetworkState.NotReachable.ordinal();
        }
    }

    public boolean initialize(Activity activity) {

        Log.i(TAG, "G6JNIBridge Java Init");
        // The application context is stored rather than the activity, and the receiver and all
        // later state checks use it.
        context = activity.getApplicationContext();

        networkStateReceiver = new G6NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered before nativeCreate, so it stays registered even when that
        // call fails and initialize returns false; onDestroy is what removes it.
        context.registerReceiver(networkStateReceiver, filter);

        try {
            nativeCreate(activity, context);
        } catch (Throwable th) {
            Log.e(TAG, "nativeCreate call error=" + th);
            return false;
        }

        Log.i(TAG, "G6JNIBridge JAVA Initialize ends");
        return true;
    }

    /**
     * Unregisters only when both receiver and context exist, then clears the field, so a second
     * call does nothing; context itself is kept. An exception from unregisterReceiver is logged,
     * not thrown.
     */
    public void onDestroy() {
        // CALNENEX release resource
        Log.i(TAG, "G6JNIBridge Java onDestroy");
        try {
            if (networkStateReceiver != null && context != null) {
                context.unregisterReceiver(networkStateReceiver);
                networkStateReceiver = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "OnDestroy exception:" + e.toString());
        }
    }

    private native void nativeCreate(Activity activity, Context context);

    private native void nativeNetworkStateChangeNotify(int networkState);


    private static class G6JNIBridgeInstance {
        private static final G6JNIBridge INSTANCE = new G6JNIBridge();
    }

    /**
     * The ordinals are what the native side receives.
     */
    enum NetworkState {
        NotReachable,
        ReachableViaWiFi,
        ReachableViaWWAN,
        ReachableViaOthers
    }

    /**
     * Passes each connectivity change to the native side as the current NetworkState.
     */
    private class G6NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are not read; the state is queried fresh from
            // ConnectivityManager on each broadcast.
            networkStateChangeNotify(checkNetworkState());
        }
    }
}
