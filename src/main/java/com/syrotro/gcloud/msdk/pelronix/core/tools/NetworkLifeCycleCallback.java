/*
 * Ties a NetworkStateReceiver for connectivity broadcasts to the game activity's lifecycle. The
 * receiver is registered on create and resume and unregistered on pause and destroy; other events
 * are ignored. register and unregister are synchronized and share two fields, and a non-null
 * receiver means a registration is live.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.core.interfaces.ILifeCycle;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;

/**
 * Keeps a NetworkStateReceiver registered on the game activity while it is in the foreground, so
 * that JS hears of each network change.
 */
public class NetworkLifeCycleCallback implements ILifeCycle {
    private NetworkStateReceiver receiver;
    /**
     * Kept so that unregister calls the same Activity the receiver was registered on, even if
     * MSDKPlatform has since moved to another activity.
     */
    private Activity registeredOn;

    private synchronized void register() {
        Activity activity = MSDKPlatform.getActivity();
        // Because onCreate is followed by onResume, this guard makes the pair register only once.
        // With no activity yet, nothing happens until the next resume.
        if (activity == null || receiver != null) {
            return;
        }
        receiver = new NetworkStateReceiver();
        registeredOn = activity;
        activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private synchronized void unregister() {
        if (receiver == null) {
            return;
        }
        // A failure here is only logged. Both fields are still cleared, so a later resume can
        // register afresh.
        try {
            registeredOn.unregisterReceiver(receiver);
        } catch (Exception e) {
            MSDKLog.e("", "unregister network receiver error : " + e.getMessage());
        }
        receiver = null;
        registeredOn = null;
    }

    @Override
    public void onCreate(Bundle bundle) {
        register();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        register();
    }

    @Override
    public void onPause() {
        unregister();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        unregister();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
