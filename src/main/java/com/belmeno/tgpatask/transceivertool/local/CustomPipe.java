/*
 * Runs the custom pipe local task. exceuteLocalTask validates the parameters synchronously, hands
 * an AsyncTask to the cached thread pool and returns success at once. The worker refreshes network
 * info, builds a CustomPipeReq from the task parameters and posts it to the configured host. In
 * every outcome it delivers a localTaskApi JSON result to the optional callback and sends a
 * matching report through ReportBase. The synchronous return code therefore only covers
 * validation; the request outcome reaches the caller only through the callback and the report.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.util.HashMap;

import org.json.JSONObject;

public class CustomPipe implements ILocalTask {
    private static class AsyncTask implements Runnable{
        String urlPath;
        LocalTaskParam rawData;
        String uuid;
        VmpCallback customPipeCallback;

        AsyncTask(String urlPaths, LocalTaskParam rawDatas, String uuids, VmpCallback customPipeCallbacks) {
            urlPath = urlPaths;
            rawData = rawDatas;
            uuid = uuids;
            customPipeCallback = customPipeCallbacks;
        }

        public void run() {
            int code = ErrorCode.SUCCESS.getKey();
            String message = "";
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject data = new JSONObject();
            // Timing starts before the network refresh, so executeTime covers the refresh,
            // building the request and the HTTP round trip.
            long startTime = System.currentTimeMillis();

            try {
                TransceiverManager.getInstance().refreshNetworkInfo();

                // 1 生成请求
                CustomPipeReq customPipeRequest = new CustomPipeReq(rawData.param);
                String requestData = customPipeRequest.generatePostParam();
                if (requestData == null) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "generate requestData failed");
                    code = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                    message = "generate requestData failed";
                    // Returning here still runs the finally block, so the callback and report are
                    // sent with ERROR_PARAM_REQ_INVALID and an empty data object.
                    return;
                }

                // 2发送HTTP post
                HttpUtil postClient = new HttpUtil();
                postClient.setmConnectTimeout(1000);
                postClient.setmReadTimeout(3000);
                String response = postClient.post(urlPath, requestData);
                // A null response becomes ERROR_HTTP_RESP_NULL with result set to the empty
                // string, so data holds a result key on this path as well.
                if (response == null) {
                    code = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    message = "no response from remote svr";
                    LogUtil.i(ConfigConsts.LOG_TAG, "response:null");
                    data.put("result","");
                } else{
                    data.put("result",response);
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("response:%s", response));
                }
            } catch (Exception e) {
                // Any exception, including JSON errors, maps to ERROR_TASK_FAIL_UNKNOWN, with the
                // exception text as msg.
                code = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                message = e.toString();
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
            } finally {
                // 回调并上报执行结果
                try {
                    // The callback payload nests code, msg, param, data and cmd under
                    // localTaskApi; the report below repeats the same code and data as strings.
                    detailData.put("code", code);
                    detailData.put("msg", message);
                    detailData.put("param",LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data",data);
                    detailData.put("cmd",rawData.cmd);
                    jsonData.put("localTaskApi",detailData);

                    // The callback is optional; the report is sent either way.
                    if(customPipeCallback != null)
                        customPipeCallback.notifySystemInfo(jsonData.toString());
                    long endTime = System.currentTimeMillis();
                    long exeTime = endTime - startTime;
                    HashMap<String, String> msg = new HashMap<>();
                    msg.put("type",rawData.type);
                    msg.put("cmd",rawData.cmd);
                    msg.put("name",rawData.name);
                    msg.put("param",LocalTaskParam.generateJsonStr(rawData));
                    msg.put("taskUuid",uuid);
                    msg.put("invokeCode","");
                    msg.put("executeCode",String.valueOf(code));
                    msg.put("executeTime",String.valueOf(exeTime));
                    msg.put("executeResult",data.toString());
                    ReportBase.report("localTaskApi",msg);
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns checkParam's error code directly when validation fails; otherwise it queues the
     * request and returns SUCCESS before the request runs.
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam rawData, String uuid, VmpCallback customPipeCallback) {
        // 1 检查参数
        int code = checkParam(rawData.param);

        if (code != ErrorCode.SUCCESS.getKey()) {
            return code;
        }

        // 2 执行
        String urlPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), ConfigConsts.CUSTOMPIPE_LOCATION);
        CustomPipe.AsyncTask sameIpChainPingAsyncTask = new AsyncTask(urlPath, rawData, uuid, customPipeCallback);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(sameIpChainPingAsyncTask);
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Requires the manager to have an app context and a cmdId of at least two characters; for
     * example "7" is rejected and "07" is accepted.
     */
    @Override
    public int checkParam(HashMap<String, String> param) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // The null check on the value comes first, so length() is never called on a missing cmdId.
        if (param.get("cmdId") == null || param.containsKey("cmdId") == false || param.get("cmdId").length() < 2) {
            LogUtil.e(ConfigConsts.LOG_TAG, "no cmdId");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        return ErrorCode.SUCCESS.getKey();
    }
}
