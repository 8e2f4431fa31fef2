/*
 * Sends the caller's parameters to a remote server and passes the server's reply back to the game
 * through a callback. exceuteLocalTask checks the input with checkParam, builds the HTTPS URL from
 * the configured host, and queues an AsyncTask on the cached thread pool. On a pool thread, run
 * tries the POST up to three times, records a LocalTaskResult and the elapsed time, and then calls
 * reportTaskExecuteResult2Game from its finally block. The report may show a toast on the main
 * thread and hands a JSON summary, including any array from the reply's data field, to the
 * VmpCallback.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.os.Handler;
import android.os.Looper;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryTapdTemp implements ILocalTask {

    /**
     * When validation fails, the checkParam code is returned and no work starts. On success the
     * returned code only means the request was queued; the real outcome reaches the caller later
     * through the callback.
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback customPipeCallback) {
        int paramCode = checkParam(extraData.param);
        if (paramCode != ErrorCode.SUCCESS.getKey()) {
            return paramCode;
        }

        String hostPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), ConfigConsts.QUERY_TAPDTEMP_TGPA);
        AsyncTask asyncTask = new AsyncTask(hostPath, extraData, uuid, customPipeCallback);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Needs an initialized app context and a testerName entry that is not null. An empty string
     * still passes. Both failures return the same ERROR_DATA_INIT_INVALID code.
     */
    @Override
    public int checkParam(HashMap<String, String> extraData) {
        if(TransceiverManager.getInstance().getAppContext()==null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
         }

        if (extraData.get("testerName") == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "param field is not matched! ple check testerName!");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Carries one request. Its fields hold state shared by run, the retry loop and the report, so
     * each instance serves a single execution.
     */
    private static class AsyncTask implements Runnable {
        private long taskExecuteTime = 0;
        private LocalTaskResult taskExecuteResult;
        private String responseData;
        /**
         * Reused across retries: each attempt overwrites the same two keys with a fresh encrypted
         * key and payload.
         */
        private HashMap<String, String> paramEncrypt = new HashMap<>();
        private LocalTaskParam localParam;
        private String urlPath;
        private String uuid;
        private VmpCallback customPipeCallback;

        public AsyncTask(String urlPaths, LocalTaskParam param, String uuids, VmpCallback customPipeCallbacks){
            urlPath = urlPaths;
            localParam = param;
            uuid = uuids;
            customPipeCallback = customPipeCallbacks;
        }

        /**
         * The finally block logs and reports whichever path is taken, so the callback fires on
         * success, on failure and after unexpected exceptions. An exception inside reporting is
         * only logged.
         */
        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            try {
                LocalTaskResult ret = getTempsFromCos();
                if( ret.errorCode != ErrorCode.SUCCESS) {
                    taskExecuteResult = ret;
                    return;
                }

                LogUtil.d(ConfigConsts.LOG_TAG, "pass parameters to cos success!");
                taskExecuteResult = new LocalTaskResult(ErrorCode.SUCCESS, "execute tapd template query task successfully!");
            } catch (Exception e) {
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_TASK_FAIL_UNKNOWN, e.toString());
            } finally {
                try {
                    taskExecuteTime = System.currentTimeMillis() - startTime;
                    LogUtil.d(ConfigConsts.LOG_TAG, "execute task for tapd finished! code: " + taskExecuteResult.errorCode.getKeyStr() + " , desc: " + taskExecuteResult.errorDesc);
                    LogUtil.d(ConfigConsts.LOG_TAG, "execute task for tapd finished! total time: " + taskExecuteTime);
                    this.reportTaskExecuteResult2Game();
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }

        private LocalTaskResult getTempsFromCos() throws JSONException {
            TransceiverManager.getInstance().refreshNetworkInfo();
            // Makes up to three attempts with no delay between them. A null reply or a reply whose
            // code is not success moves on to the next attempt, and the first success returns at
            // once. For example, the sequence null, bad code, success ends on the third try with
            // SUCCESS.
            for(int i = 0; i < 3; i++) {
                // Cleared first so a failed attempt cannot leave an earlier reply behind. After
                // three failures it holds the last attempt's reply, which the report still reads.
                responseData = null;
                try {
                    responseData = tryGetCosInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (responseData != null) {
                    if(!parseResponse()){
                        LogUtil.d(ConfigConsts.LOG_TAG, String.format("remote server response: %s", responseData));
                        continue;
                    }

                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("remote server response: %s", responseData));
                    return new LocalTaskResult(ErrorCode.SUCCESS, "Request cos succeed!");
                } else {
                    LogUtil.d(ConfigConsts.LOG_TAG, "get tapd cos token response null! times:" + (i + 1));
                }
            }

            return new LocalTaskResult(ErrorCode.FAILED, "Request cos failed!");
        }

        private boolean parseResponse() {
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("remote server response: %s", responseData));

            boolean result = true;
            try {
                // Success only when the reply's code field, parsed as an int, equals the success
                // key. Invalid JSON or a missing field gives false. A non-numeric code throws
                // NumberFormatException, which escapes getTempsFromCos and becomes
                // ERROR_TASK_FAIL_UNKNOWN in run.
                result = ErrorCode.SUCCESS.getKey() == Integer.parseInt(
                                    new JSONObject(responseData).getString("code"));
            } catch (JSONException e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }

        private String tryGetCosInfo() throws Exception {
            // Wraps the caller's parameters as {param, cmd, type, name}. That object is then
            // nested as a string under param next to the app id, so the server receives JSON
            // inside a string field.
            JSONObject objParam = new JSONObject(localParam.param);
            JSONObject paramOutsObj = new JSONObject();
            paramOutsObj.put("param", objParam);
            paramOutsObj.put("cmd", localParam.cmd);
            paramOutsObj.put("type", localParam.type);
            paramOutsObj.put("name", localParam.name);
            JSONObject paramAtsObj = new JSONObject();
            paramAtsObj.put("appid", AppUtil.getGamePackageName());
            paramAtsObj.put("param",paramOutsObj.toString());

            // the AES key is sent RSA-encrypted, the payload AES-encrypted with it
            String key = prepareReportKey();
            String encryptKey = RSAUtil.encrypt(key, getPubKey());
            String eventData = AESUtil.encryptToBase64(paramAtsObj.toString(), key);

            paramEncrypt.put("encrypted_key", encryptKey);
            paramEncrypt.put("event_data", eventData);
            CustomPipeReq customPipeReq = new CustomPipeReq(paramEncrypt);

            String requestData = customPipeReq.generatePostParam();
            // A null return here counts as a failed attempt in the retry loop.
            if (requestData == null) {
                LogUtil.e(ConfigConsts.LOG_TAG, "generate requestData failed");
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_PARAM_REQ_INVALID, "generate requestData failed");
                return null;
            }
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("request remote server Data: %s", requestData));
            HttpUtil postClient = new HttpUtil();
            // Each attempt waits about 1 s to connect and 3 s to read, so three attempts spend
            // roughly 12 s at most on these timeouts.
            postClient.setmConnectTimeout(1000);
            postClient.setmReadTimeout(3000);

            return  postClient.post(urlPath, requestData);
        }

        /**
         * Builds a fresh 32-character key from digits and lowercase letters. Each character is
         * drawn with SecureRandom uniformly from the 36-symbol alphabet, and every attempt gets a
         * new key.
         */
        private static String prepareReportKey() {
            String base = "0123456789abcdefghijklmnopqrstuvwxyz";
            SecureRandom random = new SecureRandom();
            int SIZE = 32;
            int baseLength = base.length();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < SIZE; ++i) {
                int number = random.nextInt(baseLength);
                sb.append(base.charAt(number));
            }
            return sb.toString();
        }

        /**
         * Supplies the public key that encrypts each per-attempt AES key.
         */
        private static String getPubKey() {
            return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyN9OexXciliWw+i91RbTh/OWL1Jp4p842R+h8eTJfp/3f78sKbggAJv3pcuQRmsOj5f+8MqvlCuCrykySN/S4ugKiSEHveZS7oGAsRSLW9aPpYNe9xcfCB7CegJJop9VOq6mbLSDBlF0maHCS0eszDFTY5joKnVycZ7gW0KDryQIDAQAB";
        }

        /**
         * Posts to the main looper because a toast must be shown on the UI thread, while run
         * executes on a pool thread. The message shows the numeric code and the description.
         */
        private void showTaskExecuteResultByToast(final LocalTaskResult taskResult) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String msg = String.format(Locale.ENGLISH, "tapd result: %d, desc: %s",taskResult.errorCode.getKey()  ,taskResult.errorDesc);
                    Toast.makeText(TransceiverManager.getInstance().getAppContext(), msg, Toast.LENGTH_LONG).show();
                }
            });
        }

        private void reportTaskExecuteResult2Game() {
            try {
                // A control config flag decides whether the toast is shown; the callback below is
                // sent whatever that flag says.
                if (TransceiverManager.getInstance().getControlConfig().getLocalTaskShowToastAvailable()) {
                    this.showTaskExecuteResultByToast(taskExecuteResult);
                }

                // Builds {localTaskApi: {data: {result}, code, msg, param, cmd}}, where result and
                // code are both the string form of the error code.
                JSONObject jsonData = new JSONObject();
                JSONObject callbackData = new JSONObject();
                JSONObject detailData = new JSONObject();

                callbackData.put("result", taskExecuteResult.errorCode.getKeyStr());
                detailData.put("data", callbackData);
                detailData.put("code", taskExecuteResult.errorCode.getKeyStr());
                detailData.put("msg", taskExecuteResult.errorDesc);
                // This requires responseData to be a JSON object with a "data" string that holds a
                // JSON array. Otherwise "param" is left out and the callback below is still called.
                try {
                    detailData.put("param", new JSONArray(new JSONObject(responseData).getString("data")));
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("no param data in response: %s", e.toString()));
                }
                detailData.put("cmd", localParam.cmd);
                jsonData.put("localTaskApi", detailData);

                Log.i(ConfigConsts.LOG_TAG, "reportTaskExecuteResult2Game jsonData:" + jsonData);
                // A null callback skips delivery. Any exception while building the report is
                // swallowed and logged without its details.
                if (customPipeCallback != null) {
                    customPipeCallback.notifySystemInfo(jsonData.toString());
                }
            } catch (Exception e) {
                Log.e(ConfigConsts.LOG_TAG, "make report data for game exception!");
            }
        }
    }
}
