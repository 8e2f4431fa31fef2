/*
 * Lets listeners learn whether the network is up after each connectivity broadcast. onReceive
 * hands the receiver itself to TaskScheduler unless a notification pass is already in progress.
 * run then checks availability once and calls onConnected or onDisconnected on every registered
 * listener. The volatile running flag is shared between the broadcast thread and the thread that
 * runs the pass.
 */
package com.tencent.tdm.qimei.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.tencent.tdm.qimei.task.TaskScheduler;
import com.tencent.tdm.qimei.util.NetworkUtil;

import j$.util.concurrent.ConcurrentHashMap;

import java.util.Map;

public final class NetworkChangeReceiver extends BroadcastReceiver implements Runnable {
    public static NetworkChangeReceiver instance = null;
    public ConnectivityManager connectivityManager;
    /**
     * Listeners are kept as keys of a concurrent map, so a pass can iterate while listeners are
     * added or removed; the string values are not read here.
     */
    public final Map<NetworkListener, String> listeners = new ConcurrentHashMap();
    public volatile boolean running = false;
    public volatile boolean registered = false;
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Rechecks under the class lock so concurrent first callers end up sharing one receiver.
     */
    public static NetworkChangeReceiver getInstance() {
        if (instance == null) {
            synchronized (NetworkChangeReceiver.class) {
                if (instance == null) {
                    instance = new NetworkChangeReceiver();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the value it stored, so a caller can set the flag inside an expression.
     */
    public static boolean setRegistered(NetworkChangeReceiver receiver, boolean registered) {
        receiver.registered = registered;
        return registered;
    }

    public final void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive while run is executing schedule nothing more; those arriving
        // before a scheduled run starts can each schedule one.
        if (!this.running) {
            TaskScheduler.getInstance().register(this);
        }
    }

    // Notifies every listener of the current connectivity state.
    public final void run() {
        this.running = true;
        // Availability is read once, so every listener in the same pass gets the same callback.
        if (NetworkUtil.isNetworkAvailable()) {
            for (NetworkListener onConnected : this.listeners.keySet()) {
                onConnected.onConnected();
            }
        } else {
            for (NetworkListener onDisconnected : this.listeners.keySet()) {
                onDisconnected.onDisconnected();
            }
        }
        this.running = false;
    }
}
