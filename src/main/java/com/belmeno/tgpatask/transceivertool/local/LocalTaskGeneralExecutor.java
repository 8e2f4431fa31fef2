/*
 * Runs a task of type TASK according to its cmd. The tapd commands (TAPD, TAPDOPTION, TAPDTEMP) go
 * to executeTapdTask, which is gated by the tapd switch. All other commands go to
 * executeLocalTask, which is gated by the local task switch and the allowed cmd list. Each branch
 * creates the matching task object, calls exceuteLocalTask and wraps the returned int in a
 * LocalTaskResult through ErrorCode.getByCode. Only the general branch reports to the cloud; both
 * branches return the result to the factory, which passes any non-SUCCESS result back to the game.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

import java.util.Locale;

public class LocalTaskGeneralExecutor extends LocalTaskBaseExecutor {

    public LocalTaskGeneralExecutor(LocalTaskParam localParam, String taskUuid, VmpCallback vmpCallback) {
        super(localParam, taskUuid, vmpCallback);
    }

    @Override
    public LocalTaskResult executeTask() {
        LocalTaskResult localTaskResult;
        // 优先判断是否为tapd任务,如果是直接走tapd逻辑
        LocalTaskCMD taskCMD = mLocalParam.taskCMD;
        if (taskCMD == LocalTaskCMD.TAPD || taskCMD == LocalTaskCMD.TAPDOPTION || taskCMD == LocalTaskCMD.TAPDTEMP) {
            localTaskResult = executeTapdTask(taskCMD);
        } else  {
            localTaskResult = executeLocalTask(taskCMD);
        }
        return localTaskResult;
    }

    public LocalTaskResult executeTapdTask(LocalTaskCMD taskCMD) {
        LocalTaskResult taskResult = null;
        // When tapd is switched off, nothing is invoked and this early result is not reported to
        // the cloud.
        if (!TransceiverManager.getInstance().getControlConfig().getLocalTapdAvailable()) {
            taskResult = new LocalTaskResult(ErrorCode.ERROR_CONFIG_FUNC_CLOSE, "localTapdApi config func is closed!");
            return taskResult;
        }
        int invokeCode;
        switch (taskCMD) {
            case TAPDTEMP:
                // 查询tapd上报模板
                QueryTapdTemp queryTapdTemp = new QueryTapdTemp();
                invokeCode = queryTapdTemp.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            case TAPDOPTION:
                // 查询tapd上报情况详情
                QueryTapdOption queryTapdOption = new QueryTapdOption();
                invokeCode = queryTapdOption.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            case TAPD:
                // tapd上报
                UploadTapdFile uploadTapdFile = new UploadTapdFile();
                invokeCode = uploadTapdFile.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            // executeTask passes only tapd commands here; other values reach this case only when
            // the method is called directly.
            default:
                invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                break;
        }
        ErrorCode errorCode = ErrorCode.getByCode(invokeCode);
        taskResult = new LocalTaskResult(errorCode, String.format(Locale.ENGLISH, "invokeCode is %d", invokeCode));
        return taskResult;
    }

    /**
     * 执行一般的本地任务,完成后上报结果
     */
    public LocalTaskResult executeLocalTask(LocalTaskCMD taskCMD) {
        LocalTaskResult taskResult = null;
        int invokeCode;

        // A closed switch returns early without a cloud report, as does the function-list check
        // below.
        if (!TransceiverManager.getInstance().getControlConfig().getLocalTaskAvailable()) {
            taskResult = new LocalTaskResult(ErrorCode.ERROR_CONFIG_FUNC_CLOSE, "localTaskApi config func is closed!");
            return taskResult;
        }

        // The list holds cmd strings, not enum names, so both ICMP and PING need "ping" in it.
        if (!TransceiverManager.getInstance().getControlConfig().getLocalTaskFuncList().contains(taskCMD.getCMD())) {
            taskResult = new LocalTaskResult(ErrorCode.ERROR_CONFIG_FUNC_CLOSE, String.format("localTaskApi %s 功能未打开 , all fuc: %s", taskCMD.getCMD(),
                    TransceiverManager.getInstance().getControlConfig().getLocalTaskFuncList().toString()));
            return taskResult;
        }

        switch (taskCMD) {
            case LOG:
                // 日志上传
                UploadFile uploadFile = new UploadFile();
                invokeCode = uploadFile.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            case DNS:
                // DNS检测
                LocalDns localDns = new LocalDns();
                invokeCode = localDns.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            case COUTOMEPIPE:
                // 自定义管道
                CustomPipe customPipe = new CustomPipe();
                invokeCode = customPipe.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            // getByCMD never yields PING, so this label is reached only when PING is set directly.
            case ICMP:
            case PING:
                // ICMP检测
                IcmpDetect icmpDetect = new IcmpDetect();
                invokeCode = icmpDetect.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            case UDP:
                // UDP检测
                UdpDetect udpDetect = new UdpDetect();
                invokeCode = udpDetect.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            case QOS:
                String action = mLocalParam.action;
                // The action is matched ignoring case, so "STOP" also stops; any other action
                // gives ERROR_PARAM_TASK_INVALID.
                if (action.compareToIgnoreCase("start") == 0) {
                    invokeCode = QosService.getInstance().startQosApp(mLocalParam);
                } else if (action.compareToIgnoreCase("stop") == 0) {
                    invokeCode = QosService.getInstance().stopQosApp(mLocalParam);
                } else {
                    invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                }
                break;
            default:
                invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                break;
        }
        // For asynchronous tasks such as LocalDns, this code only says whether the job was
        // accepted; the run outcome comes later in a separate report.
        ErrorCode errorCode = ErrorCode.getByCode(invokeCode);
        taskResult = new LocalTaskResult(errorCode, String.format(Locale.ENGLISH, "invokeCode is %d", invokeCode));
        // Reported whatever the invoke code is, so a failure here reaches the cloud and, through
        // the factory, the game.
        reportTaskExecuteResult2Cloud(taskResult);
        return taskResult;
    }

}
