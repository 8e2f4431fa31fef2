package com.tencent.smtt.sdk;

/**
 * Stand-in for the X5 (TBS) web view SDK: a page asks to download a file.
 */
public interface DownloadListener {
    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);
}
