package com.tencent.gcloud.httpdns;

import android.content.Context;
import android.net.Network;

/**
 * Binds sockets (by fd) to one network and resolves names on it. prepare acquires the network;
 * codes are 0 for success and negative for failure.
 */
public interface FdNetworkBinder {
    int prepare(Context ctx);

    int bindFd(int fd);

    int unbindFd(int fd);

    Network getNetwork();

    String[] resolveHost(String hostname);

    String getTag();

    boolean isAvailable(Context ctx);

    boolean isNetworkTypeSupported(int networkType);
}
