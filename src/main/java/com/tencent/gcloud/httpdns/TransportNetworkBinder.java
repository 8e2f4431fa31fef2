package com.tencent.gcloud.httpdns;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

/**
 * Binds to an auxiliary network of one transport (NetworkCapabilities.TRANSPORT_*): one that is
 * not the device's active network, for example cellular while the device is on Wi-Fi.
 */
@SuppressLint("NewApi")
final class TransportNetworkBinder extends BaseNetworkBinder {
    private final int transportType;

    TransportNetworkBinder(int transportType) {
        this.transportType = transportType;
    }

    @Override
    public String getTag() {
        return "NetworkBinder-" + transportType;
    }

    @Override
    public boolean isAvailable(Context ctx) {
        // requestNetwork needs this permission.
        return ctx.checkCallingOrSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isNetworkTypeSupported(int networkType) {
        return networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_MOBILE;
    }

    @Override
    public boolean registerCallback(Context ctx, NetworkCallback callback) {
        return requestTransportNetwork(transportType, ctx, callback);
    }

    @Override
    public boolean checkAuxNetwork(Context ctx, Network network) {
        return network != null && !network.equals(connectivity(ctx).getActiveNetwork());
    }

    @Override
    public boolean checkCapability(Context ctx) {
        NetworkCapabilities caps = activeCapabilities(ctx);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public boolean checkTransport(Context ctx) {
        // The active network must be another transport, or there is no auxiliary network to get.
        NetworkCapabilities caps = activeCapabilities(ctx);
        return caps != null && !caps.hasTransport(transportType);
    }

    @Override
    public boolean checkNetworkState(Context ctx) {
        NetworkInfo info = connectivity(ctx).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static ConnectivityManager connectivity(Context ctx) {
        return (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkCapabilities activeCapabilities(Context ctx) {
        ConnectivityManager cm = connectivity(ctx);
        return cm.getNetworkCapabilities(cm.getActiveNetwork());
    }
}
