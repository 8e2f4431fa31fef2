/*
 * Reports memory-pressure callbacks to native code with a cached PSS value when the
 * LOW_MEM_STATE_REPORT feature is enabled. A single ComponentCallbacks2 registered on the context
 * handles both trim and low-memory events, and they share a one-second throttle and a background
 * flag. backgroud() and foreground() toggle that flag, and onDestroy unregisters the callbacks if
 * they were registered.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;

public class TrimMemMgr implements ActivityStatusChangedInterface {
    /**
     * Minimum gap in whole seconds; a post needs strictly more than this since the last one.
     */
    private static final int INTERVALS = 1;
    private ComponentCallbacks2 mComponentCallbacks2 = null;
    private Context mContext = null;
    /**
     * Shared by both callbacks, so a trim and a low-memory event close together compete for one
     * slot; -1 means nothing has been posted yet.
     */
    private long mLastPostTime;
    private boolean mIsBackgroud = false;

    public TrimMemMgr(Context context, APMCCStrategy cc) {

        mContext = context;
        mLastPostTime = -1;
        mIsBackgroud = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && cc.isFeatureEnabled("LOW_MEM_STATE_REPORT")) {
            mComponentCallbacks2 = new ComponentCallbacks2() {
                @Override
                public void onTrimMemory(int level) {
                    if (mIsBackgroud) {
                        return;
                    }

                    long tmpTime = System.currentTimeMillis() / 1000;
                    // Example: last post at second 100 and an event at 101 gives a gap of 1, not
                    // more than 1, so it is dropped; an event at 102 posts.
                    if (mLastPostTime == -1 || tmpTime - mLastPostTime > INTERVALS) {
                        int pss = ApmInfoMgr.getInstance().getsPssCache();
                        // Kind 0x01 carries the trim level, while onLowMemory sends kind 0x02 with
                        // level 0.
                        GPMNativeHelper.postLowMemoryStatus(0x01, level, pss);
                        mLastPostTime = tmpTime;
                    }
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {

                }

                @Override
                public void onLowMemory() {
                    if (mIsBackgroud) {
                        return;
                    }

                    long tmpTime = System.currentTimeMillis() / 1000;
                    if (mLastPostTime == -1 || tmpTime - mLastPostTime > INTERVALS) {
                        int pss = ApmInfoMgr.getInstance().getsPssCache();
                        GPMNativeHelper.postLowMemoryStatus(0x02, 0, pss);
                        mLastPostTime = tmpTime;
                    }
                }
            };

            mContext.registerComponentCallbacks(mComponentCallbacks2);
        }
    }

    @Override
    public void backgroud() {
        mIsBackgroud = true;
    }

    @Override
    public void foreground() {
        // Returning to foreground posts nothing; events dropped in background are not replayed and
        // did not move mLastPostTime.
        if (mIsBackgroud) {
            mIsBackgroud = false;
        }
    }

    @Override
    public void onDestroy() {
        if (mComponentCallbacks2 != null) {
            mContext.unregisterComponentCallbacks(mComponentCallbacks2);
        }
    }
}
