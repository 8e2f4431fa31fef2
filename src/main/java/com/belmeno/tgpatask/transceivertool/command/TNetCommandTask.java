package com.belmeno.tgpatask.transceivertool.command;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;

/**
 * A server task in the worker's list. For each pass the worker calls checkState, checkExecuteNum
 * and checkPramaResult, then executeTask when all three pass, and reportResult in any case.
 */
public abstract class TNetCommandTask {
    public String name = "";
    public long taskID = 0;
    public String type = "";
    public String taskScene = "";
    public HashMap<String, String> data = new HashMap<>();
    public HashMap<String, String> result = new HashMap<>();
    public int status = TaskStatus.TODO.getKey();
    public int errorCode = ErrorCode.SUCCESS.getKey();
    protected String tag = ConfigConsts.LOG_TAG;
    private int executeNum = 0;

    protected TNetCommandTask() {
    }

    public abstract void executeTask();

    public abstract boolean checkParamValid();

    /** True while the task still has to run (TODO, DOING or REDO); it is then DOING. */
    public boolean checkState() {
        if (status == TaskStatus.TODO.getKey() || status == TaskStatus.DOING.getKey()
                || status == TaskStatus.REDO.getKey()) {
            status = TaskStatus.DOING.getKey();
            return true;
        }
        return false;
    }

    /**
     * Counts the runs. A task that is still unfinished after MAX_EXECUTE_COUNT runs (a retry, or an
     * early return that left it DOING) is FAILED, so the worker moves on.
     */
    public boolean checkExecuteNum() {
        executeNum++;
        if (executeNum > ConfigConsts.MAX_EXECUTE_COUNT) {
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: executed %d times", taskID, executeNum - 1));
            status = TaskStatus.FAILED.getKey();
            return false;
        }
        return true;
    }

    /** checkParamValid, with any exception it throws taken as invalid params; those fail the task. */
    public boolean checkPramaResult() {
        boolean valid;
        try {
            valid = checkParamValid();
        } catch (Exception e) {
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d check param exception:%s", taskID, e));
            valid = false;
        }
        if (!valid) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            result.put("event_code", String.valueOf(errorCode));
        }
        return valid;
    }

    /** Reports the result map as the event of the task's type. */
    public void reportResult() {
        ReportBase.report(type, result);
    }
}
