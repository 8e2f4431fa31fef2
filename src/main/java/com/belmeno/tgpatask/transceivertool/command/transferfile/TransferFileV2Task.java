/*
 * Checks a file-transfer request's parameters, collects the files whose last-modified time falls
 * in a time window, and splits them into upload sub-tasks queued on the TransceiverManager.
 * checkParamValid must run before executeTask, because it fills the *Param fields that prepare and
 * the file search read. executeTask runs prepare (task-type and path checks), gathers and sorts
 * the files newest first, trims them to maxFileNum, then groups them. Files over 80 MB each get
 * their own sub-task, while smaller ones are batched. Each sub-task uses the next auth code from
 * the ";;"-separated list, starting at index 1. The result map carries the reporting fields, and
 * its event_code and event_total_time are always written in executeTask's finally block.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class TransferFileV2Task extends TNetCommandTask {
    /**
     * The fields below are filled by checkParamValid from the request map and stay at these
     * defaults until it runs.
     */
    private String urlParam = "";
    private String logPathParam = "";
    private String authCodesParam = "";
    private String destNameParam = "";
    private long startTimeParam = 0;
    private long endTimeParam = 0;
    private int maxFileNumParam = 0;

    /**
     * 7 * 24 * 3600 * 1000 = 604,800,000 ms, the default width of the modification-time window.
     */
    private static final long DEFAULT_FILE_MODIFY_TIME_INTERVAL = 7 * 24 * 3600 * 1000L;
    /**
     * 80 * 1024 * 1024 = 83,886,080 bytes, the size limit that decides whether a file travels
     * alone or in a batch.
     */
    private static final long DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE = 80 * 1024 * 1024L;
    /**
     * More matched files than this fails the whole task instead of trimming the list.
     */
    private static final int DEFAUT_TOTAL_FILE_MAX_NUM = 100;
    /**
     * A batch of small files is flushed once it holds this many files.
     */
    private static final int DEFAUT_TASK_FILE_MAX_NUM = 20;

    /**
     * The request map is copied into data, so the defaults checkParamValid writes go to this copy.
     * Every reporting key is preset to an empty string so it exists even when the task fails
     * early.
     */
    public TransferFileV2Task(String name, long taskID, String type, Map<String, String> msg, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;
        this.result = new HashMap<>();
        this.data = new HashMap<>();
        this.data.putAll(msg);

        this.result.put("taskScene", taskScene);
        this.result.put("taskid", String.valueOf(taskID));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type", name);
        this.result.put("network_type", "");
        this.result.put("client_addr", "");
        this.result.put("filename", "");
        this.result.put("filesize", "");
        this.result.put("client_path", "");
        this.result.put("server_path", "");
        this.result.put("upload_time", "");
        this.result.put("event_code", "");
        this.result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        // The start stamp is read again in finally to compute event_total_time, including on early
        // returns.
        long startTimeStamp = System.currentTimeMillis();
        try {
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), startTimeStamp));
            ErrorCode pResult = prepare();
            if (pResult != ErrorCode.SUCCESS) {
                status = TaskStatus.FAILED.getKey();
                errorCode = pResult.getKey();
                return;
            }

            // Uses the resolved absolute path and the clamped window from checkParamValid.
            ArrayList<UploadFileInfo> fileList = getUploadFileList(logPathParam, startTimeParam, endTimeParam);
            if (fileList.size() == 0) {
                LogUtil.debug("TaskId=%d Failed: Get src filelist is empty", taskID);
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getKey();
                return;
            }

            // Checked before trimming, so 101 matches fail even when maxFileNum would keep only
            // 10.
            if (fileList.size() > DEFAUT_TOTAL_FILE_MAX_NUM) {
                LogUtil.debug("TaskId=%d Failed: Get src filelist is too large, more then 100.", taskID);
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                return;
            }

            // Compares o2 to o1 to get newest-first order: modify times 200 and 100 sort as 200,
            // 100.
            class FileModifyTimeComparator implements Comparator<UploadFileInfo> {
                public int compare(UploadFileInfo o1, UploadFileInfo o2) {
                    return Long.compare(o2.modifyTime, o1.modifyTime);
                }
            }

            Collections.sort(fileList, new FileModifyTimeComparator());

            // Keeps the newest maxFileNumParam entries, which checkParamValid sets between 1 and
            // 10.
            if (fileList.size() > maxFileNumParam) {
                fileList.subList(maxFileNumParam, fileList.size()).clear();
            }

            LogUtil.debug("TaskId=%d, all file name: %s.", taskID, UploadFileInfo.getAllFileName(fileList));

            long fileNotCompressMaxSize = Math.max(getAllFileSize(fileList) / 10, DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE);
            ArrayList<UploadFileInfo> destFileList = null;
            // Code 0 is never used, and sub-tasks take codes from index 1. For example, "x;;a;;b"
            // gives ["x","a","b"], which allows two sub-tasks. With no ";;" the loop breaks at
            // once, no sub-task is queued, and the task still ends DONE.
            String[] authCodeArrays = authCodesParam.split(";;");
            int authCodeIndex = 1;

            long modifySizeList = 0;
            for (int i = 0; i < fileList.size(); ++i) {
                // Each sub-task needs its own auth code, so files left after the codes run out are
                // not sent.
                if (authCodeIndex > authCodeArrays.length - 1) {
                    break;
                }

                // A null list means the previous batch was handed to a sub-task, so a fresh batch
                // and size counter start here.
                if (destFileList == null) {
                    destFileList = new ArrayList<>();
                    modifySizeList = 0;
                }

                UploadFileInfo fileInfo = fileList.get(i);

                long fileSize = fileInfo.fileSize;
                // A large file is queued alone, with logPath set to that file's own path. Any open
                // batch of small files stays open and keeps growing.
                if (fileSize > DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE) {
                    ArrayList<UploadFileInfo> oneFileInfo = new ArrayList<>();
                    oneFileInfo.add(fileInfo);
                    String authCode = authCodeArrays[authCodeIndex];
                    // The auth-code index is the suffix, so names stay unique per sub-task:
                    // "logs_1", "logs_2", and so on.
                    String destName = String.format(Locale.ENGLISH, "%s_%d", destNameParam, authCodeIndex);
                    String logPath = fileInfo.fileHandle.getPath();
                    // Each sub-task gets its own copy of the request map with its own authCode,
                    // destName and logPath.
                    Map<String, String> msg = new HashMap<>(data);
                    msg.put("authCode", authCode);
                    msg.put("destName", destName);
                    msg.put("logPath", logPath);
                    TransceiverManager.getInstance().addTaskList(
                            -1,
                            new TransferFileV2SubTask(name, taskID, "log", msg, taskScene, oneFileInfo)
                    );
                    LogUtil.debug("TaskId=%d add task: logPath=%s,destName=%s", taskID, logPath, destName);

                    authCodeIndex++;
                } else {
                    modifySizeList += fileInfo.fileSize;
                    destFileList.add(fileInfo);
                    // The size test runs after adding the file, so a batch can pass 80 MB. A 50 MB
                    // file and then a 40 MB file flush together as 90 MB.
                    if (modifySizeList > DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE || destFileList.size() >= DEFAUT_TASK_FILE_MAX_NUM) {
                        String authCode = authCodeArrays[authCodeIndex];
                        String destName = String.format(Locale.ENGLISH, "%s_%d", destNameParam, authCodeIndex);
                        String logPath = logPathParam;
                        Map<String, String> msg = new HashMap<>(data);
                        msg.put("authCode", authCode);
                        msg.put("destName", destName);
                        msg.put("logPath", logPath);
                        TransceiverManager.getInstance().addTaskList(
                                -1,
                                new TransferFileV2SubTask(name, taskID, "log", msg, taskScene, destFileList)
                        );

                        LogUtil.debug("TaskId=%d add task: logPath=%s,destName=%s", taskID, logPath, destName);

                        authCodeIndex++;
                        // The sub-task keeps the list it was given. Nulling the reference makes
                        // the next small file start a new list instead of adding to that one.
                        destFileList = null;
                    }
                }
            }

            // Flushes the final partial batch. The index is checked again because the loop may
            // have ended right after a flush used the last code.
            if (destFileList != null && destFileList.size() > 0 && authCodeIndex < authCodeArrays.length) {
                String authCode = authCodeArrays[authCodeIndex];
                String destName = String.format(Locale.ENGLISH, "%s_%d", destNameParam, authCodeIndex);
                String logPath = logPathParam;
                Map<String, String> msg = new HashMap<>(data);
                msg.put("authCode", authCode);
                msg.put("destName", destName);
                msg.put("logPath", logPath);
                TransceiverManager.getInstance().addTaskList(
                        -1,
                        new TransferFileV2SubTask(name, taskID, "log", msg, taskScene, destFileList)
                );

                LogUtil.debug("TaskId=%d add task: logPath=%s,destName=%s", taskID, logPath, destName);
            }

            // DONE means the sub-tasks were queued, not that any upload finished.
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.debug("TaskId=%d Fail:%s", taskID, e.toString());
        } finally {
            long costTime = System.currentTimeMillis() - startTimeStamp;
            LogUtil.debug("TaskId=%d End, total time: %d", taskID, costTime);
            result.put("event_code", String.valueOf(errorCode));
            result.put("event_total_time", String.valueOf(costTime));
        }
    }

    /**
     * Fails if this task type is missing from the configured release list, or if the path fails
     * checkFileGDPR. On success it fills the path and network fields of the result.
     */
    private ErrorCode prepare() {
        //任务类型控制
        if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
            LogUtil.e(tag, String.format("forbidden task type %s", type));
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE;
        }

        //GDPR
        if (!checkFileGDPR(logPathParam)) {
            LogUtil.debug("TaskId=%d Failed: checkFileGDPR fail", taskID);
            return ErrorCode.ERROR_PRIVATE_FILE;
        }

        // Reports the raw logPath from the request, which may be relative, not the resolved
        // logPathParam.
        result.put("filename", data.get("logPath"));
        result.put("client_path", data.get("logPath"));
        result.put("server_path", data.get("destName"));
        result.put("network_type", TransceiverManager.getInstance().netaccesstype);
        result.put("client_addr", TransceiverManager.getInstance().localIp4);

        return ErrorCode.SUCCESS;
    }

    @Override
    public boolean checkParamValid() {
        if (this.data == null) {
            return false;
        }

        if (!this.data.containsKey("type")) {
            return false;
        }

        if (this.data.containsKey("logPath")
                && this.data.get("logPath") != null
                && this.data.get("logPath").length() >= 1) {
            String logPath = this.data.get("logPath");

            // A relative path such as "logs/app.log" becomes "<external files dir>/logs/app.log".
            if (logPath.startsWith("/")) {
                this.logPathParam = logPath;
            } else {
                //相对路径,拼上Android路径
                this.logPathParam = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()) + File.separator + logPath;
            }

            long currentTime = System.currentTimeMillis();
            try {
                // An endTime in the future is clamped to now, and a missing endTime means now.
                if (this.data.containsKey("endTime")) {
                    long time = Long.parseLong(this.data.get("endTime"));
                    if (time > currentTime) {
                        this.endTimeParam = currentTime;
                    } else {
                        this.endTimeParam = time;
                    }
                } else {
                    this.endTimeParam = currentTime;
                }

                if (this.data.containsKey("startTime")) {
                    long time = Long.parseLong(this.data.get("startTime"));
                    // A startTime missing or not before the end falls back to 7 days earlier. An
                    // end of 1,000,000,000,000 gives a start of 999,395,200,000.
                    if (time >= this.endTimeParam) {
                        this.startTimeParam = this.endTimeParam - DEFAULT_FILE_MODIFY_TIME_INTERVAL;
                    } else {
                        this.startTimeParam = time;
                    }

                } else {
                    this.startTimeParam = this.endTimeParam - DEFAULT_FILE_MODIFY_TIME_INTERVAL;
                }
            } catch (Exception e) {
                // On a parse failure, the parameters are rejected.
                LogUtil.debug("parse start/end time exception!");
                return false;
            }

            try {
                // A missing maxFileNum makes parseInt(null) throw. Like a value outside 1..10, it
                // becomes 10.
                int maxFileNum = Integer.parseInt(this.data.get("maxFileNum"));
                if (maxFileNum >= 1 && maxFileNum <= 10) {
                    this.maxFileNumParam = maxFileNum;
                } else {
                    this.data.put("maxFileNum", String.valueOf(10));
                    this.maxFileNumParam = 10;
                }
            } catch (Exception e) {
                this.data.put("maxFileNum", String.valueOf(10));
                this.maxFileNumParam = 10;
            }

            if (!this.data.containsKey("authCodes")
                    || this.data.get("authCodes") == null
                    || this.data.get("authCodes").length() < 1) {
                return false;
            }

            this.authCodesParam = this.data.get("authCodes");

            if (!this.data.containsKey("url")
                    || this.data.get("url") == null
                    || this.data.get("url").length() < 1) {
                return false;
            }

            this.urlParam = this.data.get("url");

            if (!this.data.containsKey("destName")
                    || this.data.get("destName") == null
                    || this.data.get("destName").length() < 1) {
                return false;
            }

            this.destNameParam = this.data.get("destName");

            // A missing or empty bucket takes the configured default instead of failing
            // validation.
            if (!this.data.containsKey("bucket")
                    || this.data.get("bucket") == null
                    || this.data.get("bucket").length() < 1) {
                this.data.put("bucket", ConfigConsts.COS_DEFAULT_BUCKET);
            }

            if (!this.data.containsKey("sensitiveInfo")
                    || this.data.get("sensitiveInfo") == null) {
                this.data.put("sensitiveInfo", "");
            }

            return true;
        }
        return false;
    }

    /**
     * Sums the byte lengths recorded when each UploadFileInfo was built.
     */
    private long getAllFileSize(ArrayList<UploadFileInfo> fileList) {
        long fileSize = 0;
        for (UploadFileInfo item : fileList) {
            fileSize += item.fileSize;
        }

        return fileSize;
    }

    /**
     * An existing regular file is returned alone if its time is in the window, otherwise an empty
     * list. A directory has its direct children scanned with no name filter.
     */
    private ArrayList<UploadFileInfo> getFileList(String destPath, long startTime, long endTime) {
        ArrayList<UploadFileInfo> uploadFileList = new ArrayList<>();

        File f = new File(destPath);
        if (f.isFile()) {
            if (checkFileModifyTime(f, startTime, endTime)) {
                uploadFileList.add(new UploadFileInfo(f));
                return uploadFileList;
            }
        }

        if (f.isDirectory()) {
            return getFileList(f, null, startTime, endTime);
        }
        return uploadFileList;
    }

    /**
     * Scans only the direct entries of destDir, without recursion, keeping regular files whose
     * time is in the window. When a pattern is given, the whole file name must match, not just
     * part of it.
     */
    private ArrayList<UploadFileInfo> getFileList(File destDir, Pattern filePattern, long startTime, long endTime) {
        ArrayList<UploadFileInfo> uploadFileList = new ArrayList<>();

        if (destDir == null || !destDir.isDirectory()) {
            return uploadFileList;
        }

        File[] dirList = destDir.listFiles();
        if (dirList == null || dirList.length == 0) {
            return uploadFileList;
        }

        for (File fileItem : dirList) {
            if (!fileItem.isFile()) {
                continue;
            }

            if (!checkFileModifyTime(fileItem, startTime, endTime)) {
                continue;
            }

            if (filePattern == null) {
                uploadFileList.add(new UploadFileInfo(fileItem));
            } else if (filePattern.matcher(fileItem.getName()).matches()) {
                uploadFileList.add(new UploadFileInfo(fileItem));
            }
        }

        return uploadFileList;
    }

    /**
     * Both bounds are inclusive, so a file modified exactly at startTime or endTime is kept.
     */
    private boolean checkFileModifyTime(File file, long startTime, long endTime) {
        if (file == null) {
            return false;
        }

        long modifyTime = file.lastModified();
        if (modifyTime >= startTime && modifyTime <= endTime) {
            return true;
        } else {
            return false;
        }
    }

    private ArrayList<UploadFileInfo> getUploadFileList(String filePath, long startTime, long endTime) {
        // Strips a trailing slash, so "/a/logs/" is treated as "/a/logs".
        if (filePath != null && filePath.endsWith("/")) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }

        // A path that exists is used directly. Otherwise its last segment is treated as a regex on
        // names in the parent directory: "/a/logs/app.*\.log" searches "/a/logs" for names like
        // "app1.log".
        if (FileUtil.checkFileExsits(filePath)) {
            return getFileList(filePath, startTime, endTime);
        } else {
            ArrayList<UploadFileInfo> uploadFileList = new ArrayList<>();

            // A path with no "/" gives an index of -1, so substring throws here. executeTask
            // reports that as an unknown failure.
            int idx = filePath.lastIndexOf("/");
            String parentDir = filePath.substring(0, idx);
            if (!FileUtil.checkDirExsits(parentDir)) {
                return uploadFileList;
            }

            String fileName = filePath.substring(idx + 1, filePath.length());
            Pattern targetFilePattern;
            try {
                // An invalid regex in the name gives an empty list, which executeTask reports as
                // an empty file list.
                targetFilePattern = Pattern.compile(fileName);
            } catch (Exception e) {
                LogUtil.d(tag, "file name compile pattern failed!");
                return uploadFileList;
            }

            return getFileList(new File(parentDir), targetFilePattern, startTime, endTime);
        }
    }

    /**
     * Rejects the path when the app's external files dir or package name is empty, or when the
     * path contains "..". Relative paths are accepted. An absolute path must contain the package
     * name and lie under the package root or under the app data dir.
     */
    private boolean checkFileGDPR(String filePath) {
        String appFilePath = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
        String appPackageName = TransceiverManager.getInstance().getAppContext().getPackageName();
        if (appFilePath == null || appFilePath.length() == 0
                || appPackageName == null || appPackageName.length() == 0) {
            return false;
        }

        if (filePath.contains("..")) {
            return false;
        }

        if (filePath.startsWith("/")) {
            if (!filePath.contains(appPackageName)) {
                return false;
            }

            String appPackageRoot = appFilePath;
            // With files dir "/storage/x/Android/data/com.sample.app/files", the index points at
            // the "/" before the package name. Adding 1 plus the name length cuts the root to
            // "/storage/x/Android/data/com.sample.app".
            int pkgIdx = appFilePath.indexOf(File.separator + appPackageName);
            if (pkgIdx >= 0) {
                appPackageRoot = appFilePath.substring(0, pkgIdx + 1 + appPackageName.length());
            }
            if (isInsideDir(filePath, appPackageRoot)) {
                return true;
            }

            String appDataDir = TransceiverManager.getInstance().getAppContext().getApplicationInfo().dataDir;
            return appDataDir != null && appDataDir.length() > 0 && isInsideDir(filePath, appDataDir);
        } else {
            return true;
        }
    }

    /**
     * Canonical paths resolve symlinks and "." segments before comparing. The separator added to
     * the base stops "/data/app" from matching "/data/app2". Any resolution error counts as
     * outside.
     */
    private static boolean isInsideDir(String filePath, String baseDir) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (Exception e) {
            return false;
        }
    }
}
