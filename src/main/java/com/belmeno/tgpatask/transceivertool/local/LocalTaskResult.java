/*
 * Holds a local task's outcome as an ErrorCode plus free-text description, both public and
 * mutable.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;

/**
 * 监控任务结果
 */
public class LocalTaskResult {
    public ErrorCode errorCode;
    public String errorDesc;

    public LocalTaskResult(ErrorCode errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }
}
