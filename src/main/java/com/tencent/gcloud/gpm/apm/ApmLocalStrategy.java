/*
 * Holds the process-wide on/off switches for APM collection in one eagerly created singleton and
 * mirrors every accepted change to the native layer. The switches are volatile, so threads that
 * poll the getters see the latest value without locking.
 */
package com.tencent.gcloud.gpm.apm;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

public class ApmLocalStrategy {

    /**
     * The ordinal of each constant is the integer accepted by SetLocalStrategy.
     */
    public enum StrategyType {
        kMain, kFps, kMem, kCpu, kNet, kPower
    }

    private static final ApmLocalStrategy INSTANCE = new ApmLocalStrategy();

    private volatile boolean mMainSwitch = true;
    private volatile boolean mCollectMem = true;
    private volatile boolean mCollectNet = true;
    private volatile boolean mCollectPower = true;

    private ApmLocalStrategy() {
    }

    public static ApmLocalStrategy getInstance() {
        return INSTANCE;
    }

    /**
     * Indices outside the enum are ignored completely, and the native side is not told about them.
     * kFps and kCpu have no Java-side flag, but they are still passed on to
     * GPMNativeHelper.setLocalStrategy.
     */
    public void SetLocalStrategy(int what, boolean enable) {
        StrategyType[] types = StrategyType.values();
        GPMLogger.i("SetLocalStrategy call: " + what + " " + enable + " ");
        if (what >= 0 && what < types.length) {
            StrategyType type = types[what];
            switch (type) {
                case kMain:
                    mMainSwitch = enable;
                    break;
                case kFps:
                    break;
                case kMem:
                    mCollectMem = enable;
                    break;
                case kCpu:
                    break;
                case kNet:
                    mCollectNet = enable;
                    break;
                case kPower:
                    mCollectPower = enable;
                    break;
            }
            GPMNativeHelper.setLocalStrategy(what, enable);
        }
    }

    public boolean IsPerfSightEnable() {
        return mMainSwitch;
    }

    public boolean CollectMem() {
        return mCollectMem;
    }

    public boolean CollectNet() {
        return mCollectNet;
    }

    public boolean CollectPower() {
        return mCollectPower;
    }
}
