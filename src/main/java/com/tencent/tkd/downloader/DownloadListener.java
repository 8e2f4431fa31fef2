package com.tencent.tkd.downloader;

/**
 * Told of each status change of a download, on the "down_callback" thread.
 */
public interface DownloadListener {

    void onDownloadStatusChanged(DownloadStatus status, DownloadTaskInfo info);
}
