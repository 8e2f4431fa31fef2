package com.tencent.tdm.qimei.network;

/**
 * Told by NetworkChangeReceiver whether the network is up after each connectivity change.
 */
public interface NetworkListener {

    void onConnected();

    void onDisconnected();
}
