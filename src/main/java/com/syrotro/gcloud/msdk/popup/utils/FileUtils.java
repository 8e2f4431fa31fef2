/*
 * Reads whole files from the app's assets or from storage into byte arrays, and writes byte arrays
 * to files. Failures become null or false rather than exceptions; read and write log them, while
 * the asset readers do not.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Popup files: assets and app-private files, whole.
 */
public class FileUtils {
    /**
     * null when the asset is absent.
     */
    public static byte[] readAssets(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            // The try-with-resources closes the asset stream whether readAll succeeds or throws.
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isAssetExists(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            // Opening succeeds only for an existing asset, so the stream is opened just to test
            // for it and is closed unread.
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * null when the file can't be read.
     */
    public static byte[] read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            MSDKPopupLog.e("read " + file + " failed: " + e);
            return null;
        }
    }

    /**
     * Writes data over the file at path, making its folders.
     */
    public static boolean write(String path, byte[] data) {
        File file = new File(path);
        File dir = file.getParentFile();
        // Folders are made only when missing. If mkdirs returns false they could not be created,
        // and the write is abandoned before the file is touched.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        // FileOutputStream truncates an existing file, so old content longer than data does not
        // remain after it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            MSDKPopupLog.e("write " + path + " failed: " + e);
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 4 KB chunks until read returns -1; an empty stream yields an empty array, not
        // null.
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
