/*
 * Runs an "upload file" local task: it checks that the requested file lies inside the app's own
 * storage, then hands the work to a background runnable and returns at once. The runnable asks the
 * configured host for upload credentials, zips the file under the app's external files directory,
 * PUTs the zip to the returned storage host, and deletes the zip. Every way out of the runnable,
 * success or failure, builds the same "localTaskApi" JSON for the optional callback and sends a
 * matching report through ReportBase. The credential fields set while parsing the host's reply are
 * shared state that the later upload step reads, so that parsing has to succeed first.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for the upload task; the class itself keeps no state, and each call gets its own
 * AsyncTask instance.
 */
public class UploadFile implements ILocalTask {

    /**
     * Returns only the outcome of validation and queueing; a SUCCESS here means the task was
     * scheduled, and the real result arrives later through the callback's notifySystemInfo and the
     * report.
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam taskParam, String uuid, VmpCallback callback) {
        int ret = ErrorCode.SUCCESS.getKey();
        ret = this.checkParam(taskParam.param);
        if (ret != ErrorCode.SUCCESS.getKey()) {
            return ret;
        }
        //向远端申请上传凭证，压缩文件后上传至cos，并上报
        String remoteUrl = TransceiverManager.getInstance().getBaseConfig().getHost() + "/" + ConfigConsts.UPLOADFILE_LOCATION;
        remoteUrl = String.format("https://%s", remoteUrl);
        AsyncTask mAsyncTask = new AsyncTask(remoteUrl, taskParam, uuid, callback);
        // Runs on the cached executor so the network and zip work stays off the caller's thread;
        // nothing here waits for it to finish.
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(mAsyncTask);
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Checks the context first because the private-directory test needs it; the checks run in a
     * fixed order and stop at the first failing one, with a logged reason and its own error code.
     */
    @Override
    public int checkParam(HashMap<String, String> param) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // Rejects a missing name and any one-character name such as "a"; a name of two or more
        // characters goes on to the path checks.
        if (param.get("filename") == null || param.get("filename").length() < 2) {
            LogUtil.e(ConfigConsts.LOG_TAG, "no filename");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        String canonicalName;
        try {
            // The canonical form resolves "." and ".." segments (and symbolic links where the file
            // system supports that), so "files/../../other" cannot slip past the prefix test
            // below; the same string is not used later, and the runnable works with the raw
            // filename.
            canonicalName = new File(param.get("filename")).getCanonicalPath();
        } catch (IOException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid filename");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Only files under the app's own internal, external or OBB storage may be uploaded;
        // anything else gets ERROR_PRIVATE_FILE.
        if (!isAppPrivateFile(canonicalName, TransceiverManager.getInstance().getAppContext())) {
            LogUtil.e(ConfigConsts.LOG_TAG, "can not upload other app data");
            return ErrorCode.ERROR_PRIVATE_FILE.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * True when the canonical name is the directory itself or lies somewhere below it; a null
     * directory or an IOException while resolving it counts as "not under".
     */
    private static boolean isUnderDir(String canonicalName, File dir) {
        if (dir == null) {
            return false;
        }
        try {
            String root = dir.getCanonicalPath();
            // The separator is appended before the prefix test so that a sibling with a longer
            // name does not match: with root "/d/app", "/d/app/files/x" matches but "/d/appx/y"
            // does not.
            return canonicalName.equals(root) || canonicalName.startsWith(root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Tries the app's storage roots in turn and accepts the name if any of them contains it.
     */
    private static boolean isAppPrivateFile(String canonicalName, Context context) {
        File filesDir = context.getFilesDir();
        // Uses the parent of the internal files directory, so the whole internal app data
        // directory is allowed, including siblings of "files" such as cache or databases.
        if (filesDir != null && isUnderDir(canonicalName, filesDir.getParentFile())) {
            return true;
        }
        // Passing null asks for the top-level external files directory; its parent is the app's
        // own external directory. This may be null when external storage is unavailable, and then
        // the check is skipped.
        File exFilesDir = context.getExternalFilesDir(null);
        if (exFilesDir != null && isUnderDir(canonicalName, exFilesDir.getParentFile())) {
            return true;
        }
        // The OBB directory is tested as-is rather than through its parent; a null return falls to
        // false inside isUnderDir.
        return isUnderDir(canonicalName, context.getObbDir());
    }

    /**
     * Holds the host's credential reply: a numeric code, an error message and a flat map of string
     * values taken from the "data" object.
     */
    static class TaskConfig {
        /**
         * -1 stays in place until a reply is parsed; only a parsed value of 0 counts as success in
         * parseResp.
         */
        int code = -1;
        String message = "";
        HashMap<String, String> data = new HashMap<>();

        /**
         * Requires "code", "errmsg" and "data" to be present with usable types; any missing or
         * mistyped field logs the JSONException and returns false. Entries added to data before
         * that failure remain, but the caller throws the object away in that case.
         */
        boolean parseJson(JSONObject jResp) {
            try {
                code = jResp.getInt("code");
                message = jResp.getString("errmsg");
                JSONObject ext = jResp.getJSONObject("data");
                Iterator<String> keys = ext.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // JSON null values are skipped, so a key such as "authCodes": null reads back
                    // as absent and fails the checks in parseResp.
                    if (!ext.isNull(key)) {
                        data.put(key, ext.getString(key));
                    }
                }
            } catch (JSONException e) {
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                return false;
            }
            return true;
        }

    }

    /**
     * Carries one upload from credential request to report. The instance is used once: resCode and
     * the credential fields are written as run goes along and are not reset.
     */
    private static class AsyncTask implements Runnable {

        private String urlPath = "";
        /**
         * cosUrl and cosAccessCode stay null until parseResp succeeds; run reaches the upload only
         * after that, so putFile always sees values that have been checked.
         */
        private String cosUrl;
        private String cosAccessCode;
        private LocalTaskParam rawData;
        private String uuid;
        private VmpCallback customPipeCallback;
        /**
         * Starts as SUCCESS and is overwritten only on a failure path, so the final report on a
         * clean upload carries SUCCESS with an empty message.
         */
        private int resCode = ErrorCode.SUCCESS.getKey();

        AsyncTask(String url, LocalTaskParam taskParam, String taskUuid, VmpCallback callback) {
            urlPath = url;
            rawData = taskParam;
            uuid = taskUuid;
            customPipeCallback = callback;
        }

        /**
         * Each step checks its own outcome and, on failure, sets resCode, notifies the callback
         * when one is set, reports, and returns. The three JSON objects and startTime are shared
         * by every one of these exits, so a reported executeTime always counts from the start of
         * run, not from queueing.
         */
        @Override
        public void run() {
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonBody = new JSONObject();
            JSONObject jsonResult = new JSONObject();
            String resMsg = "";
            // Wall-clock milliseconds; the difference taken at report time becomes "executeTime".
            long startTime = System.currentTimeMillis();
            String fileName = rawData.param.get("filename");
            try {
                // The file is checked again here because it can disappear between validation and
                // execution; a missing file ends the task with ERROR_SYSTEM_NO_FILE.
                if (!FileUtil.checkFileExsits(fileName)) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "src file is not existed");
                    this.resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                    // This block is the common failure shape: "result" repeats the code as a
                    // string inside "data", "param" is the serialized task, and "invokeCode" is
                    // always empty. Any exception while building or sending it is only logged, so
                    // one failed notification cannot break the report path or the other way round.
                    try {
                        jsonResult.put("result", String.valueOf(this.resCode));
                        jsonBody.put("code", this.resCode);
                        jsonBody.put("msg", "src file is not existed");
                        jsonBody.put("param", LocalTaskParam.generateJsonStr(rawData));
                        jsonBody.put("data", jsonResult);
                        jsonBody.put("cmd", rawData.cmd);
                        jsonObject.put("localTaskApi", jsonBody);
                        if (customPipeCallback != null) {
                            customPipeCallback.notifySystemInfo(jsonObject.toString());
                        }
                        long localExecuteTime = System.currentTimeMillis() - startTime;
                        HashMap<String, String> reportData = new HashMap<>();
                        reportData.put("type", rawData.type);
                        reportData.put("cmd", rawData.cmd);
                        reportData.put("name", rawData.name);
                        reportData.put("param", LocalTaskParam.generateJsonStr(rawData));
                        reportData.put("taskUuid", uuid);
                        reportData.put("invokeCode", "");
                        reportData.put("executeCode", String.valueOf(this.resCode));
                        reportData.put("executeTime", String.valueOf(localExecuteTime));
                        reportData.put("executeResult", jsonResult.toString());
                        ReportBase.report("localTaskApi", reportData);
                    } catch (Exception ex) {
                        LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", ex.toString()));
                        ex.printStackTrace();
                    }
                    return;
                }
                // Copies the task parameters so that adding "filesize" and "md5" leaves the
                // caller's map unchanged; the request therefore also carries "filename" and any
                // other task keys.
                HashMap<String, String> requestPara = new HashMap<>(rawData.param);
                long fileSize = FileUtil.getFileSize(fileName);
                requestPara.put("filesize", String.valueOf(fileSize));
                requestPara.put("md5", CosSigUtil.getFileMD5(fileName));
                // Network information is refreshed just before the request is built, so that
                // whatever CustomPipeReq gathers reflects the current connection.
                TransceiverManager.getInstance().refreshNetworkInfo();
                CustomPipeReq tmpReq = new CustomPipeReq(requestPara);
                String sendData = tmpReq.generatePostParam();
                // A null post body means the request could not be built; that is reported as
                // ERROR_PARAM_REQ_INVALID without any network call.
                if (sendData == null) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "generate requestData failed");
                    this.resCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                    try {
                        jsonResult.put("result", String.valueOf(this.resCode));
                        jsonBody.put("code", this.resCode);
                        jsonBody.put("msg", "generate requestData failed");
                        jsonBody.put("param", LocalTaskParam.generateJsonStr(rawData));
                        jsonBody.put("data", jsonResult);
                        jsonBody.put("cmd", rawData.cmd);
                        jsonObject.put("localTaskApi", jsonBody);
                        if (customPipeCallback != null) {
                            customPipeCallback.notifySystemInfo(jsonObject.toString());
                        }
                        long localExecuteTime = System.currentTimeMillis() - startTime;
                        HashMap<String, String> reportData = new HashMap<>();
                        reportData.put("type", rawData.type);
                        reportData.put("cmd", rawData.cmd);
                        reportData.put("name", rawData.name);
                        reportData.put("param", LocalTaskParam.generateJsonStr(rawData));
                        reportData.put("taskUuid", uuid);
                        reportData.put("invokeCode", "");
                        reportData.put("executeCode", String.valueOf(this.resCode));
                        reportData.put("executeTime", String.valueOf(localExecuteTime));
                        reportData.put("executeResult", jsonResult.toString());
                        ReportBase.report("localTaskApi", reportData);
                    } catch (Exception ex) {
                        LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", ex.toString()));
                        ex.printStackTrace();
                    }
                    return;
                }
                LogUtil.i(ConfigConsts.LOG_TAG, String.format("request remote server Data:%s", sendData));
                HttpUtil httpPost = new HttpUtil();
                // Short limits for the credential request: 1 s to connect and 3 s to read. A
                // timeout is counted as a null reply only if HttpUtil.post returns null rather
                // than throwing; a thrown exception goes to the catch-all below.
                httpPost.setmConnectTimeout(1000);
                httpPost.setmReadTimeout(3000);
                String strRep = httpPost.post(this.urlPath, sendData);
                // A null reply ends the task with ERROR_HTTP_RESP_NULL before anything is zipped.
                if (strRep == null) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "remote server response:null");
                    this.resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    try {
                        jsonResult.put("result", String.valueOf(this.resCode));
                        jsonBody.put("code", this.resCode);
                        jsonBody.put("msg", "no response from remote svr");
                        jsonBody.put("param", LocalTaskParam.generateJsonStr(rawData));
                        jsonBody.put("data", jsonResult);
                        jsonBody.put("cmd", rawData.cmd);
                        jsonObject.put("localTaskApi", jsonBody);
                        if (customPipeCallback != null) {
                            customPipeCallback.notifySystemInfo(jsonObject.toString());
                        }
                        long localExecuteTime = System.currentTimeMillis() - startTime;
                        HashMap<String, String> reportData = new HashMap<>();
                        reportData.put("type", rawData.type);
                        reportData.put("cmd", rawData.cmd);
                        reportData.put("name", rawData.name);
                        reportData.put("param", LocalTaskParam.generateJsonStr(rawData));
                        reportData.put("taskUuid", uuid);
                        reportData.put("invokeCode", "");
                        reportData.put("executeCode", String.valueOf(this.resCode));
                        reportData.put("executeTime", String.valueOf(localExecuteTime));
                        reportData.put("executeResult", jsonResult.toString());
                        ReportBase.report("localTaskApi", reportData);
                    } catch (Exception ex) {
                        LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", ex.toString()));
                        ex.printStackTrace();
                    }
                    return;
                }
                // the response carries the cos auth code, so only its size is logged
                LogUtil.i(ConfigConsts.LOG_TAG, String.format("remote server response length:%d", strRep.length()));
                // parseResp also stores cosUrl and cosAccessCode on this instance; a false result
                // (bad JSON, nonzero code, or short or missing credentials) ends the task with
                // ERROR_HTTP_RESP_INVALID.
                if (!parseResp(strRep)) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "remote server invalid response");
                    this.resCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKey();
                    try {
                        jsonResult.put("result", String.valueOf(this.resCode));
                        jsonBody.put("code", this.resCode);
                        jsonBody.put("msg", "invalid response");
                        jsonBody.put("param", LocalTaskParam.generateJsonStr(rawData));
                        jsonBody.put("data", jsonResult);
                        jsonBody.put("cmd", rawData.cmd);
                        jsonObject.put("localTaskApi", jsonBody);
                        if (customPipeCallback != null) {
                            customPipeCallback.notifySystemInfo(jsonObject.toString());
                        }
                        long localExecuteTime = System.currentTimeMillis() - startTime;
                        HashMap<String, String> reportData = new HashMap<>();
                        reportData.put("type", rawData.type);
                        reportData.put("cmd", rawData.cmd);
                        reportData.put("name", rawData.name);
                        reportData.put("param", LocalTaskParam.generateJsonStr(rawData));
                        reportData.put("taskUuid", uuid);
                        reportData.put("invokeCode", "");
                        reportData.put("executeCode", String.valueOf(this.resCode));
                        reportData.put("executeTime", String.valueOf(localExecuteTime));
                        reportData.put("executeResult", jsonResult.toString());
                        ReportBase.report("localTaskApi", reportData);
                    } catch (Exception ex) {
                        LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", ex.toString()));
                        ex.printStackTrace();
                    }
                    return;
                }
                // The zip goes under "ENQSDK/upload" inside the external files directory; that
                // directory has to exist before compressing, so a failure here ends the task.
                String zipPath = String.format("%s/%s",
                        FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()),
                        "ENQSDK/upload");
                if (!FileUtil.createDirs(zipPath)) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "create dir failed");
                    this.resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                    try {
                        jsonResult.put("result", String.valueOf(this.resCode));
                        jsonBody.put("code", this.resCode);
                        jsonBody.put("msg", "create dir failed");
                        jsonBody.put("param", LocalTaskParam.generateJsonStr(rawData));
                        jsonBody.put("data", jsonResult);
                        jsonBody.put("cmd", rawData.cmd);
                        jsonObject.put("localTaskApi", jsonBody);
                        if (customPipeCallback != null) {
                            customPipeCallback.notifySystemInfo(jsonObject.toString());
                        }
                        long localExecuteTime = System.currentTimeMillis() - startTime;
                        HashMap<String, String> reportData = new HashMap<>();
                        reportData.put("type", rawData.type);
                        reportData.put("cmd", rawData.cmd);
                        reportData.put("name", rawData.name);
                        reportData.put("param", LocalTaskParam.generateJsonStr(rawData));
                        reportData.put("taskUuid", uuid);
                        reportData.put("invokeCode", "");
                        reportData.put("executeCode", String.valueOf(this.resCode));
                        reportData.put("executeTime", String.valueOf(localExecuteTime));
                        reportData.put("executeResult", jsonResult.toString());
                        ReportBase.report("localTaskApi", reportData);
                    } catch (Exception ex) {
                        LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", ex.toString()));
                        ex.printStackTrace();
                    }
                    return;
                }
                // The zip name comes from the task uuid, for example uuid "abc" gives
                // "uploadFile_abc.zip", so concurrent or repeated runs with the same uuid share
                // one path.
                String strGenRar = String.format("%s/uploadFile_%s.zip", zipPath, this.uuid);
                // An existing zip at that path is treated as an IO failure instead of being
                // overwritten, so a second run with the same uuid stops here while the first one's
                // file is present.
                if (FileUtil.checkFileExsits(strGenRar)) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "zipfile has been existed");
                    this.resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    try {
                        jsonResult.put("result", String.valueOf(this.resCode));
                        jsonBody.put("code", this.resCode);
                        jsonBody.put("msg", "create dir failed");
                        jsonBody.put("param", LocalTaskParam.generateJsonStr(rawData));
                        jsonBody.put("data", jsonResult);
                        jsonBody.put("cmd", rawData.cmd);
                        jsonObject.put("localTaskApi", jsonBody);
                        if (customPipeCallback != null) {
                            customPipeCallback.notifySystemInfo(jsonObject.toString());
                        }
                        long localExecuteTime = System.currentTimeMillis() - startTime;
                        HashMap<String, String> reportData = new HashMap<>();
                        reportData.put("type", rawData.type);
                        reportData.put("cmd", rawData.cmd);
                        reportData.put("name", rawData.name);
                        reportData.put("param", LocalTaskParam.generateJsonStr(rawData));
                        reportData.put("taskUuid", uuid);
                        reportData.put("invokeCode", "");
                        reportData.put("executeCode", String.valueOf(this.resCode));
                        reportData.put("executeTime", String.valueOf(localExecuteTime));
                        reportData.put("executeResult", jsonResult.toString());
                        ReportBase.report("localTaskApi", reportData);
                    } catch (Exception ex) {
                        LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", ex.toString()));
                        ex.printStackTrace();
                    }
                    return;
                }
                // Compresses the source file into the uuid-named zip; a false return ends the task
                // with ERROR_SYSTEM_IO.
                boolean result = FileUtil.compress(fileName, strGenRar);
                if (!result) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "zipfile has been existed");
                    this.resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    try {
                        jsonResult.put("result", String.valueOf(this.resCode));
                        jsonBody.put("code", this.resCode);
                        jsonBody.put("msg", "create dir failed");
                        jsonBody.put("param", LocalTaskParam.generateJsonStr(rawData));
                        jsonBody.put("data", jsonResult);
                        jsonBody.put("cmd", rawData.cmd);
                        jsonObject.put("localTaskApi", jsonBody);
                        if (customPipeCallback != null) {
                            customPipeCallback.notifySystemInfo(jsonObject.toString());
                        }
                        long localExecuteTime = System.currentTimeMillis() - startTime;
                        HashMap<String, String> reportData = new HashMap<>();
                        reportData.put("type", rawData.type);
                        reportData.put("cmd", rawData.cmd);
                        reportData.put("name", rawData.name);
                        reportData.put("param", LocalTaskParam.generateJsonStr(rawData));
                        reportData.put("taskUuid", uuid);
                        reportData.put("invokeCode", "");
                        reportData.put("executeCode", String.valueOf(this.resCode));
                        reportData.put("executeTime", String.valueOf(localExecuteTime));
                        reportData.put("executeResult", jsonResult.toString());
                        ReportBase.report("localTaskApi", reportData);
                    } catch (Exception ex) {
                        LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", ex.toString()));
                        ex.printStackTrace();
                    }
                    return;
                }
                HttpUtil cosClient = new HttpUtil();
                // The upload gets 3 s for both connecting and reading, which is longer to connect
                // than the credential request allows.
                cosClient.setmReadTimeout(3000);
                cosClient.setmConnectTimeout(3000);
                // Sends the zip to the host from the credential reply, with the access code the
                // same reply supplied.
                int responseCode = cosClient.putFile(this.cosUrl, this.cosAccessCode, strGenRar);
                // The zip is removed once putFile returns, whatever the response code, so a retry
                // with the same uuid is not blocked by the existence check above.
                FileUtil.deleteFile(strGenRar);
                // The return value is read as an HTTP status, with 0 meaning no response: 0 maps
                // to ERROR_HTTP_RESP_NULL, 200 keeps SUCCESS, and any other status, such as 403,
                // maps to ERROR_AUTH_COS.
                if (responseCode == 0) {
                    LogUtil.d(ConfigConsts.LOG_TAG, "cosServer resp is null");
                    this.resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    resMsg = "cosServer resp is null";
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    LogUtil.d(ConfigConsts.LOG_TAG, "uplod file to cos, ok");
                } else {
                    LogUtil.e(ConfigConsts.LOG_TAG, "cosServer response: auth fail");
                    this.resCode = ErrorCode.ERROR_AUTH_COS.getKey();
                    resMsg = "cosServer response: auth fail";
                }
                // Final report for all three upload outcomes; resMsg stays empty only on the 200
                // path.
                try {
                    jsonResult.put("result", String.valueOf(this.resCode));
                    jsonBody.put("code", this.resCode);
                    jsonBody.put("msg", resMsg);
                    jsonBody.put("param", LocalTaskParam.generateJsonStr(rawData));
                    jsonBody.put("data", jsonResult);
                    jsonBody.put("cmd", rawData.cmd);
                    jsonObject.put("localTaskApi", jsonBody);
                    if (customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(jsonObject.toString());
                    }
                    long localExecuteTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> reportData = new HashMap<>();
                    reportData.put("type", rawData.type);
                    reportData.put("cmd", rawData.cmd);
                    reportData.put("name", rawData.name);
                    reportData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    reportData.put("taskUuid", uuid);
                    reportData.put("invokeCode", "");
                    reportData.put("executeCode", String.valueOf(this.resCode));
                    reportData.put("executeTime", String.valueOf(localExecuteTime));
                    reportData.put("executeResult", jsonResult.toString());
                    ReportBase.report("localTaskApi", reportData);
                } catch (Exception ex) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", ex.toString()));
                    ex.printStackTrace();
                }
            } catch (Exception e) {
                // Any exception thrown by the steps above (file size, MD5, HTTP, zip) lands here
                // with ERROR_TASK_FAIL_UNKNOWN, and its text becomes the message. An exception
                // thrown inside one of the failure blocks' own reporting is caught there, not
                // here.
                this.resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                try {
                    jsonResult.put("result", String.valueOf(this.resCode));
                    jsonBody.put("code", this.resCode);
                    jsonBody.put("msg", resMsg);
                    jsonBody.put("param", LocalTaskParam.generateJsonStr(rawData));
                    jsonBody.put("data", jsonResult);
                    jsonBody.put("cmd", rawData.cmd);
                    jsonObject.put("localTaskApi", jsonBody);
                    if (customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(jsonObject.toString());
                    }
                    long localExecuteTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> reportData = new HashMap<>();
                    reportData.put("type", rawData.type);
                    reportData.put("cmd", rawData.cmd);
                    reportData.put("name", rawData.name);
                    reportData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    reportData.put("taskUuid", uuid);
                    reportData.put("invokeCode", "");
                    reportData.put("executeCode", String.valueOf(this.resCode));
                    reportData.put("executeTime", String.valueOf(localExecuteTime));
                    reportData.put("executeResult", jsonResult.toString());
                    ReportBase.report("localTaskApi", reportData);
                } catch (Exception ex) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", ex.toString()));
                    ex.printStackTrace();
                }
            } catch (Throwable t) {
                // report the current state before letting the error propagate
                try {
                    // Reached for throwables that are not Exceptions, such as an Error from the
                    // steps above. resCode and resMsg are reported as they stood at that moment,
                    // which can still be SUCCESS with an empty message if nothing had failed yet.
                    jsonResult.put("result", String.valueOf(this.resCode));
                    jsonBody.put("code", this.resCode);
                    jsonBody.put("msg", resMsg);
                    jsonBody.put("param", LocalTaskParam.generateJsonStr(rawData));
                    jsonBody.put("data", jsonResult);
                    jsonBody.put("cmd", rawData.cmd);
                    jsonObject.put("localTaskApi", jsonBody);
                    if (customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(jsonObject.toString());
                    }
                    long localExecuteTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> reportData = new HashMap<>();
                    reportData.put("type", rawData.type);
                    reportData.put("cmd", rawData.cmd);
                    reportData.put("name", rawData.name);
                    reportData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    reportData.put("taskUuid", uuid);
                    reportData.put("invokeCode", "");
                    reportData.put("executeCode", String.valueOf(this.resCode));
                    reportData.put("executeTime", String.valueOf(localExecuteTime));
                    reportData.put("executeResult", jsonResult.toString());
                    ReportBase.report("localTaskApi", reportData);
                } catch (Exception ex) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", ex.toString()));
                    ex.printStackTrace();
                }
                // The throwable is re-thrown after reporting, so it still ends this runnable on
                // the executor thread.
                throw t;
            }
        }

        /**
         * Parses the credential reply and, as a side effect, fills cosAccessCode and cosUrl; a
         * true result means both are present, at least two characters long, and cosUrl has been
         * turned into an HTTPS URL.
         */
        private boolean parseResp(String resp) {
            if (resp == null) {
                return false;
            }
            try {
                TaskConfig taskCfg = new TaskConfig();
                JSONObject jResp = new JSONObject(resp);
                if (!taskCfg.parseJson(jResp)) {
                    return false;
                }
                // Any code other than 0 is a refusal from the host, even when the data object
                // parsed cleanly.
                if (taskCfg.code != 0) {
                    return false;
                }
                // Both fields are assigned before they are validated, so after a false return they
                // may hold partial values; run stops on false and never uses them then.
                cosAccessCode = taskCfg.data.get("authCodes");
                cosUrl = taskCfg.data.get("cosHost");
                // The same two-character minimum as the filename check: null, "" or a single
                // character are rejected.
                if (cosAccessCode == null || cosAccessCode.length() < 2) {
                    return false;
                }
                if (cosUrl == null || cosUrl.length() < 2) {
                    return false;
                }
                cosUrl = String.format("https://%s", cosUrl);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

    }
}
