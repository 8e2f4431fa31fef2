/*
 * Moves media between app files and the shared gallery. save copies a recording or cover into a
 * MediaStore entry on Android 10 and later, or into a DCIM album folder followed by a media scan
 * before that, and reports the outcome through one OnScanCompletedListener call. The other methods
 * turn an existing entry's Uri into a deletion, a raw read descriptor or a file path. Resolver and
 * file errors are logged and become -1, "" or a null Uri.
 */
package com.rallaria.pandora.srp.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves recordings and covers into the system gallery and reads gallery entries back by Uri.
 */
public class GalleryUtils {
    private static final String TAG = "PSR GalleryUtils";

    /** Deletes the gallery entry; the number of rows deleted, or -1 when none was. */
    public static int deleteVideoWithUri(Activity activity, String uri) {
        try {
            // With no selection, only what the Uri itself names is deleted. Zero rows and an
            // exception both give -1.
            int rows = activity.getContentResolver().delete(Uri.parse(uri), null, null);
            return rows > 0 ? rows : -1;
        } catch (Exception e) {
            LogUtil.e(TAG, "deleteVideoWithUri: " + e.getMessage());
            return -1;
        }
    }

    /** A file descriptor the caller owns for reading the entry, or -1. */
    public static int accessVideoFromUri(Activity activity, String uri) {
        try {
            ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
            // detachFd hands over the raw descriptor, so the ParcelFileDescriptor no longer closes
            // it and the receiver must close it.
            return pfd == null ? -1 : pfd.detachFd();
        } catch (Exception e) {
            LogUtil.e(TAG, "accessVideoFromUri: " + e.getMessage());
            return -1;
        }
    }

    /** The file path behind a file or media Uri, or "" when there is none. */
    public static String getFilePathByUri(Activity activity, String uri) {
        Uri parsed = Uri.parse(uri);
        // A file Uri carries its own path, so no query is needed.
        if (ContentResolver.SCHEME_FILE.equals(parsed.getScheme())) {
            return parsed.getPath();
        }
        // The try-with-resources closes the cursor on every path. A query that throws ends in the
        // catch and returns "".
        try (Cursor cursor = activity.getContentResolver().query(parsed, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                return path == null ? "" : path;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getFilePathByUri: " + e.getMessage());
        }
        return "";
    }

    public static void saveVideo2Gallery(Activity activity, String path, String albumName, MediaScannerConnection.OnScanCompletedListener callback) {
        save(activity, path, albumName, callback, false);
    }

    public static void saveImage2Gallery(Activity activity, String path, String albumName, MediaScannerConnection.OnScanCompletedListener callback) {
        save(activity, path, albumName, callback, true);
    }

    /**
     * From Android 10 the file is copied into a new MediaStore entry under Movies or Pictures/album;
     * before, into DCIM/album on shared storage and then scanned. The callback gets the source path
     * and the new Uri, or null when saving failed.
     */
    private static void save(Activity activity, String path, String albumName, MediaScannerConnection.OnScanCompletedListener callback, boolean isImage) {
        File src = new File(path);
        // A null or empty album name falls back to the fixed default folder.
        String album = albumName == null || albumName.isEmpty() ? "GameJoyRecorder" : albumName;
        // The check is case-sensitive, so both cover.webp and cover.PNG get image/jpeg.
        String mime = isImage ? (path.endsWith(".png") ? "image/png" : "image/jpeg") : "video/mp4";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = null;
            try {
                ContentResolver resolver = activity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, src.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                // With no album name, a video lands under Movies/GameJoyRecorder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, (isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES) + File.separator + album);
                // If insert returns null, nothing is copied and the callback gets a null Uri.
                uri = resolver.insert(isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // Both streams close before the callback runs, so the entry is fully written
                    // when it is reported.
                    try (InputStream in = new FileInputStream(src); OutputStream out = resolver.openOutputStream(uri)) {
                        copy(in, out);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "save to gallery: " + e.getMessage());
                // A half-written entry is removed so that no empty or truncated item stays in the
                // gallery. Errors while deleting it are dropped because the save has already
                // failed.
                if (uri != null) {
                    try {
                        activity.getContentResolver().delete(uri, null, null);
                    } catch (Exception ignored) {
                    }
                }
                uri = null;
            }
            // On this path the callback runs synchronously on the calling thread. On the older
            // path it arrives later, from the scanner.
            callback.onScanCompleted(path, uri);
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album);
            File dest = new File(dir, src.getName());
            try (InputStream in = new FileInputStream(src)) {
                // The result of mkdirs is not checked; a missing folder surfaces as a
                // FileOutputStream failure in the catch.
                dir.mkdirs();
                try (OutputStream out = new FileOutputStream(dest)) {
                    copy(in, out);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "save to DCIM: " + e.getMessage());
                // A failure is reported at once with a null Uri, and no scan is started.
                callback.onScanCompleted(path, null);
                return;
            }
            // The scanner calls back with the copy's absolute path, not the source path, together
            // with the new Uri.
            MediaScannerConnection.scanFile(activity, new String[]{dest.getAbsolutePath()}, new String[]{mime}, callback);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int n;
        // Copies in 8 KB chunks until the end of the stream. Neither stream is closed here; the
        // callers' try blocks close them.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
