package com.ss.android.socialbase.downloader.utils;

import java.io.Closeable;

/**
 * Stand-in for the ByteDance downloader's DownloadUtils: only safeClose, which the code calls.
 */
public class DownloadUtils {
    /**
     * Closes each one, skipping nulls and ignoring errors.
     */
    public static void safeClose(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
