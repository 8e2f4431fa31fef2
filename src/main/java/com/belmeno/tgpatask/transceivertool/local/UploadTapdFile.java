/*
 * Checks a local task request that asks for log, photo and video files to be uploaded, then runs
 * the upload on a pooled background thread. exceuteLocalTask first checks the plain string params.
 * It then keeps only the listed paths that exist on disk, in three instance lists, and hands those
 * lists to an AsyncTask. The runnable empties a working folder and zips each group of files. For
 * each zip it asks the server for a storage URL and access code, then PUTs the zip there, trying
 * each network step up to three times. Logs are required, while photos and videos are optional.
 * The outcome goes to the game callback and, with zip name, size and MD5 gathered in reportData,
 * to the reporting service.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.content.Context;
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
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for the tapd upload task. The three lists below are filled by checkParamPro and
 * handed by reference to the background task, so checkParamPro must run before the task is built.
 */
public class UploadTapdFile implements ILocalTask {

    /**
     * Paths from the logPath list that existed when checked. At least one is needed for the task
     * to be queued.
     */
    private ArrayList<String> mExistLogFileList = new ArrayList<>();
    /**
     * Paths from photoPath that exist. This list may stay empty without failing the task.
     */
    private ArrayList<String> mExistPhotoFileList = new ArrayList<>();
    /**
     * Paths from videoPath that exist. Like the photo list, it may stay empty.
     */
    private ArrayList<String> mExistVideoFileList = new ArrayList<>();

    /**
     * Checks the request on the caller's thread and returns an error code at once, or queues the
     * upload and returns SUCCESS.
     */
    @Override
    public int exceuteLocalTask(com.belmeno.tgpatask.transceivertool.json.LocalTaskParam localTaskCmd,
                                String uuid,
                                VmpCallback customPipeCallback) {

        // The string params are checked first, so a missing init or field fails without touching
        // the file system.
        int checkResult = checkParam(localTaskCmd.param);
        if (checkResult != ErrorCode.SUCCESS.getKey()) {
            return checkResult;
        }

        // Fills the three instance lists as a side effect. AsyncTask below reads them, so this
        // call must come before it is built.
        checkResult = checkParamPro(localTaskCmd.paramArrayList);
        if (checkResult != ErrorCode.SUCCESS.getKey()) {
            return checkResult;
        }

        String urlPath = String.format("https://%s/%s",
            TransceiverManager.getInstance().getBaseConfig().getHost(),
            ConfigConsts.UPLOADFILE_LOCATION_TGPA);

        // The lists are passed by reference, so the runnable sees whatever they hold when it runs.
        AsyncTask asyncTask = new AsyncTask(urlPath, localTaskCmd, uuid, customPipeCallback,
            mExistLogFileList, mExistPhotoFileList, mExistVideoFileList);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);

        // SUCCESS here only means the task was accepted and queued. The real upload result arrives
        // later through the callback and the cloud report.
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Returns ERROR_PARAM_TASK_INVALID when logPath is absent or empty, and ERROR_SYSTEM_NO_FILE
     * when none of its paths exist. Missing photos or videos are only logged. For example, logPath
     * [a, b] with only b on disk keeps b and returns SUCCESS.
     */
    public int checkParamPro(HashMap<String, ArrayList<String>> paramArrayList) {
        ArrayList<String> logFileArrayList = paramArrayList.get("logPath");
        if (logFileArrayList != null && logFileArrayList.size() > 0) {
            for (int i = 0; i < logFileArrayList.size(); i++) {
                String filePath = logFileArrayList.get(i);
                boolean isExist = FileUtil.checkFileExsits(filePath);
                if (isExist) {
                    mExistLogFileList.add(filePath);
                } else {
                    LogUtil.w(ConfigConsts.LOG_TAG, "src log file is not existed, filePath: " + filePath);
                }
            }
            // Every listed log path was missing, so there is nothing required left to upload.
            if (mExistLogFileList.size() <= 0) {
                LogUtil.e(ConfigConsts.LOG_TAG, "no log file is existed!");
                return ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
            }
        } else {
            LogUtil.e(ConfigConsts.LOG_TAG, "logPath field was not found or empty!");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        // The photo list is optional. Missing entries or an absent key never change the return
        // code.
        ArrayList<String> photoFileArrayList = paramArrayList.get("photoPath");
        if (photoFileArrayList != null && photoFileArrayList.size() > 0) {
            for (int i = 0; i < photoFileArrayList.size(); i++) {
                String filePath = photoFileArrayList.get(i);
                boolean isExist = FileUtil.checkFileExsits(filePath);
                if (isExist) {
                    mExistPhotoFileList.add(filePath);
                } else {
                    LogUtil.w(ConfigConsts.LOG_TAG, "src photo file is not existed, filePath: " + filePath);
                }
            }
        } else {
            LogUtil.w(ConfigConsts.LOG_TAG, "photoPath field was not found or empty!");
        }
        // Logged as an error but not returned, so the task goes on with logs alone.
        if (mExistPhotoFileList.size() <= 0) {
            LogUtil.e(ConfigConsts.LOG_TAG, "no photo file is existed!");
        }

        // Video paths are handled the same way as photos: filtered, logged, never fatal.
        ArrayList<String> videoFileArrayList = paramArrayList.get("videoPath");
        if (videoFileArrayList != null && videoFileArrayList.size() > 0) {
            for (int i = 0; i < videoFileArrayList.size(); i++) {
                String filePath = videoFileArrayList.get(i);
                boolean isExist = FileUtil.checkFileExsits(filePath);
                if (isExist) {
                    mExistVideoFileList.add(filePath);
                } else {
                    LogUtil.w(ConfigConsts.LOG_TAG, "src video file is not existed, filePath: " + filePath);
                }
            }
        } else {
            LogUtil.w(ConfigConsts.LOG_TAG, "videoPath field was not found or is empty!");
        }
        if (mExistVideoFileList.size() <= 0) {
            LogUtil.e(ConfigConsts.LOG_TAG, "no video file is existed!");
        }

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Needs all seven keys to map to non-null values, but their contents are not checked. They are
     * later copied into every token request. A missing app context is reported before any key is
     * looked at.
     */
    @Override
    public int checkParam(HashMap<String, String> param) {
        Context appContext = TransceiverManager.getInstance().getAppContext();
        if (appContext == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        if (param.get("apkVersion") == null ||
            param.get("resVersion") == null ||
            param.get("pipelineName") == null ||
            param.get("buildID") == null ||
            param.get("testerName") == null ||
            param.get("testerAccount") == null ||
            param.get("openID") == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "param field is not all matched! ple check!");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Holds a decoded server reply shaped {code, errmsg, data:{...}}. code stays -1 if parsing
     * fails before it is read.
     */
    static class TaskConfig {
        int code = -1;
        String message = "";
        HashMap<String, String> data = new HashMap<>();

        /**
         * Returns false when code, errmsg or data is missing or of the wrong type. Fields read
         * before that point keep their new values. Null entries inside data are skipped, and every
         * other value is stored as its string form, so numbers become text.
         */
        boolean parseJson(JSONObject jsonObj) {
            try {
                code = jsonObj.getInt("code");
                message = jsonObj.getString("errmsg");

                JSONObject dataJsonObj = jsonObj.getJSONObject("data");
                for (Iterator<String> it = dataJsonObj.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (!dataJsonObj.isNull(key)) {
                        data.put(key, dataJsonObj.getString(key));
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
     * Upload target from the token reply: url receives the PUT, and accessCode is sent with it.
     */
    private static class CosInfo {
        public String url;
        public String accessCode;

        public CosInfo(String url, String access) {
            this.url = url;
            this.accessCode = access;
        }
    }

    /**
     * Runnable that does the work off the caller's thread. taskExecuteResult is written by several
     * helpers along the way, and whatever it holds when the finally block runs is what gets
     * reported.
     */
    private static class AsyncTask implements Runnable {

        /**
         * Relative to the app's external files folder. Every zip is written here, and the folder
         * is emptied at the start of each run.
         */
        private static final String TAPD_UPLOAD_DIR = "TGPA/ENQ/tapdUpload";

        private String urlPath;
        private LocalTaskParam localParam;
        private String uuid;
        /**
         * May be null. reportTaskExecuteResult2Game then only logs.
         */
        private VmpCallback customPipeCallback;
        /**
         * Set by run, and also by tryGetCosInfo and uploadFile2Cos when they fail. Writes made
         * later in run replace those values.
         */
        private LocalTaskResult taskExecuteResult;
        /**
         * Milliseconds from the start of run to the finally block, reported as executeTime.
         */
        private long taskExecuteTime = 0;
        private ArrayList<String> existLogFileList;
        private ArrayList<String> existPhotoFileList;
        private ArrayList<String> existVideoFileList;

        //上传文件信息
        private HashMap<String, String> reportData = new HashMap<String, String>() {
            {
                // Every key starts as an empty string, so the cloud report carries them all even
                // when a group is skipped or fails early. The ZipCosPath keys are added only after
                // a target URL is obtained.
                put("exsitLogFiles", "");
                put("logZipName", "");
                put("logZipSize", "");
                put("logZipMD5", "");

                put("exsitPhotoFiles", "");
                put("photoZipName", "");
                put("photoZipSize", "");
                put("photoZipMD5", "");

                put("exsitVideoFiles", "");
                put("videoZipName", "");
                put("videoZipSize", "");
                put("videoZipMD5", "");

            }
        };

        public AsyncTask(String urlPath, LocalTaskParam localParam, String uuid,
                         VmpCallback cb, ArrayList<String> logFileList,
                         ArrayList<String> photoFileList, ArrayList<String> videoFileList) {
            this.urlPath = urlPath;
            this.localParam = localParam;
            this.uuid = uuid;
            this.customPipeCallback = cb;
            this.existLogFileList = logFileList;
            this.existPhotoFileList = photoFileList;
            this.existVideoFileList = videoFileList;
        }

        @Override
        public void run() {
            // The start time is taken before the try, so the finally block can time failed runs
            // too.
            long executeStartTime = System.currentTimeMillis();
            try {
                // Must succeed before any zipping, since each zip is written into this folder.
                boolean status = prepareUploadDir();
                if (!status) {
                    taskExecuteResult = new LocalTaskResult(
                        ErrorCode.ERROR_SYSTEM_NO_FILE, "create enq tapd dir failed");
                    return;
                }

                // An empty log list ends the run with ERROR_SYSTEM_NO_FILE before anything is
                // zipped.
                if (existLogFileList.size() <= 0) {
                    taskExecuteResult = new LocalTaskResult(
                        ErrorCode.ERROR_SYSTEM_NO_FILE, "no log file is existed!");
                    return;
                }
                // The log upload is the only step whose failure ends the task with that step's own
                // error code.
                LocalTaskResult ret = uploadLog2Cos();
                if (ret.errorCode != ErrorCode.SUCCESS) {
                    taskExecuteResult = ret;
                    return;
                }
                LogUtil.d(ConfigConsts.LOG_TAG, "upload all log files to cos success!");

                // Photo and video results only affect logging. The run still ends with SUCCESS
                // once the logs are uploaded.
                if (existPhotoFileList.size() <= 0) {
                    LogUtil.d(ConfigConsts.LOG_TAG, "no photo file is exist!");
                } else {
                    status = uploadPhoto2Cos();
                    if (status) {
                        LogUtil.d(ConfigConsts.LOG_TAG, "upload all photo files to cos success!");
                    } else {
                        LogUtil.d(ConfigConsts.LOG_TAG, "upload all photo files to cos failed!");
                    }
                }

                if (existVideoFileList.size() <= 0) {
                    LogUtil.d(ConfigConsts.LOG_TAG, "no video file is exist!");
                } else {
                    status = uploadVideo2Cos();
                    if (status) {
                        LogUtil.d(ConfigConsts.LOG_TAG, "upload all video files to cos success!");
                    } else {
                        LogUtil.d(ConfigConsts.LOG_TAG, "upload all video files to cos failed!");
                    }
                }
                // Replaces any failure result set by the photo or video helpers.
                taskExecuteResult = new LocalTaskResult(
                    ErrorCode.SUCCESS, "execute tapd task success!");
            } catch (Exception e) {
                // Any unexpected exception, including one from the zip or hash helpers, becomes
                // ERROR_TASK_FAIL_UNKNOWN with the exception text as its description.
                taskExecuteResult = new LocalTaskResult(
                    ErrorCode.ERROR_TASK_FAIL_UNKNOWN, e.toString());
            } finally {
                // Reporting runs on every path, including the early returns. It has its own catch
                // so that nothing thrown here escapes the runnable.
                try {
                    taskExecuteTime = System.currentTimeMillis() - executeStartTime;
                    LogUtil.d(ConfigConsts.LOG_TAG, "execute task for tapd finished! code: "
                        + taskExecuteResult.errorCode.getKeyStr()
                        + " , desc: " + taskExecuteResult.errorDesc);
                    LogUtil.d(ConfigConsts.LOG_TAG, "execute task for tapd finished! total time: " + taskExecuteTime);
                    // The game callback goes first, then the cloud report. Both read
                    // taskExecuteResult and taskExecuteTime as set just above.
                    reportTaskExecuteResult2Game();

                    reportTaskExecuteResult2Cloud();
                } catch (Throwable tx) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", tx.toString()));
                    tx.printStackTrace();
                }
            }
        }

        /**
         * Same steps as uploadLog2Cos (zip, measure, fetch target, upload) but returns only true
         * or false and skips the network refresh. The zip is deleted only after a successful
         * upload, so a failed one stays in the folder until the next run clears it.
         */
        private boolean uploadPhoto2Cos() {
            reportData.put("exsitPhotoFiles", existPhotoFileList.toString());

            // The name embeds the task uuid, so uuid abc gives uploadPhotoFile_abc.zip and zips
            // from different tasks do not collide.
            String photoZipName = String.format("uploadPhotoFile_%s.zip", uuid);
            String photoZipPath = prepareTestFiles2Zip(existPhotoFileList, photoZipName);
            boolean blFileExist = FileUtil.checkFileExsits(photoZipPath);
            if (!blFileExist) {
                LogUtil.e(ConfigConsts.LOG_TAG, "compress photo files to zip error!");
                return false;
            }

            // Size and MD5 are stored in reportData and also sent in the token request for this
            // zip.
            long photoZipSize = FileUtil.getFileSize(photoZipPath);
            String photoZipMD5 = CosSigUtil.getFileMD5(photoZipPath);
            reportData.put("photoZipName", photoZipName);
            reportData.put("photoZipSize", String.valueOf(photoZipSize));
            reportData.put("photoZipMD5", photoZipMD5);

            // 尝试从服务器获取，并创建http client
            CosInfo photoCosInfo = prepareCosInfo(photoZipName, photoZipSize, photoZipMD5);
            if (photoCosInfo == null) {
                LogUtil.e(ConfigConsts.LOG_TAG, "get photo cosinfo from server failed!");
                return false;
            }

            reportData.put("photoZipCosPath", photoCosInfo.url);

            // 尝试上传zip包到服务器，并创建http client
            boolean photo_result = tryUploadFiles2Cos(photoZipPath, photoCosInfo);
            if (!photo_result) {
                Log.e(ConfigConsts.LOG_TAG, "upload photo zip file to cos try 3 times failed! " +
                    "ple manual upload it, path: " + photoZipPath);
                return false;
            }

            // 删除临时zip文件
            FileUtil.deleteFile(photoZipPath);
            return true;
        }

        /**
         * Mirrors uploadPhoto2Cos for the video list, writing the video keys of reportData.
         */
        private boolean uploadVideo2Cos() {
            reportData.put("exsitVideoFiles", existVideoFileList.toString());

            String videoZipName = String.format("uploadVideoFile_%s.zip", uuid);
            String videoZipPath = prepareTestFiles2Zip(existVideoFileList, videoZipName);
            boolean blFileExist = FileUtil.checkFileExsits(videoZipPath);
            if (!blFileExist) {
                LogUtil.e(ConfigConsts.LOG_TAG, "compress video files to zip error!");
                return false;
            }

            long videoZipSize = FileUtil.getFileSize(videoZipPath);
            String videoZipMD5 = CosSigUtil.getFileMD5(videoZipPath);
            reportData.put("videoZipName", videoZipName);
            reportData.put("videoZipSize", String.valueOf(videoZipSize));
            reportData.put("videoZipMD5", videoZipMD5);

            // 尝试从服务器获取，并创建http client
            CosInfo videoCosInfo = prepareCosInfo(videoZipName, videoZipSize, videoZipMD5);
            if (videoCosInfo == null) {
                LogUtil.e(ConfigConsts.LOG_TAG, "get video cos info from server failed!");
                return false;
            }

            reportData.put("videoZipCosPath", videoCosInfo.url);

            // 尝试上传zip包到服务器，并创建http client
            boolean video_result = tryUploadFiles2Cos(videoZipPath, videoCosInfo);
            if (!video_result) {
                Log.e(ConfigConsts.LOG_TAG, "upload video zip file to cos try 3 times failed! " +
                    "ple manual upload it, path: " + videoZipPath);
                return false;
            }

            // 删除临时zip文件
            FileUtil.deleteFile(videoZipPath);
            return true;
        }

        /**
         * Maps each failing step to its own code: ERROR_SYSTEM_COMPRESS when the zip is missing,
         * ERROR_HTTP_RESP_NULL when no target could be obtained, and ERROR_HTTP_UPLOAD_TIMEOUT
         * after three failed PUTs.
         */
        private LocalTaskResult uploadLog2Cos() {
            reportData.put("exsitLogFiles", existLogFileList.toString());

            // 压缩log文件
            String logZipName = String.format("uploadLogFile_%s.zip", uuid);
            String logZipPath = prepareTestFiles2Zip(existLogFileList, logZipName);
            // Whether the zip file exists is what decides if compression succeeded.
            boolean blFileExist = FileUtil.checkFileExsits(logZipPath);
            if (!blFileExist) {
                LogUtil.e(ConfigConsts.LOG_TAG, "compress log files to zip error! filename: " + logZipName);
                return new LocalTaskResult(ErrorCode.ERROR_SYSTEM_COMPRESS, "zip files error! filename: " + logZipName);
            }

            long logZipSize = FileUtil.getFileSize(logZipPath);
            String logZipMD5 = CosSigUtil.getFileMD5(logZipPath);
            reportData.put("logZipName", logZipName);
            reportData.put("logZipSize", String.valueOf(logZipSize));
            reportData.put("logZipMD5", logZipMD5);

            // 刷新一下网络信息
            TransceiverManager.getInstance().refreshNetworkInfo();

            // 尝试从服务器获取，并创建http client
            CosInfo logCosInfo = prepareCosInfo(logZipName, logZipSize, logZipMD5);
            // A null target comes either from three empty responses or from a reply that failed
            // parsing.
            if (logCosInfo == null) {
                LogUtil.e(ConfigConsts.LOG_TAG, "get log cosinfo from server failed!");
                return new LocalTaskResult(
                    ErrorCode.ERROR_HTTP_RESP_NULL, "get log cosinfo from server failed!");
            }

            reportData.put("logZipCosPath", logCosInfo.url);

            // 尝试上传zip包到服务器，并创建http client
            boolean result = tryUploadFiles2Cos(logZipPath, logCosInfo);
            if (!result) {
                LogUtil.e(ConfigConsts.LOG_TAG, "upload log zip file to cos try 3 times failed! " +
                    "ple manual upload it, path: " + logZipPath);
                return new LocalTaskResult(
                    ErrorCode.ERROR_HTTP_UPLOAD_TIMEOUT, "upload log zip file to cos try 3 times failed!");
            }

            // 删除临时zip文件
            FileUtil.deleteFile(logZipPath);
            return new LocalTaskResult(ErrorCode.SUCCESS, "upload log zip file to cos success!");
        }

        /**
         * If the folder already exists, it is cleared with FileUtil.clearFiles and true is
         * returned. Otherwise the result of createDirs is returned.
         */
        private boolean prepareUploadDir() {
            Context context = TransceiverManager.getInstance().getAppContext();
            String appExDir = FileUtil.getExFileDir(context);
            String zipDirPath = String.format("%s/%s", appExDir, TAPD_UPLOAD_DIR);
            boolean blDirExsit = FileUtil.checkDirExsits(zipDirPath);
            if (blDirExsit) {
                FileUtil.clearFiles(zipDirPath, 1);
                return true;
            } else {
                return FileUtil.createDirs(zipDirPath);
            }
        }

        /**
         * Returns the full zip path, such as <external
         * dir>/TGPA/ENQ/tapdUpload/uploadLogFile_<uuid>.zip, or null when compression reports
         * failure.
         */
        private String prepareTestFiles2Zip(ArrayList<String> srcFiles, String destFileName) {
            //压缩zip文件
            Context context = TransceiverManager.getInstance().getAppContext();
            String appExDir = FileUtil.getExFileDir(context);
            String zipFilePath = String.format("%s/%s/%s", appExDir, TAPD_UPLOAD_DIR, destFileName);
            boolean status = FileUtil.compressMultiFiles(srcFiles, zipFilePath);
            if (!status) {
                return null;
            }
            return zipFilePath;
        }

        /**
         * Makes up to three attempts, but only a null response triggers a retry. The first
         * non-null response is parsed and its result returned, so a reply with a nonzero code or
         * bad fields gives null with no further tries.
         */
        private CosInfo prepareCosInfo(String zipFileName, long zipFileSize, String zipFileMD5) {
            for (int i = 0; i < 3; ++i) {

                String respData = tryGetCosInfo(zipFileName, zipFileSize, zipFileMD5);

                // 网络请求异常，获取response为null，重试
                if (respData == null) {
                    LogUtil.d(ConfigConsts.LOG_TAG, "get tapd cos token response null! times:" + (i + 1));
                    continue;
                }

                LogUtil.i(ConfigConsts.LOG_TAG, String.format("remote server response: %s", respData));
                return parseGetFileTokenResp(respData);
            }
            LogUtil.e(ConfigConsts.LOG_TAG, "get tapd cos token failed!");
            return null;
        }

        /**
         * Copies the task's string params and adds filename, filesize and md5, so localParam.param
         * is left unchanged. When the request body cannot be built, it also sets taskExecuteResult
         * before returning null.
         */
        private String tryGetCosInfo(String zipFileName, long zipFileSize, String zipFileMD5) {
            // 生成Http请求的数据
            HashMap<String, String> customPipeParam = new HashMap<>(localParam.param);

            customPipeParam.put("filename", zipFileName);
            customPipeParam.put("filesize", String.valueOf(zipFileSize));
            customPipeParam.put("md5", zipFileMD5);

            CustomPipeReq customPipeReq = new CustomPipeReq(customPipeParam);
            String requestData = customPipeReq.generatePostParam();

            if (requestData == null) {
                LogUtil.e(ConfigConsts.LOG_TAG, "generate requestData failed");
                taskExecuteResult = new LocalTaskResult(
                    ErrorCode.ERROR_PARAM_REQ_INVALID, "generate requestData failed");
                return null;
            }

            LogUtil.i(ConfigConsts.LOG_TAG, String.format("request remote server Data: %s", requestData));

            // 尝试向上传服务器发起请求，获取文件钥匙
            HttpUtil postClient = new HttpUtil();
            // A 1 s connect timeout and a 3 s read timeout keep each of the three attempts short.
            postClient.setmConnectTimeout(1000);
            postClient.setmReadTimeout(3000);
            return postClient.post(urlPath, requestData);
        }

        /**
         * Retries the PUT up to three times with no pause and stops at the first success.
         */
        private boolean tryUploadFiles2Cos(String logZipPath, CosInfo cosInfo) {
            for (int i = 0; i < 3; ++i) {
                boolean result = uploadFile2Cos(logZipPath, cosInfo);
                if (result) {
                    return true;
                }
                LogUtil.e(ConfigConsts.LOG_TAG, "upload files to cos failed! times: " + (i + 1));
            }
            return false;
        }

        /**
         * Reads putFile's return as a status: 0 means no response, 200 means success, and any
         * other value is treated as an auth failure. Failures also record taskExecuteResult.
         */
        private boolean uploadFile2Cos(String zipFilePath, CosInfo cosInfo) {
            // 尝试向上传服务器发起请求，上传文件
            HttpUtil uploadClient = new HttpUtil();
            uploadClient.setmReadTimeout(3000);
            uploadClient.setmConnectTimeout(3000);
            int uploadCode = uploadClient.putFile(cosInfo.url, cosInfo.accessCode, zipFilePath);
            if (uploadCode == 0) {
                LogUtil.d(ConfigConsts.LOG_TAG, "cosServer resp is null");
                taskExecuteResult = new LocalTaskResult(
                    ErrorCode.ERROR_HTTP_RESP_NULL, "cosServer resp is null");
                return false;
            } else if (uploadCode == 200) {
                LogUtil.d(ConfigConsts.LOG_TAG, "upload file to cos ok");
                return true;
            } else {
                LogUtil.e(ConfigConsts.LOG_TAG, "cosServer response: auth fail");
                taskExecuteResult = new LocalTaskResult(
                    ErrorCode.ERROR_AUTH_COS, "cosServer response: auth fail");
                return false;
            }
        }

        /**
         * Accepts only replies with code 0 where data.authCodes and data.cosHost are each at least
         * two characters long. Any other shape, or malformed JSON, gives null.
         */
        private CosInfo parseGetFileTokenResp(String respData) {
            if (respData == null) {
                return null;
            }

            // 处理返回结果
            JSONObject resp = null;
            try {
                TaskConfig respConfig = new TaskConfig();
                resp = new JSONObject(respData);

                if (!respConfig.parseJson(resp)) {
                    return null;
                }

                // A nonzero server code means the request was refused, so nothing from data is
                // used.
                if (respConfig.code != 0) {
                    return null;
                }

                String cosAccessCode = respConfig.data.get("authCodes");
                String cosUrl = respConfig.data.get("cosHost");
                if (cosAccessCode == null || cosAccessCode.length() < 2) {
                    return null;
                }

                if (cosUrl == null || cosUrl.length() < 2) {
                    return null;
                }

                return new CosInfo(cosUrl, cosAccessCode);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Posts to the main looper because a Toast must be shown from the UI thread, while run
         * executes on a pool thread.
         */
        private void showTaskExecuteResultByToast(LocalTaskResult taskResult) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String resultData = String.format(
                        Locale.ENGLISH,
                        "tapd result: %d, desc: %s",
                        taskResult.errorCode.getKey(),
                        taskResult.errorDesc);
                    Toast.makeText(TransceiverManager.getInstance().getAppContext(), resultData, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Builds {localTaskApi:{data:{result}, code, msg, param, cmd}} and passes it as a string
         * to the callback. Any exception while building it is logged and swallowed, so the cloud
         * report still runs.
         */
        private void reportTaskExecuteResult2Game() {
            try {
                // The Toast is shown only when the control config enables it.
                if (TransceiverManager.getInstance().getControlConfig().getLocalTaskShowToastAvailable()) {
                    showTaskExecuteResultByToast(taskExecuteResult);
                }

                JSONObject jsonData = new JSONObject();
                JSONObject callbackData = new JSONObject();
                JSONObject detailData = new JSONObject();

                callbackData.put("result", taskExecuteResult.errorCode.getKeyStr());

                detailData.put("data", callbackData);
                detailData.put("code", taskExecuteResult.errorCode.getKeyStr());
                detailData.put("msg", taskExecuteResult.errorDesc);
                detailData.put("param", LocalTaskParam.generateJsonStr(localParam));
                detailData.put("cmd", localParam.cmd);

                jsonData.put("localTaskApi", detailData);

                if (customPipeCallback != null) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "callback data for game data: " + jsonData.toString());
                    customPipeCallback.notifySystemInfo(jsonData.toString());
                } else {
                    LogUtil.e(ConfigConsts.LOG_TAG, "callback data for game failed, callback is null!");
                }
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, "make report data for game exception!");
            }
        }

        /**
         * Starts from a copy of reportData, so the task fields and result can be added without
         * changing it. The same map goes to both ReportBase.report and report2SelfServer under the
         * event name localTaskApiTapd.
         */
        public void reportTaskExecuteResult2Cloud() {
            try {
                HashMap<String, String> msg = new HashMap<>(reportData);

                msg.put("type", localParam.type);
                msg.put("cmd", localParam.cmd);
                msg.put("name", localParam.name);
                msg.put("param", LocalTaskParam.generateJsonStr(localParam));
                msg.put("taskUuid", uuid);
                msg.put("invokeCode", "");
                // executeCode and executeResult both come from the final error code, and
                // executeTime is the duration measured in run.
                msg.put("executeCode", taskExecuteResult.errorCode.getKeyStr());
                msg.put("executeTime", String.valueOf(taskExecuteTime));

                JSONObject callbackData = new JSONObject();
                callbackData.put("result", taskExecuteResult.errorCode.getKeyStr());
                msg.put("executeResult", callbackData.toString());

                ReportBase.report("localTaskApiTapd", msg);
                ReportBase.getInstance().report2SelfServer("localTaskApiTapd", msg);
            } catch (Throwable e) {
                LogUtil.d(ConfigConsts.LOG_TAG, "report task execute result exception!");
            }
        }
    }
}
