package com.tencent.tkd.downloader.core;

import com.tencent.tkd.downloader.DownloadTaskInfo;

/**
 * Copies the record; progress is the downloaded share of the total in whole percent (0 while the
 * total is unknown).
 */
public class DefaultTaskInfoResolver implements TaskInfoResolver {

    @Override
    public DownloadTaskInfo resolve(TaskRecord taskRecord) {
        DownloadTaskInfo info = new DownloadTaskInfo();
        info.taskId = taskRecord.taskId;
        info.fileName = taskRecord.fileName;
        info.progress = taskRecord.totalBytes > 0 ? (int) (taskRecord.downloadedBytes * 100 / taskRecord.totalBytes) : 0;
        return info;
    }
}
