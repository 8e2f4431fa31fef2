/*
 * Groups several FlowTasks into one step that runs them in parallel: process submits each task to
 * the shared GeneralExecutor, and the dispatcher counts one next() call per task before it moves
 * on to the following step.
 */
package com.tencent.estvbc.host.flowTaskLib;

import java.util.List;

public class FlowMultiTask<T> implements FlowRecord {
    private final List<FlowTask<T>> mFlowRecords;

    public FlowMultiTask(List<FlowTask<T>> flowRecords) {
        mFlowRecords = flowRecords;
    }

    public List<FlowTask<T>> getFlowRecords() {
        return mFlowRecords;
    }

    @Override
    public Type getTaskType() {
        return Type.FLOW_RECORD_TYPE_MULTI_TASK;
    }

    /**
     * An exception thrown by a task is turned into dispatcher.error with ERRCODE_UNKNOWN_FAILED
     * and the exception message; next is not called on that path.
     */
    void process(final T initData, final FlowTaskDispatcher<T> dispatcher) {
        for (final FlowTask<T> task : mFlowRecords) {
            GeneralExecutor.executor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.process(initData, dispatcher);
                    } catch (Exception e) {
                        // 没处理的直接输出error
                       dispatcher.error(FlowTaskResult.ErrCode.ERRCODE_UNKNOWN_FAILED.getValue(), e.getMessage());
                    }
                }
            });
        }
    }


}
