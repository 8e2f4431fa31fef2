package com.tencent.tkd.downloader.core;

import com.tencent.tkd.downloader.DownloadTaskInfo;

/**
 * Turns a live task record into the snapshot that listeners get.
 */
public interface TaskInfoResolver {

    DownloadTaskInfo resolve(TaskRecord taskRecord);
}
