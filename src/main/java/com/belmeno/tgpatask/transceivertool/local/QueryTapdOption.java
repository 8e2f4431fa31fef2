/*
 * Runs a local task that sends the caller's LocalTaskParam, encrypted, to a query endpoint on the
 * configured host and hands the server's reply back to the game. exceuteLocalTask checks only that
 * the SDK has an app context, then queues an AsyncTask on the cached thread pool and returns
 * SUCCESS at once; the real outcome arrives later through the VmpCallback. AsyncTask makes up to
 * three requests one second apart. Each request uses a new random AES key wrapped with an RSA
 * public key. The result JSON is then sent to the callback, and shown as a toast when the control
 * config allows it.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.AESUtil;
import com.belmeno.tgpatask.transceivertool.util.AppUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.RSAUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class QueryTapdOption implements ILocalTask{
    @Override
    public int exceuteLocalTask(LocalTaskParam data, String uniqueId, VmpCallback customPipeCallback) {
        // checkParam looks only at SDK initialisation; the param contents are not checked.
        int code = checkParam(data.param);
        if (code != ErrorCode.SUCCESS.getKey()) {
            return code;
        }
        String urlPath = String.format("https://%s/%s",
                TransceiverManager.getInstance().getBaseConfig().getHost(),
                ConfigConsts.QUERY_TAPDOPTION_TGPA);
        AsyncTask asyncTask = new AsyncTask(urlPath, data, uniqueId, customPipeCallback);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int checkParam(HashMap<String, String> param) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * One instance per call. It holds that call's request, result and timing, and is not reused.
     */
    private static class AsyncTask implements Runnable {
        /**
         * Set only on a successful reply, from the reply's "data" field, and later parsed as a
         * JSON object.
         */
        private String responseData;
        private String urlPath;
        private LocalTaskParam localParam;
        private String uuid;
        private VmpCallback customPipeCallback;
        private LocalTaskResult taskExecuteResult;
        private long taskExecuteTime = 0;
        /**
         * The same map is filled on each attempt, so both keys are overwritten by the latest
         * encryption.
         */
        private HashMap<String, String> paramEncrypt = new HashMap<>();
        public AsyncTask(String urlPath, LocalTaskParam data, String uuid, VmpCallback customPipeCallback) {
            this.urlPath = urlPath;
            this.localParam = data;
            this.uuid = uuid;
            this.customPipeCallback = customPipeCallback;
        }

        @Override
        public void run() {
            long startTimeStamp = System.currentTimeMillis();
            // FAILED stays only if every attempt throws; otherwise the last failure code set is
            // kept.
            ErrorCode code = ErrorCode.FAILED;
            boolean success = false;
            try {
                // An empty reply or one with no "code" is retried, and so is an exception. A
                // non-zero "code" stops at once. For example, an empty first reply followed by two
                // exceptions ends with ERROR_HTTP_TIMEOUT.
                for (int i = 0; i < 3; i++) {
                    // 间隔毫秒数
                    if (i != 0) {
                        // There is no wait before the first attempt, so at most 2 s of sleep is
                        // added across the three tries.
                        SystemClock.sleep(1000L);
                    }

                    try {
                        String responseStr = getDataFromServer();

                        if (TextUtils.isEmpty(responseStr)) {
                            LogUtil.d(ConfigConsts.LOG_TAG, "remote server get response null!");
                            code = ErrorCode.ERROR_HTTP_TIMEOUT;
                            continue;
                        }

                        JSONObject responseJson = new JSONObject(responseStr);
                        if (!responseJson.has("code")) {
                            LogUtil.d(ConfigConsts.LOG_TAG, String.format("remote server get error, count: %d , response: %s"
                                    , i + 1, responseStr));
                            code = ErrorCode.ERROR_HTTP_RESP_INVALID;
                            continue;
                        }

                        if (responseJson.getInt("code") != 0) {
                            LogUtil.d(ConfigConsts.LOG_TAG, String.format("remote server get success, but server error, count: %d , response: %s"
                                    , i + 1, responseStr));
                            success = false;
                            code = ErrorCode.ERROR_HTTP_RESP_ERROR;
                            break;
                        }

                        LogUtil.d(ConfigConsts.LOG_TAG, String.format("remote server get success, count: %d ,response: %s"
                                , i + 1, responseStr));
                        code = ErrorCode.SUCCESS;
                        success = true;
                        responseData = responseJson.getString("data");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.d(ConfigConsts.LOG_TAG, String.format("remote server get exception, count: %d", i + 1));
                    }
                }

                if (success) {
                    taskExecuteResult = new LocalTaskResult(ErrorCode.SUCCESS, "execute tapd option query task successfully!");
                } else {
                    taskExecuteResult = new LocalTaskResult(code, "remote server get tapd option failed!");
                }

            } catch (Exception e) {
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_TASK_FAIL_UNKNOWN, e.toString());
            } finally {
                try {
                    taskExecuteTime = System.currentTimeMillis() - startTimeStamp;
                    LogUtil.d(ConfigConsts.LOG_TAG, "execute task for tapd option finished! code: " + taskExecuteResult.errorCode.getKeyStr()
                            + " , desc: " + taskExecuteResult.errorDesc);

                    LogUtil.d(ConfigConsts.LOG_TAG, "execute task for tapd option finished! total time: " + taskExecuteTime);
                    reportTaskExecuteResult2Game();
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
        private String getDataFromServer() throws Exception {
            // The nesting has two levels: param, cmd, type and name form an inner object, which is
            // serialised to a string under "param" next to the app id.
            JSONObject object = new JSONObject(localParam.param);
            JSONObject paramOut = new JSONObject();
            paramOut.put("param", object);
            paramOut.put("cmd", localParam.cmd);
            paramOut.put("type", localParam.type);
            paramOut.put("name", localParam.name);
            JSONObject paramAts = new JSONObject();
            paramAts.put("appid", AppUtil.getGamePackageName());
            paramAts.put("param", paramOut.toString());
            //加密参数
            String reportKey = prepareReportKey();
            String encryptKey = RSAUtil.encrypt(reportKey, getPubKey());
            String eventData = AESUtil.encryptToBase64(paramAts.toString(), reportKey);
            paramEncrypt.put("encrypted_key", encryptKey);
            paramEncrypt.put("event_data", eventData);
            CustomPipeReq customPipeReq = new CustomPipeReq(paramEncrypt);
            String requestData = customPipeReq.generatePostParam();
            // A null return here is treated by run as an empty reply, so it is recorded as a
            // timeout and retried.
            if (requestData == null) {
                LogUtil.e(ConfigConsts.LOG_TAG, "generate requestData failed");
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_PARAM_REQ_INVALID, "generate requestData failed");
                return null;
            }
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("request remote server Data: %s", requestData));


            HttpUtil postClient = new HttpUtil();
            // Short connect and read timeouts keep each of the three attempts bounded.
            postClient.setmConnectTimeout(1000);
            postClient.setmReadTimeout(3000);

            return postClient.post(urlPath, requestData);
        }

        /**
         * 准备接口加密密钥
         * 值是一个32个字符的字符串
         */
        private static String prepareReportKey() {
            // Each of the 32 characters is drawn separately by SecureRandom from these 36
            // lowercase letters and digits.
            String CONTENT = "0123456789abcdefghijklmnopqrstuvwxyz";
            Random rnd = new SecureRandom();
            int SIZE = 32;
            int allCharLength = CONTENT.length();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < SIZE; i++) {
                int number = rnd.nextInt(allCharLength);
                sb.append(CONTENT.charAt(number));
            }
            return sb.toString();
        }

        /**
         * Embedded public key used only to wrap the per-request AES key.
         */
        private static String getPubKey() {
            return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyN9OexXciliWw+i91RbTh/OWL1Jp4p842R+h8eTJfp/3f78sKbggAJv3pcuQRmsOj5f+8MqvlCuCrykySN/S4ugKiSEHveZS7oGAsRSLW9aPpYNe9xcfCB7CegJJop9VOq6mbLSDBlF0maHCS0eszDFTY5joKnVycZ7gW0KDryQIDAQAB";
        }

        private void showTaskExecuteResultByToast(final LocalTaskResult taskResult) {
            // The task runs on a pool thread, so the toast is posted to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String msg = String.format(Locale.ENGLISH, "tapd result: %d, desc: %s", taskResult.errorCode.getKey()
                            , taskResult.errorDesc);
                    Toast.makeText(TransceiverManager.getInstance().getAppContext(), msg, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * The callback gets {"localTaskApi": {...}} with data, code, msg, param and cmd. When
         * nothing is sent back, data is {"result": code}. If the callback is null, the result is
         * only logged.
         */
        private void reportTaskExecuteResult2Game() {
            try {
                if (TransceiverManager.getInstance().getControlConfig().getLocalTaskShowToastAvailable()){
                    showTaskExecuteResultByToast(taskExecuteResult);
                }

                JSONObject data = new JSONObject();
                JSONObject localTaskApi = new JSONObject();
                // If the reply's data text is not a JSON object, this line throws, the catch below
                // logs it, and the callback is not notified.
                localTaskApi.put("data", (responseData == null ? new JSONObject().put("result", taskExecuteResult.errorCode.getKeyStr()) : new JSONObject(responseData)));
                localTaskApi.put("code", taskExecuteResult.errorCode.getKeyStr());
                localTaskApi.put("msg", taskExecuteResult.errorDesc);
                localTaskApi.put("param", (LocalTaskParam.generateJsonStr(localParam)));
                localTaskApi.put("cmd", localParam.cmd);
                data.put("localTaskApi", localTaskApi);
                Log.i(ConfigConsts.LOG_TAG,"reportTaskExecuteResult2Game jsonData: " + data);
                if (customPipeCallback != null)
                    customPipeCallback.notifySystemInfo(data.toString());
            } catch (Exception e) {
                Log.e(ConfigConsts.LOG_TAG, String.format("make report data for game exception! Exception: %s", e.toString()));
            }
        }
    }
}
