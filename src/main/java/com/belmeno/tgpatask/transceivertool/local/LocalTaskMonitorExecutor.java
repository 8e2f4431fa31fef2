/*
 * Runs a local monitor command. It first checks that local monitoring and this specific command
 * are enabled in the control config. It then starts or stops the matching singleton monitor:
 * NetLatencyMonitor for PING and ICMP, UdpMonitor for UDP. The integer code it gets back becomes
 * an ErrorCode. Config rejections return at once without a cloud report, and every other path
 * reports its result to the cloud before returning it.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.Locale;

public class LocalTaskMonitorExecutor extends LocalTaskBaseExecutor {

//    裸监控执行器
    public LocalTaskMonitorExecutor(LocalTaskParam localParam, String taskUuid, VmpCallback vmpCallback) {
        super(localParam, taskUuid, vmpCallback);
    }

    @Override
    public LocalTaskResult executeTask() {
        // Global switch: with local monitoring off, nothing is started, stopped or reported.
        if (!TransceiverManager.getInstance().getControlConfig().getLocalMonitorAvailable()) {
            LogUtil.i(ConfigConsts.LOG_TAG, "localMonitorApi 功能未打开");
            return new LocalTaskResult(ErrorCode.ERROR_CONFIG_FUNC_CLOSE, "config func is closed");
        }
        LocalTaskCMD taskCMD = mLocalParam.taskCMD;

        // Each command must also appear in the enabled function list, matched by its CMD string.
        if (!TransceiverManager.getInstance().getControlConfig().getLocalMonitorFuncList().contains(taskCMD.getCMD())) {
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("localMonitorApi %s 功能未打开", taskCMD.getCMD()));
            return new LocalTaskResult(ErrorCode.ERROR_CONFIG_FUNC_CLOSE, "config is ok, but this func is closed");
        }

        int invokeCode = 0;
        switch (taskCMD) {

            case PING:
            case ICMP: {
                String action = mLocalParam.action;
                if (action.compareToIgnoreCase("start") == 0) {
                    // A non-zero code from start, such as 1, 2 or -1 from NetLatencyMonitor's
                    // init, passes through unchanged to getByCode below.
                    invokeCode = NetLatencyMonitor.getInstance().start(mLocalParam, mVmpCallback);
                } else if (action.compareToIgnoreCase("stop") == 0) {
                    // Stop leaves invokeCode at 0, so a stop is reported as success whether or not
                    // a monitor was running.
                    NetLatencyMonitor.getInstance().stop();
                } else {
                    invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                }
                break;
            }

            case UDP: {
                String actionUdp = mLocalParam.action;
                if (actionUdp.compareToIgnoreCase("start") == 0) {
                    invokeCode = UdpMonitor.getInstance().start(mLocalParam, mVmpCallback);
                } else if (actionUdp.compareToIgnoreCase("stop") == 0) {
                    UdpMonitor.getInstance().stop();
                } else {
                    invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                }
                break;
            }

            default:
                invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                break;
        }

        // The integer is mapped back to an ErrorCode and echoed in the description, e.g. a
        // successful start gives "invokeCode is 0".
        ErrorCode errorCode = ErrorCode.getByCode(invokeCode);
        // 任务执行结果上报给云端
        LocalTaskResult taskResult = new LocalTaskResult(errorCode, String.format(Locale.ENGLISH, "invokeCode is %d", invokeCode));
        reportTaskExecuteResult2Cloud(taskResult);

        return taskResult;
    }
}
