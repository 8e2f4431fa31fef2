/*
 * Because the worker calls checkParamValid before executeTask, the default method is in data when
 * the upload reads it. executeTask checks that destName stays inside the zip folder, compresses
 * the batch's files, checks the zip size and uploads it. Each exit sets status and code through
 * finish, and the finally block fills event_code and event_total_time. Only a null upload response
 * gives REDO, which lets checkState run the batch again until the base class's run limit marks it
 * FAILED.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One batch of a TransferFileV2Task: zips its files into ENQSDK/zipfiles/&lt;destName&gt; and
 * uploads the zip with its own auth code, like TransferFileTask's single-file path. The upload
 * method defaults to tdm-binary.
 */
class TransferFileV2SubTask extends TNetCommandTask {
    /**
     * 20 MiB: 20 × 1024 × 1024 = 20,971,520 bytes.
     */
    private static final long MAX_ZIP_SIZE = 20 * 1024 * 1024L;
    /**
     * The batch's files, zipped in list order; their names fill the filename field.
     */
    private final ArrayList<UploadFileInfo> files;

    TransferFileV2SubTask(String name, long taskID, String type, Map<String, String> msg, String taskScene,
                          ArrayList<UploadFileInfo> files) {
        this.name = name;
        this.taskID = taskID;
        this.type = type;
        this.taskScene = taskScene;
        this.files = files;
        // A copy of msg, so the default method that checkParamValid writes lands in this batch's
        // map and not in msg.
        this.data = new HashMap<>(msg);
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        // The network type and IPv4 address are taken when the batch is built, not when it runs.
        result.put("network_type", TransceiverManager.getInstance().netaccesstype);
        result.put("client_addr", TransceiverManager.getInstance().localIp4);
        result.put("filename", UploadFileInfo.getAllFileName(files));
        // Placeholders for values set during the run, so a failed run still reports every key.
        result.put("filesize", "");
        result.put("client_path", data.get("logPath"));
        result.put("server_path", data.get("destName"));
        result.put("upload_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        long start = System.currentTimeMillis();
        try {
            // The directories are created first so that the zip can be written under
            // ENQSDK/zipfiles in the app's external files dir.
            File zipDir = new File(FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), "ENQSDK/zipfiles");
            FileUtil.createDirs(zipDir.getPath());
            File zipFile = new File(zipDir, data.get("destName"));
            // Canonical paths catch a destName such as ../a.zip that would resolve outside
            // zipfiles. Such a name fails as invalid params and is not retried.
            if (!isInsideDir(zipDir, zipFile)) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: invalid destName %s", taskID, data.get("destName")));
                finish(TaskStatus.FAILED, ErrorCode.ERROR_PARAM_TASK_INVALID);
                return;
            }
            // Paths keep the order of files. A failed compression ends the batch with
            // ERROR_SYSTEM_COMPRESS.
            ArrayList<String> paths = new ArrayList<>();
            for (UploadFileInfo info : files) {
                paths.add(info.fileHandle.getPath());
            }
            if (!FileUtil.compressMultiFiles(paths, zipFile.getPath())) {
                finish(TaskStatus.FAILED, ErrorCode.ERROR_SYSTEM_COMPRESS);
                return;
            }
            long zipSize = FileUtil.getFileSize(zipFile.getPath());
            // filesize is set before the check, so a size failure still reports the size.
            result.put("filesize", String.valueOf(zipSize));
            // Example: a 25 MiB zip is deleted and fails with ERROR_SYSTEM_FILE_SIZE, as does any
            // size below 1.
            if (zipSize < 1 || zipSize > MAX_ZIP_SIZE) {
                FileUtil.deleteFile(zipFile.getPath());
                finish(TaskStatus.FAILED, ErrorCode.ERROR_SYSTEM_FILE_SIZE);
                return;
            }
            // upload_time covers only the upload call; event_total_time also includes zipping.
            long uploadStart = System.currentTimeMillis();
            int code = ReportBase.getInstance().upload2Cos(zipFile.getPath(), data.get("destName"), data.get("url"),
                    data.get("authCode"), data.get("method"));
            result.put("upload_time", String.valueOf(System.currentTimeMillis() - uploadStart));
            if (code == ErrorCode.SUCCESS.getKey()) {
                finish(TaskStatus.DONE, ErrorCode.SUCCESS);
            } else {
                // A missing response is retried; any other failure is final.
                finish(code == ErrorCode.ERROR_HTTP_RESP_NULL.getKey() ? TaskStatus.REDO : TaskStatus.FAILED,
                        ErrorCode.getByCode(code));
            }
        } catch (Exception e) {
            // Any exception, including an IOException from the path check, fails the batch with
            // ERROR_TASK_FAIL_UNKNOWN.
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, e));
            finish(TaskStatus.FAILED, ErrorCode.ERROR_TASK_FAIL_UNKNOWN);
        } finally {
            result.put("event_code", String.valueOf(errorCode));
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - start));
        }
    }

    private void finish(TaskStatus taskStatus, ErrorCode code) {
        status = taskStatus.getKey();
        errorCode = code.getKey();
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The separator after the dir stops a sibling such as zipfiles2 from passing, and a name
        // that resolves to the dir itself fails too.
        return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
    }

    @Override
    public boolean checkParamValid() {
        // A missing, null or empty method is replaced by the default here, before executeTask
        // hands it to upload2Cos.
        if (!data.containsKey("method") || data.get("method") == null || data.get("method").length() < 1) {
            data.put("method", "tdm-binary");
        }
        // A null or empty file list, or an empty authCode, url or destName, fails the batch before
        // any zipping.
        return files != null && !files.isEmpty() && notEmpty("authCode") && notEmpty("url") && notEmpty("destName");
    }

    private boolean notEmpty(String key) {
        return data.get(key) != null && data.get(key).length() > 0;
    }
}
