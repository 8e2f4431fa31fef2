package com.tencent.tkd.downloader.core;

import com.tencent.tkd.downloader.DownloadListener;
import com.tencent.tkd.downloader.DownloadStatus;

/**
 * Where download listeners are kept and task statuses are sent out.
 */
public interface ListenerRegistry {

    void addListener(DownloadListener listener);

    void removeListener(DownloadListener listener);

    void dispatchStatus(DownloadStatus status, TaskRecord taskRecord);
}
