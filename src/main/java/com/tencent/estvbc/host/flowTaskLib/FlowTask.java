package com.tencent.estvbc.host.flowTaskLib;

/**
 * One step of a flow. process must end in exactly one dispatcher.next(), error() or interrupt().
 * A task is a stage of its own only when its class also implements FlowRecord; any other task is
 * added as a FlowMultiTask, which runs it on GeneralExecutor and turns a thrown exception into
 * error().
 */
public abstract class FlowTask<T> {
    public abstract void process(T data, FlowTaskDispatcher<T> dispatcher);

    public FlowRecord.Type getTaskType() {
        return FlowRecord.Type.FLOW_RECORD_TYPE_TASK;
    }
}
