package com.ss.android.socialbase.downloader.depend;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Stand-in for the ByteDance downloader's IDownloadExtListener.
 */
public interface IDownloadExtListener extends IDownloadListener {
    void onWaitingDownloadCompleteHandler(DownloadInfo info);
}
