package com.tencent.tkd.downloader;

/**
 * Snapshot of a download task as listeners see it; progress is in percent.
 */
public class DownloadTaskInfo {
    public int taskId;
    public String fileName;
    public int progress;
}
