/*
 * Runs a list of flow steps one after another and posts the final outcome to the main thread.
 * doDispatch stores the result callback and starts the first step, then each task moves the flow
 * on by calling next, or ends it through interrupt or error. For a multi-task step, a counter
 * makes only the last of its tasks' next calls advance the flow. All callbacks go through
 * postMainHandler.
 */
package com.tencent.estvbc.host.flowTaskLib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * flowTask核心类，执行task中的每个process方法，并维护各个task的状态。
 * 调度失败时将抛出异常，可由调度方进行捕获并兼容处理。
 */
public class FlowTaskDispatcher<T> {

    private static final String TAG = "bcsdk_FlowTask";


    /**
     * Steps run in the order they were added; mRecordIndex walks this list.
     */
    private final List<FlowRecord> mRecordList = new ArrayList<>();

    // 主线程handler
    private Handler mHandler;
    // 结果
    private FlowTaskResult<T> mTaskResult;
    // 当前执行到第几个record
    private int mRecordIndex = -1;

    // 用于记录多task的任务完成数量
    private int mMultiCount = 0;
    private final T mInitData;

    void addRecord(FlowRecord record) {
        mRecordList.add(record);
    }

    public FlowTaskDispatcher(T initData) {
        this.mInitData = initData;
    }

    /**
     * 执行下一个流程，若存在多个FlowTask时，按任务完成时间顺序调度，所有都完成后再执行下一个流程
     */
    public synchronized void next() {
        // Worked example: a step with 3 tasks sets mMultiCount to 3; the first two next calls
        // lower it to 2 and then 1 and return, and the third lowers it to 0 and runs doTask. For a
        // single task the count is already 0, so next advances at once.
        if (mMultiCount > 0) {
            mMultiCount--;
        }
        if (mMultiCount == 0) {
            doTask();
        }
    }

    /**
     * Posts the given data as the result without advancing mRecordIndex; if no callback was given,
     * nothing happens.
     */
    public synchronized void interrupt(final T data) {
        if (mTaskResult != null) {
            postMainHandler(new Runnable() {
                @Override
                public void run() {
                    mTaskResult.onResult(data);
                }
            });
        }
    }

    /**
     * The error is always logged; the callback receives the code and message on the main thread,
     * and the index is left as is, so later steps run only if next is called.
     */
    public void error(final int errorCode, final String errorMsg) {
        Log.e(TAG, "执行异常, code:" + errorCode + ", msg : " + errorMsg);
        if (mTaskResult != null) {
            postMainHandler(new Runnable() {
                @Override
                public void run() {
                    mTaskResult.onError(errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * FlowTaskExecutor调用，开始调度
     * @param flowTaskResult flowTaskResult
     * @throws IllegalStateException 多次执行都会抛出此异常
     */
    void doDispatch(FlowTaskResult<T> flowTaskResult) {
        // 拦截重复执行
        if (mRecordIndex != -1) {
            // The first doTask moves the index off -1, so a second start throws even after the
            // flow has finished.
            throw new IllegalStateException("The FlowTaskExecutor only start once");
        }

        Log.e(TAG, String.format("doDispatch，record数量: %d", mRecordList.size()));

        mTaskResult = flowTaskResult;
        doTask();
    }


    /**
     * The index is incremented before the check. With 2 records the calls reach indexes 0, 1 and
     * then 2, which ends the flow and posts mInitData; an empty list ends on the first call.
     */
    private void doTask() {
        // 完成任务
        if (++mRecordIndex >= mRecordList.size()) {

            Log.e(TAG, "执行结束");
            if (mTaskResult != null) {
                postMainHandler(new Runnable() {
                    @Override
                    public void run() {
                        mTaskResult.onResult(mInitData);
                    }
                });
            }
            return;
        }

        FlowRecord flowRecord = mRecordList.get(mRecordIndex);
        // A single task runs synchronously on the calling thread. A multi-task step sets the
        // counter before submitting its tasks, so next calls that arrive early still count down
        // from the full size.
        switch (flowRecord.getTaskType()) {
            case FLOW_RECORD_TYPE_TASK : {
                FlowTask<T> task = (FlowTask<T>) flowRecord;
                task.process(mInitData, this);
            }
            break;
            case FLOW_RECORD_TYPE_MULTI_TASK : {
                FlowMultiTask<T> multiTask = (FlowMultiTask<T>) flowRecord;
                mMultiCount = multiTask.getFlowRecords().size();
                multiTask.process(mInitData, this);
            }
            break;
        }
    }


    /**
     * The handler is created on first use and bound to the main looper, so callbacks run on the UI
     * thread whichever thread triggered them.
     */
    private void postMainHandler(Runnable runnable) {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.post(runnable);
    }

}
