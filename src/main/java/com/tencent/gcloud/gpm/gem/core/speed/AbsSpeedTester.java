/*
 * Wraps a subclass's measurement so each getDelay result, failure values included, reaches an
 * optional listener before it is returned.
 */
package com.tencent.gcloud.gpm.gem.core.speed;

import java.net.InetAddress;

abstract class AbsSpeedTester implements ISpeedTester {

    private IOnGetDelayListener mOnGetDelayListener;

    /**
     * Based on nanoTime, so only the difference between two calls is meaningful.
     */
    protected long getCurrentTimeMills(){
        return System.nanoTime() / 1000000;
    }

    @Override
    public void setOnDelayListener(IOnGetDelayListener onGetDelayListener) {
        mOnGetDelayListener = onGetDelayListener;
    }

    @Override
    public short getDelay(InetAddress ip, int port, int timeout) {
        short delay = getDelayInternal(ip, port, timeout);

        // Reading the field once keeps a listener cleared meanwhile from causing a
        // NullPointerException.
        IOnGetDelayListener listener = mOnGetDelayListener;
        if (listener != null)
            listener.onGetDelay(delay);

        return delay;
    }

    protected abstract short getDelayInternal(InetAddress ip, int port, int timeout);
}
