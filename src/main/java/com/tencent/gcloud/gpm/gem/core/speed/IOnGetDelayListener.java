/*
 * Callback that a speed tester can hand a measured delay.
 */
package com.tencent.gcloud.gpm.gem.core.speed;

public interface IOnGetDelayListener {
    void onGetDelay(short delay);
}
