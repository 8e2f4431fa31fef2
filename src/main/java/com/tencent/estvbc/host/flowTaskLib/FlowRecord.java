package com.tencent.estvbc.host.flowTaskLib;

/**
 * One stage of a flow: a single task, or several run side by side.
 */
public interface FlowRecord {
    Type getTaskType();

    enum Type {
        FLOW_RECORD_TYPE_TASK,
        FLOW_RECORD_TYPE_MULTI_TASK
    }
}
