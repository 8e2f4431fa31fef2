package com.tencent.gcloud.gpm.gem.core.speed;

import java.net.InetAddress;

public interface ISpeedTester {
    void setOnDelayListener(IOnGetDelayListener listener);

    /** The delay to ip:port in ms, at most the timeout. */
    short getDelay(InetAddress ip, int port, int timeout);

    void release();
}
