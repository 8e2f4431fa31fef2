package com.rallaria.pandora.srp.util.clock;

/**
 * A repeating tick source that can be cancelled.
 */
public abstract class Clock {
    private volatile boolean mCanceled;

    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
