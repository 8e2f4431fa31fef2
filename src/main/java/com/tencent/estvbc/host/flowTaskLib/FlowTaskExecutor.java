/*
 * Builder around a dispatcher: create wraps the initial data, addFlow appends steps in order, and
 * execute starts dispatching on a GeneralExecutor thread while results arrive on the main thread.
 */
package com.tencent.estvbc.host.flowTaskLib;

import java.util.Arrays;

/**
 * 初始化Task流程
 */
public class FlowTaskExecutor<T> {
    private FlowTaskDispatcher<T> mDispatcher;


    /**
     * @param shadowInitData 初始task的数据
     */
    public static <T> FlowTaskExecutor<T> create(T shadowInitData) {
        return new FlowTaskExecutor<>(shadowInitData);
    }


    private FlowTaskExecutor() {
    }

    private FlowTaskExecutor(T initData) {
        mDispatcher = new FlowTaskDispatcher<>(initData);
    }

    /**
     * 添加FlowRecord
     */
    public FlowTaskExecutor<T> addFlow(FlowRecord flowRecord) {
        mDispatcher.addRecord(flowRecord);
        return this;
    }

    /**
     * 添加多任务FlowRecord
     */
    public FlowTaskExecutor<T> addFlow(FlowTask<T>... flowRecords) {
        // The given tasks form one parallel step; Arrays.asList keeps the argument order.
        FlowMultiTask<T> multiTask = new FlowMultiTask<>(Arrays.asList(flowRecords));
        mDispatcher.addRecord(multiTask);
        return this;
    }

    /**
     * 开始执行，独立线程执行完成后，在主线程返回结果
     * @param flowTaskResult 结果回调
     */
    public void execute(final FlowTaskResult<T> flowTaskResult) {
        // doDispatch throws on a second start, and that exception is raised on the worker thread,
        // not to the caller of execute.
        GeneralExecutor.executor().execute(new Runnable() {
            @Override
            public void run() {
                mDispatcher.doDispatch(flowTaskResult);
            }
        });
    }

    /**
     * 开始执行
     */
    public void execute() {
        // Without a callback the steps still run, but results are dropped and errors are only
        // logged.
        execute(null);
    }

}
