package com.ss.android.socialbase.downloader.model;

/**
 * Stand-in for the ByteDance downloader's DownloadInfo; the code reads none of its members.
 */
public class DownloadInfo {
}
