/*
 * Captures Android logcat output for one or more log buffers into per-task files, zips them,
 * uploads the archive and reports the outcome. checkParamValid fills defaults and clamps max_size
 * and duration before executeTask runs. executeTask checks the release list, creates the
 * directories, builds one LogcatThread per requested buffer, then starts a background thread that
 * runs startLogCatThread, uploadFiles and reportResult in that order. Two latches link the
 * threads: one is counted down as each logcat thread starts, which executeTask awaits for up to
 * five seconds, and one as each finishes, which startLogCatThread awaits for the duration. All
 * logcat threads append to the shared resultBuffer.
 */
package com.belmeno.tgpatask.transceivertool.command.syslog;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.DateUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 系统日志任务
 */
public class SysLogTask extends TNetCommandTask {

    /**
     * One capture thread per log buffer; the constructor builds the commands and file path, and
     * run streams logcat lines into that file until interrupted or capped.
     */
    private class LogcatThread extends Thread {
        private LogCatType type;
        private String filter;
        private final Object lockObject = new Object();
        List<String> logCmdList = new ArrayList<>();
        List<String> logClearCmdList = new ArrayList<>();
        String logcatPath = "";

        /**
         * Example: type radio with filter "RIL" gives the capture command /system/bin/logcat -b
         * radio -s RIL and the clear command /system/bin/logcat -b radio -c; base adds no -b and
         * an empty filter adds no -s.
         */
        LogcatThread(String filter, LogCatType type) {
            this.type = type;
            this.filter = filter;

            logCmdList.add("/system/bin/logcat");
            if (type != LogCatType.base) {
                logCmdList.add("-b");
                logCmdList.add(type.getValue());
            }
            if (filter != null && !filter.isEmpty()) {
                logCmdList.add("-s");
                logCmdList.add(filter);
            }

            logClearCmdList.add("/system/bin/logcat");
            if (type != LogCatType.base) {
                logClearCmdList.add("-b");
                logClearCmdList.add(type.getValue());
            }
            logClearCmdList.add("-c");

            // logcatPath stays empty unless logCatDirPath was set first, so threads must be built
            // after executeTask creates the task directory, as initLogCatThread is; radio yields
            // <dir>/logcat_radio.log.
            if (logCatDirPath.length() > 0) {
                logcatPath = String.format("%s/logcat_%s.log", logCatDirPath, type.getValue());
            }
        }

        @Override
        public void run() {
            super.run();
            // Counting down before any file or process work means executeTask's five-second wait
            // covers only thread start, not capture.
            if (null != countDownLatchAfterCreateThread) {
                countDownLatchAfterCreateThread.countDown();
            }
            LogUtil.i(tag, String.format("日志线程[%s]开始执行[type=%s][filter=%s]", getName(), type.getValue(), filter));
            // A leftover file is removed twice so createNewFile below can succeed; if the file
            // still exists, createNewFile returns false and the buffer is recorded as failed.
            if (!FileUtil.deleteFile(logcatPath)) {
                LogUtil.e(tag, String.format("删除文件[%s]失败", logcatPath));
            }

            File file = new File(logcatPath);
            if (file.exists()) {
                if (!file.delete()) {
                    LogUtil.e(tag, String.format("删除文件[%s]失败", logcatPath));
                }
            }
            InputStream inputStream = null;
            Process process = null;
            FileOutputStream outputStream = null;
            ProcessBuilder mLogCatProcessBuilder = new ProcessBuilder();
            try {
                if (file.createNewFile()) {
                    // 清空已有日志后启动logcat进程
                    LogUtil.i(tag, String.format("创建文件[%s]成功", logcatPath));
                    LogUtil.i(tag, String.format("开始采集[%s]日志", type.getValue()));
                    outputStream =  new FileOutputStream(file, true);
                    // The clear command is awaited before capture starts, so the file holds only
                    // entries logged after the task began.
                    Process p = mLogCatProcessBuilder.command(logClearCmdList).start();
                    p.waitFor();
                    p.destroy();
                    process = mLogCatProcessBuilder.command(logCmdList).start();
                    inputStream = process.getInputStream();
                    InputStreamReader isr = new InputStreamReader(inputStream);
                    BufferedReader br = new BufferedReader(isr);
                    boolean logHasMaxed = false;
                    long sizeRead = 0;

                    //将日志发送到文件输出流
                    String line;
                    // max_size is in MB, so 1024 gives 1,073,741,824 bytes; checkParamValid limits
                    // it to 1..1024 so the product fits in a long, and a non-numeric value lands
                    // in the NumberFormatException branch.
                    long maxLogSize = Long.parseLong(data.get("max_size")) * 1024 * 1024;
                    while (true) {
                        // ready() is checked before readLine so the loop never blocks on a quiet
                        // buffer and can notice an interrupt between lines.
                        if (!isInterrupted() && br.ready() && ((line = br.readLine()) != null)) {
                            // The byte count uses the platform default charset and is checked
                            // after writing, so the file can exceed the cap by up to one line.
                            byte[] bytes = String.format("%s\n", line).getBytes();
                            outputStream.write(bytes);
                            sizeRead += bytes.length;
                            if (sizeRead < maxLogSize) {
                                continue;
                            }
                            // 达到最大日志大小，停止采集
                            logHasMaxed = true;
                        }

                        // When nothing is waiting, the thread sleeps up to 300 ms and polls again;
                        // an interrupt during this wait raises InterruptedException and is
                        // recorded as failed, while one seen by the isInterrupted check ends the
                        // loop and is recorded as done.
                        if (!logHasMaxed && !br.ready()) {
                            synchronized (lockObject) {
                                lockObject.wait(300);
                            }
                        }
                        if (isInterrupted() || logHasMaxed) {
                            break;
                        }
                    }
                    LogUtil.i(tag, String.format("停止采集[%s]日志", type.getValue()));
                    // Entries appear in completion order across threads, e.g.
                    // "radio:done;main:failed;", and become threads_result.
                    resultBuffer.append(String.format("%s:done;", type.getValue()));
                } else {
                    LogUtil.e(tag, String.format("创建文件[%s]失败", logcatPath));
                    resultBuffer.append(String.format("%s:failed;", type.getValue()));
                }
            } catch (IOException e) {
                LogUtil.e(tag, String.format("创建文件[%s]失败", logcatPath));
                resultBuffer.append(String.format("%s:failed;", type.getValue()));
            } catch (InterruptedException e) {
                LogUtil.e(tag, String.format("线程[%s]被中断", getName()));
                resultBuffer.append(String.format("%s:failed;", type.getValue()));
            } catch (NumberFormatException e) {
                LogUtil.e(tag, String.format("线程[%s]获取最大值失败", getName()));
                resultBuffer.append(String.format("%s:failed;", type.getValue()));
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Destroying the process here ends the logcat child on each path that reaches this
                // block, including the catch branches.
                if (process != null) {
                    process.destroy();
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            LogUtil.i(tag, String.format("日志线程[%s]结束执行[type=%s][filter=%s]", getName(), type.getValue(), filter));
            // Counting down marks this buffer finished so startLogCatThread's wait can end before
            // the duration expires.
            if (null != countDownLatch) {
                countDownLatch.countDown();
            }
        }
    }

    /**
     * The constant names are the accepted type_filter names, matched case-sensitively by valueOf;
     * value is passed to -b and used in file names, thread names and threadMap keys.
     */
    private enum LogCatType {
        base("base"),
        radio("radio"),
        /**
         * System
         */
        system("system"),
        /**
         * Event
         */
        events("events"),
        /**
         * Main
         */
        main("main");

        String value;

        public String getValue() {
            return value;
        }

        /**
         * Enum constants are shared for the whole process, so changing value here changes every
         * later command, path and key built from that constant.
         */
        public void setValue(String value) {
            this.value = value;
        }

        LogCatType(String value) {
            this.value = value;
        }
    }
    /**
     * Default and upper bound for max_size, in MB.
     */
    private final static long maxFileSize = 1024L; // MB
    /**
     * Counted down as each logcat thread finishes; recreated by startLogCatThread before the
     * threads start.
     */
    private CountDownLatch countDownLatch = null;
    /**
     * Counted down as each logcat thread begins run; sized from threadMap in executeTask.
     */
    private CountDownLatch countDownLatchAfterCreateThread = null;
    /**
     * Set in executeTask to the external files dir plus /ENQSDK/logcat/<taskID>; everything in it
     * is zipped.
     */
    private String logCatDirPath = "";
    private String logCatZipPath = "";
    private final static String logCatDir = "/ENQSDK/logcat/";
    private Thread executeThread = null;
    private StringBuffer resultBuffer = new StringBuffer();
    /**
     * Set only by zipFiles after the destination passes the directory check.
     */
    private String zipFilePath = "";

    /**
     * Keyed by buffer name so a buffer listed twice in type_filter gets one thread; stop() clears
     * it.
     */
    private Map<String, LogcatThread> threadMap;

    /**
     * msg is copied into data so the defaults added by checkParamValid stay in this task's map,
     * and every result key is preset to an empty string so the report carries each field even when
     * a step fails.
     */
    public SysLogTask(String name, long taskID, String type, Map<String, String> msg, String taskScene) {
        this.taskScene = taskScene;
        this.name = name;
        this.taskID = taskID;
        this.type = type;
        this.result = new HashMap<>();
        this.data = new HashMap<>();
        this.data.putAll(msg);
        this.threadMap = new HashMap<>();
        // 初始化Json回包数据
        this.result.put("taskid", String.valueOf(taskID));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type", name);
        this.result.put("network_type", "");
        this.result.put("client_addr", "");
        this.result.put("type_filter", "");
        this.result.put("duration", "");
        this.result.put("threads_result", "");
        this.result.put("threads_status", "");
        this.result.put("exec_time", "");
        this.result.put("filename", "");
        this.result.put("filesize", "");
        this.result.put("client_path", "");
        this.result.put("server_path", "");
        this.result.put("upload_time", "");
        this.result.put("event_code", "");
        this.result.put("event_total_time", "");
    }

    /**
     * 任务开始执行逻辑
     */
    @Override
    public void executeTask() {

        long executeTaskStart = System.currentTimeMillis();
        // 日志中不输出鉴权信息
        Map<String, String> logData = new HashMap<>(data);
        logData.remove("authCode");
        LogUtil.i(tag, String.format(Locale.ENGLISH,
                "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, logData.toString(), executeTaskStart));
        try {
            this.result.put("duration", this.data.get("duration"));
            this.result.put("type_filter", this.data.get("type_filter"));
            this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
            // A type not on the release list returns early with ERROR_CONFIG_FUNC_CLOSE; the
            // finally block still runs and finds no latch.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
                //当前不属于出包的task，不执行
                LogUtil.e(tag, String.format("forbidden task type %s", name));
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }
            // 创建日志保存目录
            String extFileRootPath = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
            logCatDirPath = extFileRootPath + logCatDir + taskID;
            if (!FileUtil.createDirs(logCatDirPath)) {
                LogUtil.e(tag, "创建任务日志文件夹失败: " + logCatDirPath);
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;
            }

            // 创建日志zip目录
            logCatZipPath = extFileRootPath + logCatDir + "zipFiles/";
            if (!FileUtil.createDirs(logCatZipPath)) {
                LogUtil.e(tag, "创建任务日志压缩包文件夹失败: " + logCatZipPath);
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;
            }

            // initLogCatThread must run after both directories exist, since each thread's file
            // path is fixed in its constructor.
            errorCode = initLogCatThread();
            if (errorCode == ErrorCode.SUCCESS.getKey()) {
                // 启动syslog采集线程
                if (null == countDownLatchAfterCreateThread) {
                    // The latch size equals the number of threads built, so the await in finally
                    // succeeds only if every one of them starts.
                    countDownLatchAfterCreateThread = new CountDownLatch(threadMap.size());
                }
                if (null == executeThread) {
                    // Capture, upload and report run here so executeTask can return after the
                    // threads start; upload runs even when capture failed, and its result
                    // overwrites status and errorCode.
                    executeThread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            errorCode = startLogCatThread();
                            if (errorCode == ErrorCode.SUCCESS.getKey()) {
                                status = TaskStatus.DONE.getKey();
                                LogUtil.i(tag, "logcat线程执行完成");
                            } else {
                                status = TaskStatus.FAILED.getKey();
                                LogUtil.i(tag, "logcat线程执行失败");
                            }
                            errorCode = uploadFiles();
                            if (errorCode == ErrorCode.SUCCESS.getKey()) {
                                status = TaskStatus.DONE.getKey();
                                LogUtil.i(tag, "logcat上传日志完成");
                                result.put("filename", data.get("logPath"));
                                result.put("filesize", String.valueOf(FileUtil.getFileSize(zipFilePath)));
                                result.put("client_path", zipFilePath);
                                result.put("server_path", data.get("destName"));
                                result.put("upload_time", DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat()));
                            } else {
                                status = TaskStatus.FAILED.getKey();
                                LogUtil.i(tag, "logcat上传日志失败");
                            }
                            // threads_status is set to done only after upload, replacing the
                            // created or failed value written by executeTask's finally.
                            result.put("threads_status", "done");
                            result.put("threads_result", resultBuffer.toString());
                            reportResult();
                        }
                    };
                    executeThread.start();
                }
            } else {
                status = TaskStatus.FAILED.getKey();
                LogUtil.i(tag, "执行失败");
            }

        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d Fail:%s", taskID,e.toString()));
        } finally {
            try {
                // This runs even after the early returns above. If the latch was never created,
                // the else branch sets FAILED and keeps the error code set earlier.
                if (null != countDownLatchAfterCreateThread && countDownLatchAfterCreateThread.await(5, TimeUnit.SECONDS)) {
                    LogUtil.i(tag, "所有子线程已创建");
                    status = TaskStatus.DONE.getKey();
                    errorCode = ErrorCode.SUCCESS.getKey();
                    result.put("threads_status", "created");
                } else {
                    LogUtil.w(tag, "达到等待超时时间，可能创建子线程失败");
                    status = TaskStatus.FAILED.getKey();
                    if (null != countDownLatchAfterCreateThread) {
                        errorCode = ErrorCode.ERROR_PROCESS_EXECUTE_TIMEOUT.getKey();
                    }
                    result.put("threads_status", "failed");
                }
            } catch (InterruptedException e) {
                LogUtil.i(tag, "收到中断信号");
                stop();
            }

            LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d End ", taskID));
            // event_code and event_total_time reflect thread start only, since capture and upload
            // are still running in the background thread.
            this.result.put("event_code", String.valueOf(errorCode));
            long executeTaskEnd = System.currentTimeMillis();
            this.result.put("event_total_time", String.valueOf(executeTaskEnd-executeTaskStart));
        }
    }

    /**
     * Parses type_filter as buffer[:filter] entries separated by semicolons; "radio:RIL;main"
     * builds radio filtered to RIL and main unfiltered, while an unknown name such as "kernel"
     * makes valueOf throw and is logged and skipped. Returns ERROR_PARAM_REQ_INVALID when no entry
     * is usable.
     */
    private int initLogCatThread() {
        //需要采集的日志类型
        String[] types = data.get("type_filter").split(";");
        for (String type : types) {
            String[] tmp = type.split(":");
            String name = tmp[0].trim();
            String filter = "";
            if (tmp.length > 1) {
                filter = tmp[1].trim();
            }
            try {
                LogCatType logCatType = LogCatType.valueOf(name);
                if (threadMap.containsKey(logCatType.getValue())) {
                    LogUtil.i(tag, String.format("type[%s]已存在", logCatType.getValue()));
                    continue;
                }
                LogcatThread thread = new LogcatThread(filter, logCatType);
                thread.setDaemon(true);
                thread.setName(String.format("enq_log_%s_thread", logCatType.getValue()));
                threadMap.put(logCatType.getValue(), thread);
            } catch (Exception e) {
                LogUtil.e(tag, String.format("日志类型[%s]不存在", type));
            }
        }
        if (threadMap.size() < 1) {
            return ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
        }

        return ErrorCode.SUCCESS.getKey();
    }

    private int startLogCatThread() {
        if (null != countDownLatch) {
            countDownLatch = null;
        }
        // The new latch must exist before any thread starts, because a thread that finishes at
        // once counts it down.
        countDownLatch = new CountDownLatch(threadMap.size());

        long threadStart = System.currentTimeMillis();
        try {
            for (LogcatThread thread : threadMap.values()) {
                LogUtil.i(tag, String.format("线程[%s]启动", thread.getName()));
                thread.start();
            }


            // duration is in seconds, kept in 1..3600 by checkParamValid; if every thread ends
            // early, for example on reaching the size cap, the wait returns sooner.
            long duration = Integer.parseInt(data.get("duration"));
            if (countDownLatch.await(duration, TimeUnit.SECONDS)) {
                LogUtil.w(tag, "所有子线程已停止");
            } else {
                LogUtil.i(tag, "达到执行超时时间，主动停止子线程");
                // stop() interrupts the threads and clears the map. A thread notices this within
                // about one 300 ms wait and then closes its process and file, which is awaited here.
                stop();
                countDownLatch.await();
            }

        } catch (InterruptedException e) {
            LogUtil.i(tag, "收到中断信号");
            // On interrupt this returns without waiting for the threads to close their files, so
            // the zip may include partly written logs.
            stop();
        }

        long threadExecInterval = System.currentTimeMillis() - threadStart;
        result.put("exec_time", String.valueOf(threadExecInterval));

        // The result is success regardless of how each buffer ended; per-buffer outcomes are only
        // in resultBuffer.
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Zips the task directory, then uploads the archive under destName; the upload's return code
     * becomes the task's error code.
     */
    public int uploadFiles() {

        if (!zipFiles()) {
            LogUtil.e(tag, "生成压缩文件失败");
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        String destName = data.get("destName");
        String authCode = data.get("authCode");
        String url = data.get("url");
        String method = data.get("method");
        return  ReportBase.getInstance().upload2Cos(zipFilePath, destName, url, authCode, method);
    }

    private boolean zipFiles() {
        File logDir = new File(logCatDirPath);
        File zipDownloadDir = new File(logCatZipPath);
        if (!logDir.exists() || !zipDownloadDir.exists()) {
            return false;
        }
        String destName = data.get("destName");
        // destName comes from the request, so the joined path is checked before use; "../x.zip"
        // resolves outside the zip directory and is rejected.
        String targetPath = logCatZipPath + destName;
        if (!isInDirectory(zipDownloadDir, new File(targetPath))) {
            LogUtil.e(tag, String.format("压缩文件路径[%s]不在目录[%s]内", targetPath, logCatZipPath));
            return false;
        }
        zipFilePath = targetPath;
        return FileUtil.compress(logCatDirPath, zipFilePath);
    }

    private static boolean isInDirectory(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symlinks, and the appended separator stops a
            // sibling such as zipFiles2 from matching the prefix zipFiles; a destName that
            // resolves to the directory itself also fails.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 停止任务
     */
    public void stop() {
        // After the map is cleared a second call returns here at once; the latch was sized
        // earlier, so clearing the map does not change how many count-downs are awaited.
        if (threadMap.size() < 1) {
            return;
        }
        for (LogcatThread thread : threadMap.values()) {
            if (null != thread) {
                // Interrupting only sets the flag; each thread sees it within about one 300 ms
                // poll and closes its own process and file.
                thread.interrupt();
            }
        }

        threadMap.clear();
    }

    /**
     * 判断参数格式
     * @return 参数格式是否合格
     */
    @Override
    public boolean checkParamValid() {

        if (data == null) {
            return false;
        }
        if (!data.containsKey("authCode") || data.get("authCode") == null || data.get("authCode").length()<1) {
            return false;
        }

        if (!data.containsKey("url") || data.get("url") == null || data.get("url").length()<1) {
            return false;
        }

        if (!data.containsKey("destName") || data.get("destName") == null || data.get("destName").length()<1) {
            return false;
        }


        if (!data.containsKey("method") || data.get("method") == null || data.get("method").length()<1) {
            data.put("method", "tdm-binary");
        }

        if (!data.containsKey("type_filter") || data.get("type_filter") == null || data.get("type_filter").length() < 1) {
            data.put("type_filter", "base:");
        }

        if (!data.containsKey("duration") || data.get("duration") == null || data.get("duration").length()<1) {
            data.put("duration", "3600");
        }

        if (!data.containsKey("max_size") || data.get("max_size") == null || data.get("max_size").length()<1) {
            data.put("max_size", String.valueOf(maxFileSize));
        }
        // A non-numeric max_size makes parseLong throw NumberFormatException to the caller; "0" or
        // "2048" are reset to 1024.
        long maxLogSize = Long.parseLong(data.get("max_size"));
        if (maxLogSize < 1 || maxLogSize > maxFileSize) {
            data.put("max_size", String.valueOf(maxFileSize));
        }

        int duration = Integer.parseInt(data.get("duration"));
        // Out-of-range durations are replaced, so "7200" becomes 3600; a non-numeric value throws
        // from parseInt instead.
        if (duration > 3600 || duration < 1) {
            duration = 3600;
            data.put("duration", String.valueOf(duration));
        }

        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }

        return true;
    }
}
