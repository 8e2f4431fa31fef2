/*
 * Reports displays being added or removed to native code when the DISPLAY_LISTENER feature is
 * enabled. The constructor builds a DisplayManager listener and registers it. Each event is
 * checked against the display's current state before posting, events while backgrounded are
 * dropped, and onDestroy unregisters. Any exception during setup or inside a callback is logged
 * and swallowed.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

public class VirtualDisplayListener implements ActivityStatusChangedInterface {
    /**
     * The ordinals are sent to native code (kAdd 0, kRemove 1), so the order of the constants must
     * stay as it is.
     */
    enum DisplayMode
    {
        kAdd,
        kRemove
    }

    private Context mContext;
    private DisplayManager.DisplayListener mDisplayListener = null;
    private DisplayManager mDisplayManager = null;
    private boolean mCCEnable = false;
    private boolean mIsBackgroud = false;

    public VirtualDisplayListener(Context context, APMCCStrategy cc) {
        mContext = context;
        mCCEnable = cc.isFeatureEnabled("DISPLAY_LISTENER");
        if (!mCCEnable) {
            return;
        }

        try {
             mDisplayListener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {
                    if (mIsBackgroud) {
                        return;
                    }
                    try {
                        // Posts only if the display can still be looked up, which skips one that
                        // vanished before this callback ran.
                        Display ds = mDisplayManager.getDisplay(displayId);
                        if (ds != null) {
                            GPMNativeHelper.postDisplayChange(displayId, DisplayMode.kAdd.ordinal());
                        }
                    } catch (Exception e) {
                        GPMLogger.w(e.getMessage());
                    }
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                    if (mIsBackgroud) {
                        return;
                    }
                    try {
                        Display ds = mDisplayManager.getDisplay(displayId);
                        // The mirror check: a removal is posted only once the display no longer
                        // resolves.
                        if (ds == null) {
                            GPMNativeHelper.postDisplayChange(displayId, DisplayMode.kRemove.ordinal());
                        }
                    } catch (Exception e) {
                        GPMLogger.w(e.getMessage());
                    }
                }

                @Override
                public void onDisplayChanged(int displayId) {

                }
            };

            mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            // A null handler delivers callbacks on the Looper of the thread running this
            // constructor.
            mDisplayManager.registerDisplayListener(mDisplayListener, null);
        } catch (Exception e) {
            GPMLogger.w(e.getMessage());
        }
    }
    @Override
    public void backgroud() {
        mIsBackgroud = true;
    }

    @Override
    public void foreground() {
        // Clears the flag unconditionally and posts nothing; events missed in background are not
        // replayed.
        mIsBackgroud = false;
    }

    @Override
    public void onDestroy() {
        // Both checks are needed because setup can fail after the listener is built but before the
        // manager is obtained.
        if (null != mDisplayListener) {
            if (null != mDisplayManager) {
                mDisplayManager.unregisterDisplayListener(mDisplayListener);
            }
        }
    }
}
