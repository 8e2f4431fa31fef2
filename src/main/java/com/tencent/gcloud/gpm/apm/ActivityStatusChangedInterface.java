package com.tencent.gcloud.gpm.apm;

/**
 * Told by LifeCycleMgr when the main activity goes to the background or the foreground, and when
 * an activity is destroyed.
 */
public interface ActivityStatusChangedInterface {
    void backgroud();

    void foreground();

    void onDestroy();
}
