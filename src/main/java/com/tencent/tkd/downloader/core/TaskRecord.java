package com.tencent.tkd.downloader.core;

/**
 * The downloader's live record of a task: its id, file and bytes so far out of the total.
 */
public class TaskRecord {
    public int taskId;
    public String fileName;
    public long downloadedBytes;
    public long totalBytes;
}
