/*
 * Entry point for a local task given as JSON text. start2Execute parses the text into
 * LocalTaskParam and picks an executor by task type through executeTypeTask. It tells the game
 * side through the callback only when parsing fails or the result is not SUCCESS; successful runs
 * are reported by the executors themselves. Each executor call runs under a Throwable catch, so no
 * exception from task execution reaches the caller.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.util.Log;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.Locale;

import org.json.JSONObject;

public class LocalTaskFactory {
    public LocalTaskFactory() {
    }

    /**
     * 入口，开始执行local task
     * @param localTaskData
     */
    public static void start2Execute(String localTaskData, VmpCallback customPipeCallback) {
        LocalTaskParam localParam = new LocalTaskParam();
        boolean isOk = localParam.parseJson(localTaskData);
        LocalTaskResult taskResult;
        if (isOk) {
            taskResult = executeTypeTask(localParam, customPipeCallback);
            if (taskResult.errorCode != ErrorCode.SUCCESS) {
                reportTaskExecuteResult2Game(taskResult, localParam, localTaskData, customPipeCallback);
            }
        } else {
            // localParam is still passed on for its cmd and type, although parsing did not
            // complete.
            taskResult = new LocalTaskResult(ErrorCode.ERROR_PARAM_TASK_INVALID, "parse local task data to json error!");
            reportTaskExecuteResult2Game(taskResult, localParam, localTaskData, customPipeCallback);
        }
    }

    /**
     * 根据task的数据结构，创建相应的不同类型的任务对象执行器
     * @param localParam
     * @return
     */
    private static LocalTaskResult executeTypeTask(LocalTaskParam localParam, VmpCallback customPipeCallback) {
        LocalTaskResult taskResult = null;
        try {
            // A fresh uuid for each invocation. Executors and async tasks use it as taskUuid, and
            // LocalDns also builds its lookup name from it.
            String taskUuid = CosSigUtil.getUUID();
            if (localParam.taskType == LocalTaskType.TASK) {
                // localTask
                taskResult = new LocalTaskGeneralExecutor(localParam, taskUuid, customPipeCallback).executeTask();
            } else if (localParam.taskType == LocalTaskType.MONITOR) {
                // localMonitor
                taskResult = new LocalTaskMonitorExecutor(localParam, taskUuid, customPipeCallback).executeTask();
            } else {
                // Any type other than TASK or MONITOR ends here, and the type string is quoted in
                // the message.
                taskResult = new LocalTaskResult(ErrorCode.ERROR_PARAM_TASK_INVALID,
                        "check local task data type error! type: " + localParam.taskType.getType());
            }
        } catch (Throwable e) {
            LogUtil.i(ConfigConsts.LOG_TAG, "call localTask exception");
            // Also catches errors thrown inside the executors, so taskResult is never null on
            // return.
            taskResult = new LocalTaskResult(ErrorCode.FAILED, "call localTask exception");
            e.printStackTrace();
        }

        return taskResult;
    }

    private static void reportTaskExecuteResult2Game(LocalTaskResult taskResult, LocalTaskParam localParam,
                                                     String localTaskData, VmpCallback customPipeCallback) {
        try {
            LogUtil.i(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH,
                    "call localTask done, errorCode=%d, %s", taskResult.errorCode.getKey(), taskResult.errorDesc));

            JSONObject detailData = new JSONObject();
            detailData.put("code", taskResult.errorCode.getKey());
            detailData.put("msg", taskResult.errorDesc);
            detailData.put("param", localTaskData);
            detailData.put("cmd", localParam.taskCMD);
            detailData.put("type", localParam.taskType);
            detailData.put("data", new JSONObject());

            JSONObject jsonData = new JSONObject();
            // Unlike LocalDns, the detail object is stored as a JSON string, so the callback
            // receives it escaped inside the outer object.
            jsonData.put("localTaskApi", detailData.toString());
            customPipeCallback.notifySystemInfo(jsonData.toString());
        } catch (Throwable e) {
            Log.e(ConfigConsts.LOG_TAG, "make report data for game exception!");
            e.printStackTrace();
        }
    }


}
