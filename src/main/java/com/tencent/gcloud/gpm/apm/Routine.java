/*
 * Drives periodic sampling on its own HandlerThread. start posts a tick that reschedules itself
 * every second. The scene and lifecycle methods flip volatile flags, and the tick reads them to
 * decide whether to count. Memory samples go into ApmInfoMgr's cache and battery readings go to
 * BatteryMgr. Without start, no tick runs and markLevel posts no immediate sample.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.receiver.BatteryMgr;

/**
 * The in-scene sampler. Once a second while a scene runs in the foreground, unpaused, it counts a
 * tick; every cloud-control interval of ticks it refreshes the cached memory (PSS and swap) and
 * posts the battery reading, each only while its local switch is on. It also owns the thermal
 * status listener.
 */
public class Routine implements ActivityStatusChangedInterface {
    private static final long TICK_MS = 1000;

    private final Context mContext;
    private final APMCCStrategy mCCStrategy;
    private final ThermalStatusMgr mThermalStatusMgr;
    private Handler mHandler;
    private int mTicks = 0;
    private volatile boolean mEglPss = false;
    private volatile boolean mInScene = false;
    private volatile boolean mPaused = false;
    private volatile boolean mBackground = false;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // All four conditions must hold for the counter to advance, so paused, backgrounded or
            // out-of-scene time does not move the intervals.
            if (mInScene && !mPaused && !mBackground && ApmLocalStrategy.getInstance().IsPerfSightEnable()) {
                mTicks++;
                if (due(mCCStrategy.getPssIntervals())) {
                    sampleMemory();
                }
                if (due(mCCStrategy.getBatteryIntervals()) && ApmLocalStrategy.getInstance().CollectPower()) {
                    BatteryMgr.postBatteryInfoManual(mContext, mCCStrategy.isFeatureEnabled("BATTERY_ENERGY"));
                }
            }
            // Reschedules every time, so the loop keeps running while sampling is gated off.
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    private final Runnable mSampleMemory = new Runnable() {
        @Override
        public void run() {
            sampleMemory();
        }
    };

    public Routine(Context context, APMCCStrategy ccStrategy, String brand) {
        mContext = context;
        mCCStrategy = ccStrategy;
        mThermalStatusMgr = new ThermalStatusMgr(context, ccStrategy);
    }

    public synchronized void start() {
        // A second start returns early, so there is only one thread and one tick loop.
        if (mHandler != null) {
            return;
        }
        HandlerThread thread = new HandlerThread("APM-Routine");
        thread.setDaemon(true);
        thread.start();
        mHandler = new Handler(thread.getLooper());
        mHandler.postDelayed(mTick, TICK_MS);
    }

    private boolean due(int intervalSec) {
        // An interval of 0 or less turns that sample off. An interval of 5 fires at counted ticks
        // 5, 10, 15 and so on.
        return intervalSec > 0 && mTicks % intervalSec == 0;
    }

    private void sampleMemory() {
        if (ApmLocalStrategy.getInstance().CollectMem()) {
            ApmInfoMgr.getInstance().setCacheMemInfo(MemInfoFetcher.getPssMemorySize(mContext, mEglPss));
        }
    }

    public void setEglPssEnable(boolean enable) {
        mEglPss = enable;
    }

    /**
     * A new scene starts its intervals afresh, with a memory sample at once.
     */
    public void markLevel() {
        // Restarts interval counting, so a 10-tick PSS interval next fires 10 counted ticks after
        // this call.
        mTicks = 0;
        mPaused = false;
        mInScene = true;
        if (mHandler != null) {
            // The immediate sample runs on the handler thread; before start there is no handler,
            // so it is skipped.
            mHandler.post(mSampleMemory);
        }
    }

    public void markLevelFin() {
        mInScene = false;
    }

    public void markLevelPause() {
        mPaused = true;
    }

    public void markLevelContinue() {
        mPaused = false;
    }

    @Override
    public void backgroud() {
        mBackground = true;
        mThermalStatusMgr.backgroud();
    }

    @Override
    public void foreground() {
        mBackground = false;
        mThermalStatusMgr.foreground();
    }

    @Override
    public void onDestroy() {
        mThermalStatusMgr.onDestroy();
    }
}
