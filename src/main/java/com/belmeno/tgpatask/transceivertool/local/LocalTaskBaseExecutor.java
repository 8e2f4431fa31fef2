/*
 * Base for local task executors: it holds the parsed task, its uuid and the callback. By default
 * executeTask only returns SUCCESS, and subclasses override it with the real dispatch.
 * reportTaskExecuteResult2Cloud logs the invoke result and sends one localTaskApi record through
 * ReportBase.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;

public class LocalTaskBaseExecutor {
    protected LocalTaskParam mLocalParam;/** 任务的数据结构 **/
    protected String mUuid;/** 任务的uuid **/
    protected VmpCallback mVmpCallback;/** 回调Vmp **/

    public LocalTaskBaseExecutor(LocalTaskParam localParam, String taskUuid, VmpCallback vmpCallback) {
        mLocalParam = localParam;
        mUuid = taskUuid;
        mVmpCallback = vmpCallback;
    }

    /**
     * Does no work and always yields SUCCESS; real tasks run only through a subclass override.
     */
    public LocalTaskResult executeTask() {
        LocalTaskResult taskResult = new LocalTaskResult(ErrorCode.SUCCESS, "execute success!");
        return taskResult;
    }

    public void reportTaskExecuteResult2Cloud(LocalTaskResult taskResult) {
        LogUtil.i(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH,
                "call localTask done, errorCode=%d, %s", taskResult.errorCode.getKey(), taskResult.errorDesc));
        HashMap<String, String> msg = new HashMap<>();
        msg.put("type", mLocalParam.type);
        msg.put("cmd", mLocalParam.cmd);
        msg.put("name", mLocalParam.name);
        msg.put("action", mLocalParam.action);
        msg.put("param", mLocalParam.data);
        msg.put("taskUuid", mUuid);
        // Only the invoke code is known at this point. The execute fields stay empty because
        // asynchronous tasks such as LocalDns report their own outcome in a separate record.
        msg.put("invokeCode", taskResult.errorCode.getKeyStr());
        msg.put("executeCode", "");
        msg.put("executeTime", "");
        msg.put("executeResult", "");
        ReportBase.report("localTaskApi", msg);
    }
}
