/*
 * Runs ping and trace tasks on one background HandlerThread and passes their results to native
 * code. Start creates the thread and its Handler once. Ping and Tracert post a task that later
 * calls onPing or onTracert, which forward to the native notify methods. All tasks share the one
 * thread, so they run one at a time, in the order they were posted.
 */
package com.dorlevo.nettool;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;

public class NetworkRunner {

    public static final NetworkRunner Instance = new NetworkRunner();
    private boolean mInited = false;

    private HandlerThread mWorkThread = null;
    private Handler mWorkHandler = null;

    private NetworkRunner() {
    }

    /**
     * Does nothing when already started; after Stop, a new thread is created.
     */
    public void Start() {
        if (mInited) return;

        Log.d("NetTool", "Start Runner");
        mWorkThread = new HandlerThread("NetworkTools");
        mWorkThread.start();

        mWorkHandler = new Handler(mWorkThread.getLooper());
        mInited = true;
    }

    /**
     * quitSafely lets messages that are already due be handled before the looper ends. Clearing
     * mInited makes Ping and Tracert refuse new tasks.
     */
    public void Stop() {
        Log.d("NetTool", "Stop Runner");
        if (!mInited) return;

        mWorkThread.interrupt();
        mWorkThread.quitSafely();
        mInited = false;
    }

    /**
     * Returns the caller's tag at once, as the id of the later onPing result, or -1 when Start has
     * not run. The result arrives asynchronously from the worker thread.
     */
    public int Ping(int ping_tag, String ping_ip, int port, int ping_timeout, int count) {
        if (!mInited) {
            Log.w("NetTool", "Ping: Java Runner not start");
            return -1;
        }

        NetworkRunnerPing task = new NetworkRunnerPing(ping_tag, ping_ip, port, ping_timeout, count);
        mWorkHandler.post(task);
        return ping_tag;
    }

    public int Tracert(int trace_tag, String trace_ip, int port,
                       int ping_timeout, int trace_maxhops, int ping_count) {
        if (!mInited) {
            Log.w("NetTool", "Tracert: Java Runner not start");
            return -1;
        }

        NetworkRunnerTracert task = new NetworkRunnerTracert(trace_tag, trace_ip, port, ping_timeout,
                trace_maxhops, ping_count);
        mWorkHandler.post(task);
        return trace_tag;
    }

    public void onPing(int tag, int errCode, int SendCnt, int RecvCnt,
                       int MinUS, int MaxUS, int AvgUS, String IP) {
        notifyPing(tag, errCode, SendCnt, RecvCnt, MinUS, MaxUS, AvgUS, IP);
    }

    public void onTracert(int tag, int errCode, String IP,
                          ArrayList<String> HopList) {
        notifyTracert(tag, errCode, IP, HopList);
    }

    private native void notifyPing(int tag, int errCode, int SendCnt, int RecvCnt,
                                   int MinUS, int MaxUS, int AvgUS, String IP);

    private native void notifyTracert(int tag, int errCode, String IP,
                                      ArrayList<String> HopList);
}
