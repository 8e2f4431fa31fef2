/*
 * Collects local log files named by a path or a file-name regex, zips them and uploads the archive
 * to a COS server, filling a fixed set of report fields in result. executeTask reads the *Param
 * fields, which keep the constructor's empty or zero values unless checkParamValid has run first.
 * When the path resolves to several files, no upload happens: one child TransferFileTask per file,
 * up to maxFileNum, is queued, each with its own authCode, a numbered destName and a concrete
 * logPath, so each child takes the single-file path. The finally block in executeTask writes
 * event_code and total time on every exit.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TransferFileTask extends TNetCommandTask {

    /**
     * Filled from data by checkParamValid; executeTask uses these rather than data, apart from the
     * report fields it copies straight from data.
     */
    private String logPathParam;
    private String authCodeParam;
    private String authCodesParam;
    private String urlParam;
    private String destNameParam;
    private String methodParam;
    private int maxFileNumParam;
    private long maxFileSizeParam;

    /**
     * The type argument becomes name and event_type, while taskType becomes this.type, which is
     * what the released-function check tests. data is copied into a new map, so the defaults
     * checkParamValid puts into it stay in this task. Every report key is pre-seeded with an empty
     * string, so the report keeps the same fields even when the task stops early.
     */
    public TransferFileTask(String type, long taskId, String taskType, Map<String, String> data, String taskScene) {
        super();
        logPathParam = "";
        authCodeParam = "";
        authCodesParam = "";
        urlParam = "";
        destNameParam = "";
        methodParam = "";
        maxFileNumParam = 0;
        maxFileSizeParam = 0;

        name = type;
        this.taskScene = taskScene;
        taskID = taskId;

        this.type = taskType;
        result = new HashMap<>();
        this.data = new HashMap<>();
        this.data.putAll(data);
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskID));
        // A fresh UUID per instance, so each child task queued below reports its own event_id.
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", type);
        result.put("network_type", "");
        result.put("client_addr", "");
        result.put("filename", "");
        result.put("filesize", "");
        result.put("client_path", "");
        result.put("server_path", "");
        result.put("upload_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");

    }

    @Override
    public void executeTask() {
        long taskStartTime = System.currentTimeMillis();

        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), taskStartTime));
        try {
            // Runs before any file is listed; a logPath containing ".." or an absolute path
            // outside the package directory stops the task here.
            if (!this.checkFileGDPR(logPathParam)) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: checkFileGDPR fail", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PRIVATE_FILE.getKey();
                return;
            }

            result.put("filename", data.get("logPath"));
            result.put("client_path", data.get("logPath"));
            result.put("server_path", data.get("destName"));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            // Tests this.type, the taskType argument; child tasks are always created with "log",
            // so they pass only if "log" is released.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
                LogUtil.e(tag, String.format("forbidden task type %s", name));
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }
            // A relative logPath is placed under the external files dir, e.g. "logs/app.*" becomes
            // "<exFileDir>/logs/app.*".
            String allSrcPath = logPathParam;
            if (!allSrcPath.startsWith("/")) {
                allSrcPath = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()) + File.separator + allSrcPath;
            }
            ArrayList<UploadFileInfo> fileList = this.getFileListOrderByTimeDesc(allSrcPath);

            if (fileList.size() == 0) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: Get src filelist is empty", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getKey();
                return;
            }
            //if logPath more than 1 file, break  new taskItem
            if (fileList.size() > 1) {

                // Index 0 of the split is never used: file i takes element i+1. Example: authCodes
                // "x;;a;;b" with 3 files and maxFileNum 2 gives length 3, 3-1=2 >= min(3,2)=2, so
                // files 0 and 1 get "a" and "b".
                String[] authcodeArray = authCodesParam.split(";;");
                if (authcodeArray.length - 1 < Math.min(fileList.size(), maxFileNumParam)) {
                    LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: maxFileNum=%d,authcode.size=%d",
                            taskID, maxFileNumParam, authcodeArray.length));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    return;
                }
                // Each child gets a copy of data whose logPath is one concrete file, so it lists
                // exactly one file; destName "logs" becomes "logs_1", "logs_2" and so on.
                for (int i = 0; i < fileList.size() && i < maxFileNumParam; i++) {
                    String authcode = authcodeArray[i + 1];
                    String destName = String.format(Locale.ENGLISH, "%s_%d", destNameParam, i + 1);
                    String logPath = fileList.get(i).fileHandle.getPath();
                    HashMap<String, String> newData = new HashMap<>(data);
                    newData.put("authCode", authcode);
                    newData.put("destName", destName);
                    newData.put("logPath", logPath);
                    TransceiverManager.getInstance().addTaskList(1, new TransferFileTask(this.name,
                            this.taskID, "log", newData, this.taskScene));

                    LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d add task: logPath=%s,destName=%s",
                            taskID, logPath, destName));
                }
                // The parent finishes as DONE once children are queued; the uploads and their
                // results belong to the children.
                status = TaskStatus.DONE.getKey();
                errorCode = ErrorCode.SUCCESS.getKey();
                return;
            }

            //if fileSize is not ok, break directly
            long fileSize = this.getFileSize(fileList, maxFileNumParam);
            // With a single file this is its size, which must lie in 1..maxFileSizeParam (up to
            // 104857600 bytes, 100 MiB); an empty file fails.
            result.put("filesize", String.valueOf(fileSize));
            if (fileSize > maxFileSizeParam || fileSize < 1) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: Src fileSize is not ok: %d", taskID, fileSize));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                return;

            }
            //compress zip file
            String exFileDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
            if (exFileDir == null || exFileDir.length() == 0) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: can not get exFileDir", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;
            }

            // Adds a slash only when exFileDir lacks one, so zipFilePath always ends in "/" before
            // destName is appended.
            String zipFilePath;
            if (!exFileDir.endsWith("/")) {
                zipFilePath = String.format("%s/ENQSDK/zipfiles/", exFileDir);
            } else {
                zipFilePath = String.format("%sENQSDK/zipfiles/", exFileDir);
            }
            File zipFileDir = new File(zipFilePath);
            if (!zipFileDir.exists()) {
                LogUtil.v(tag, String.valueOf(zipFileDir.mkdirs()));
            }

            zipFilePath = String.format("%s%s", zipFilePath, destNameParam);
            // Canonical paths resolve ".." and links, so a destName such as "../../a" that lands
            // outside zipfiles fails here.
            if (!isInsideDir(zipFileDir, new File(zipFilePath))) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: invalid destName %s", taskID, destNameParam));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            errorCode = this.compressFile(fileList, zipFilePath, maxFileNumParam);

            long compressEndTime = System.currentTimeMillis();
            LogUtil.v(tag, String.valueOf(compressEndTime));

            // Both the returned code and the archive's existence must hold; any failure is
            // reported as a compress error, replacing the specific code.
            if (errorCode != ErrorCode.SUCCESS.getKey() || !FileUtil.checkFileExsits(zipFilePath)) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: Compress zip file %s", taskID, zipFilePath));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_COMPRESS.getKey();
                return;
            }

            //if compressedFile is not ok, break directly
            fileSize = FileUtil.getFileSize(zipFilePath);
            // The archive itself is capped at 20*1024*1024 = 20971520 bytes, separate from
            // maxFileSizeParam, which limits the source size.
            if (fileSize > 20 * 1024 * 1024 || fileSize < 1) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: compressed filesize is not ok: %d", taskID, fileSize));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                return;
            }

            //upload file to cos server
            errorCode = ReportBase.getInstance().upload2Cos(zipFilePath, destNameParam, urlParam, authCodeParam, methodParam);

            long uploadEndTime = System.currentTimeMillis();
            // Measures only the upload, from the end of compression, not the whole task.
            result.put("upload_time", String.valueOf(uploadEndTime - compressEndTime));

            // Only a null HTTP response is treated as retryable (REDO); every other non-success
            // code ends the task as FAILED.
            if (errorCode == ErrorCode.SUCCESS.getKey()) {
                //upload success
                status = TaskStatus.DONE.getKey();
            } else if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                //wait for retry
                status = TaskStatus.REDO.getKey();
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:response is null(timeout) ", taskID));
            } else {
                // cosServerErrorReporter is null, or Auth is OutTime, or ParseResult is not ok
                status = TaskStatus.FAILED.getKey();
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Faild:cos server error(reporter invalid/auth fail/parse fail) ", taskID));
            }

        } catch (Exception e) {
            // Any unexpected exception, such as one from the manager singleton, becomes a FAILED
            // task with the unknown-failure code.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, e.toString()));
        } finally {
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d End ", taskID));

            // Runs after every return above, so event_code and event_total_time are always
            // recorded, including on early exits.
            result.put("event_code", String.valueOf(errorCode));
            long taskEndTime = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(taskEndTime - taskStartTime));
        }

    }

    /**
     * Returns false unless "type" is present and logPath, authCode, authCodes, url and destName
     * are non-empty; authCodes is required even for a single file, and children inherit it from
     * the copied data. Missing bucket and method get defaults written back into data, and the two
     * limits are clamped, with the clamped values also written back.
     */
    @Override
    public boolean checkParamValid() {
        if (data == null)
            return false;

        if (!data.containsKey("type"))
            return false;

        if (!data.containsKey("logPath") || data.get("logPath") == null
                || data.get("logPath").length() < 1) {
            return false;
        } else {
            logPathParam = data.get("logPath");
        }

        if (!data.containsKey("authCode") || data.get("authCode") == null
                || data.get("authCode").length() < 1) {
            return false;
        } else {
            authCodeParam = data.get("authCode");
        }

        if (!data.containsKey("authCodes") || data.get("authCodes") == null
                || data.get("authCodes").length() < 1) {
            return false;
        } else {
            authCodesParam = data.get("authCodes");
        }

        if (!data.containsKey("url") || data.get("url") == null
                || data.get("url").length() < 1) {
            return false;
        } else {
            urlParam = data.get("url");
        }

        if (!data.containsKey("destName") || data.get("destName") == null
                || data.get("destName").length() < 1) {
            return false;
        } else {
            destNameParam = data.get("destName");
        }

        if (!data.containsKey("bucket") || data.get("bucket") == null
                || data.get("bucket").length() < 1) {
            data.put("bucket", ConfigConsts.COS_DEFAULT_BUCKET);
        }


        if (!data.containsKey("method") || data.get("method") == null
                || data.get("method").length() < 1) {
            data.put("method", "tdm-binary");
        }
        methodParam = data.get("method");

        try {
            // parseInt throws on null or non-numeric text and lands in the catch; e.g. "3" gives
            // 3, while "0", "25" or "abc" all give 10.
            int value = Integer.parseInt(data.get("maxFileNum"));
            if (value < 1 || value > 10) {
                data.put("maxFileNum", String.valueOf(10));
                value = 10;
            }
            maxFileNumParam = value;
        } catch (Exception e) {
            data.put("maxFileNum", String.valueOf(10));
            maxFileNumParam = 10;
        }


        try {
            // A value outside int range also throws and falls back to 104857600 bytes.
            int value = Integer.parseInt(data.get("maxFileSize"));
            if (value < 1 || value > 104857600) {
                data.put("maxFileSize", String.valueOf(104857600));
                value = 104857600;
            }
            maxFileSizeParam = value;
        } catch (Exception e) {
            data.put("maxFileSize", String.valueOf(104857600));
            maxFileSizeParam = 104857600L;
        }

        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }


        return true;

    }

    /**
     * The trailing separator keeps a sibling such as "/x/zipfiles2/a" from matching base
     * "/x/zipfiles"; a destName of "." canonicalizes to the directory itself and is rejected.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Sums the first maxFileNum sizes; returns 0 when maxFileNum is outside 1..10, which the
     * caller rejects as a size error.
     */
    private long getFileSize(ArrayList<UploadFileInfo> fileList, int maxFileNum) {
        long size = 0L;
        if (maxFileNum < 1 || maxFileNum > 10)
            return size;
        int i = 0;
        for (UploadFileInfo fileInfo : fileList) {
            if (i >= maxFileNum) {
                break;
            }
            size += fileInfo.fileSize;
            i += 1;
        }
        return size;
    }

    /**
     * Each entry is named by the bare file name with no directory, copied in 1 KiB chunks,
     * stopping after maxFileNum files. A FileNotFoundException, from the zip or a source file,
     * maps to NO_FILE; other I/O errors map to IO; otherwise SUCCESS.
     */
    private int compressFile(ArrayList<UploadFileInfo> fileList, String zipFileName, int maxFileNum) {
        int ret = ErrorCode.SUCCESS.getKey();
        File zipFile = new File(zipFileName);
        ZipOutputStream zos = null;
        FileInputStream fis = null;
        ZipEntry ze;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            int i = 0;
            for (UploadFileInfo f : fileList) {
                fis = new FileInputStream(f.fileHandle);
                ze = new ZipEntry(f.fileHandle.getName());
                zos.putNextEntry(ze);
                byte[] buff = new byte[1024];
                int bytes_read;
                while ((bytes_read = fis.read(buff)) != -1) {
                    zos.write(buff, 0, bytes_read);
                }
                fis.close();
                i += 1;
                if (i >= maxFileNum) {
                    break;
                }
            }
            zos.close();
        } catch (FileNotFoundException e) {
            ret = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();

        } catch (IOException e1) {
            ret = ErrorCode.ERROR_SYSTEM_IO.getKey();
        } finally {
            try {
                if (zos != null)
                    zos.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }


    /**
     * An existing path yields itself (file) or its direct regular files (directory, not
     * recursive). Otherwise the last segment is a regex over names in its parent; the list is then
     * put in UploadFileInfo's natural order and reversed.
     */
    private ArrayList<UploadFileInfo> getFileListOrderByTimeDesc(String src) {
        ArrayList<UploadFileInfo> list = new ArrayList<>();
        String src1 = src;
        if (src != null && src.endsWith("/")) {
            src1 = src.substring(0, src.length() - 1);
        }
        if (!FileUtil.checkFileExsits(src1)) {
            //file : logPath = /aaa/bb/fdac7fb6dd1d11e8a0df525400282645.18[C][login]login_logsdk.txt
            //file : logPath = /aaa/bb/fdac7fb6dd1d11e8a0df525400282645.1.txt
            //file : logPath = /aaa/bb/getRealTimeLog_network_.log.*
            String[] splitStrings = src1.split("/");
            // At least a parent and a pattern are needed: "/aaa/log.*" splits to ["", "aaa",
            // "log.*"] and passes, while "/log.*" gives two parts and returns empty.
            if (splitStrings.length < 3)
                return list;

            // reg pattern
            String regPart = splitStrings[splitStrings.length - 1];
            Pattern pattern = null;
            try {
                // A last segment that is not a valid regex yields an empty list, which the caller
                // reports as an empty file list.
                pattern = Pattern.compile(regPart);
            } catch (Exception e) {
                e.printStackTrace();
                return list;
            }

            // exists part
            StringBuilder existPart = new StringBuilder();
            // Rebuilds the parent from non-empty segments with leading slashes, so "/aaa//bb/x.*"
            // gives "/aaa/bb".
            for (int i = 0; i < splitStrings.length - 1; i++) {
                if (splitStrings[i].length() > 0) {
                    existPart.append("/").append(splitStrings[i]);
                }
            }

            File file = new File(existPart.toString());
            // If the parent part is itself a regular file, that file is taken and the pattern is
            // ignored.
            if (file.isFile()) {
                list.add(new UploadFileInfo(file));
            } else if (file.isDirectory()) {
                File[] fileArray = file.listFiles();
                if (fileArray == null)
                    return list;
                for (File temp_file : fileArray) {
                    if (temp_file.isFile()) {
                        // matches() needs the whole name to match, and "." matches any character:
                        // "app.log.*" accepts "app.log" and "app.log.1".
                        if (pattern.matcher(temp_file.getName()).matches()) {
                            list.add(new UploadFileInfo(temp_file));
                        }
                    }
                }
            }
            Collections.sort(list);
            Collections.reverse(list);

        } else {
            File file = new File(src1);
            if (file.isFile()) {
                list.add(new UploadFileInfo(file));
            } else if (file.isDirectory()) {
                File[] fileArray = file.listFiles();
                if (fileArray == null)
                    return list;
                for (File temp_file : fileArray) {
                    if (temp_file.isFile()) {
                        list.add(new UploadFileInfo(temp_file));
                    }
                }
            }
            Collections.sort(list);
            Collections.reverse(list);
        }


        return list;
    }


    /**
     * Fails when the external dir or package name is unavailable, or when ".." appears anywhere,
     * even in "a..b.txt". Relative paths pass, since they are later placed under exFileDir.
     */
    private boolean checkFileGDPR(String filePath) {
        String filedir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
        String pkg = TransceiverManager.getInstance().getAppContext().getPackageName();
        if (filedir == null || filedir.length() == 0 || pkg == null || pkg.length() == 0)
            return false;
        if (filePath.contains(".."))
            return false;
        boolean ret = true;
        if (filePath.startsWith("/")) {
            // Example with package com.x.app: "/sdcard/Android/data/com.x.app/files/log.txt" gives
            // dirPart "/sdcard/Android/data/com.x.app/files/", which contains "/com.x.app/" and
            // passes; a non-existent pattern path is cut at its last slash.
            String dirPart = new File(filePath).isDirectory() ? filePath + "/"
                    : filePath.substring(0, filePath.lastIndexOf('/') + 1);
            if (!dirPart.contains("/" + pkg + "/")) {
                ret = false;
            }
        }

        return ret;
    }


}
