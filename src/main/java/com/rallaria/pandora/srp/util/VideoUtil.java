/*
 * Helpers around recorded video files: registering a file with the media scanner, deleting by
 * path, pruning a folder tree to its newest files, estimating remaining record time, and
 * classifying a file's quality from its size. The time estimate combines free space with the
 * stored quality setting. getVideoQualityByPath relies on getRetrieverVideoWidthHeight.
 * keepVideoPoolCache relies on listFileSortByModifyTime, which gathers its files through getFiles.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.info.MediaInfo;
import com.rallaria.pandora.srp.media.info.VideoQuality;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class VideoUtil {
    private static final String TAG = "PSR VideoUtil";

    public interface OnTransCodeListener {
        void onTransResult(String str);
    }

    /**
     * Asks the media scanner to index the file; the callback only logs the resulting URI, so
     * callers get no completion signal.
     */
    public static void scanFile(Context context, String filePath) {
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.i(VideoUtil.TAG, "scanFile completed " + path + "-> uri=" + uri);
            }
        });
    }

    /**
     * Returns false for a null path or a missing file, otherwise the result of File.delete.
     */
    public static boolean deleteVideoByPath(String videoRealPath) {
        if (videoRealPath == null) {
            return false;
        }
        File file = new File(videoRealPath);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Keeps the keepSize most recently modified files anywhere under path and deletes the rest.
     * For example, five files with keepSize 3 lose the two oldest, and keepSize 0 or less removes
     * every file.
     */
    private static void keepVideoPoolCache(String path, int keepSize) {
        List<File> list = listFileSortByModifyTime(path);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (i >= keepSize) {
                File file = list.get(i);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    private static List<File> listFileSortByModifyTime(String path) {
        List<File> fileList = getFiles(path, new ArrayList<>());
        if (fileList != null && fileList.size() > 0) {
            // newest files first
            Collections.sort(fileList, new java.util.Comparator<File>() {
                @Override
                public int compare(File file, File newFile) {
                    if (file.lastModified() > newFile.lastModified()) {
                        return -1;
                    }
                    if (file.lastModified() == newFile.lastModified()) {
                        return 0;
                    }
                    return 1;
                }
            });
        }
        return fileList;
    }

    /**
     * Walks directories depth-first and appends each plain file to files, which is both filled and
     * returned. A path that is not a directory, or one that cannot be listed, adds nothing.
     */
    private static List<File> getFiles(String realPath, List<File> files) {
        File realFile = new File(realPath);
        if (realFile.isDirectory()) {
            File[] subfiles = realFile.listFiles();
            if (subfiles == null) {
                return files;
            }
            for (File file : subfiles) {
                if (file.isDirectory()) {
                    getFiles(file.getAbsolutePath(), files);
                } else {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * Divides availableSpace by the per-minute size, rounded half-up to two decimals; quality
     * defaults to 2 when unset. With a bit rate of 4,000,000 that size is 30, so 90 yields
     * "3.0分钟". 15 yields 0.5, below 1, so it is shown in seconds as "30.0秒".
     */
    public static String getAvailableTime(double availableSpace) {
        VideoQuality videoQuality = new VideoQuality(UserSettings.getInt(UserSettings.KEY_QUALITY_FLAG, 2));
        // megabytes recorded per minute at the current bit rate
        float spacePerMinute = MediaInfo.getBitRate(videoQuality.mType) * 60.0f / 8000000.0f;
        double dRreturn = new BigDecimal(availableSpace / spacePerMinute).setScale(2, 4).doubleValue();
        if (dRreturn >= 1.0d) {
            return dRreturn + "分钟";
        }
        return (dRreturn * 60.0d) + "秒";
    }

    /**
     * A random UUID with its hyphens stripped, leaving 32 hex characters.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Returns null for an empty path, when PlatformUtil.version() is below 10, or when reading or
     * parsing the two metadata values throws. Once created, the retriever is released in every
     * case.
     */
    public static Point getRetrieverVideoWidthHeight(String videoPath) throws IOException {
        Point point = null;
        if (!TextUtils.isEmpty(videoPath)) {
            if (PlatformUtil.version() >= 10) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(videoPath);
                    point = new Point(Integer.parseInt(retriever.extractMetadata(18)), Integer.parseInt(retriever.extractMetadata(19)));
                } catch (Throwable th) {
                    th.printStackTrace();
                } finally {
                    retriever.release();
                }
            }
        }
        return point;
    }

    /**
     * Uses the shorter side, so orientation does not matter: 1280x720 or 720x1280 gives 3, 960x540
     * gives 2, 640x360 gives 1. It returns -1 when no size can be read.
     */
    public static int getVideoQualityByPath(String videoPath) throws IOException {
        int videoQuality = -1;
        if (TextUtils.isEmpty(videoPath)) {
            return -1;
        }
        Point point = getRetrieverVideoWidthHeight(videoPath);
        if (point != null) {
            int minV = Math.min(point.x, point.y);
            if (minV >= 720) {
                videoQuality = 3;
            } else if (minV >= 540) {
                videoQuality = 2;
            } else {
                videoQuality = 1;
            }
        }
        return videoQuality;
    }
}
