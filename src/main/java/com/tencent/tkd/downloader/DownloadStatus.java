package com.tencent.tkd.downloader;

/**
 * States of a download task.
 */
public enum DownloadStatus {
    STARTED,
    PROGRESS,
    COMPLETED
}
