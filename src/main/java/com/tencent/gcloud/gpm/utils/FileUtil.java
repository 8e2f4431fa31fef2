/*
 * Static helpers over the app's private files folder, its assets and a shared temp folder: making
 * folders, pruning old report files, copying and deleting files by name, and reading a whole file.
 * I/O failures are logged and returned as false or null rather than thrown.
 */
package com.tencent.gcloud.gpm.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers on the app's private files folder, its assets and the shared debug folder.
 */
public class FileUtil {
    /**
     * Names are appended straight to this path, so CheckDebugFile expects a bare file name.
     */
    private static final String DEBUG_DIR = "/data/local/tmp/";
    // Report files left in files/perfsight longer than this are removed at init.
    private static final long MAX_FILE_AGE_MS = 7L * 24 * 3600 * 1000;

    public static void CreateFolder(File parent, String name) {
        File folder = new File(parent, name);
        // The exists check runs first, so an existing folder is not logged as a failure. mkdirs
        // also creates any missing parents.
        if (!folder.exists() && !folder.mkdirs()) {
            GPMLogger.e("create folder failed: " + folder.getPath());
        }
    }

    public static void cleanSpace(Context context) {
        File[] files = new File(context.getFilesDir(), "perfsight").listFiles();
        // listFiles gives null when files/perfsight is missing or is not a folder, and that counts
        // as nothing to clean.
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            // Only plain files directly in the folder are pruned, judged by last-modified time; 7
            // days is 604,800,000 ms. A failed delete is logged and the loop goes on.
            if (file.isFile() && now - file.lastModified() > MAX_FILE_AGE_MS && !file.delete()) {
                GPMLogger.w("clean failed: " + file.getName());
            }
        }
    }

    /**
     * A debug marker is a file of that name in the shared temp folder, as put there with adb.
     */
    public static boolean CheckDebugFile(String name) {
        return new File(DEBUG_DIR + name).exists();
    }

    public static boolean cpAssetFile(Context context, String assetName, String dstName) {
        // MODE_PRIVATE replaces any existing destination file, and both streams close when the
        // block ends.
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = context.openFileOutput(dstName, Context.MODE_PRIVATE)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            GPMLogger.w("cpAssetFile " + assetName + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean cpFileWithCtx(Context context, String srcName, String dstName) {
        // A missing source returns false before anything is opened, so nothing is logged.
        if (!checkFileExists(context, srcName)) {
            return false;
        }
        try (InputStream in = context.openFileInput(srcName);
             OutputStream out = context.openFileOutput(dstName, Context.MODE_PRIVATE)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            GPMLogger.w("cpFileWithCtx " + srcName + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean deleteFile(Context context, String name) {
        return context.deleteFile(name);
    }

    public static boolean checkFileExists(Context context, String name) {
        // getFileStreamPath resolves the name inside the files folder and rejects names that
        // contain a path separator.
        return context.getFileStreamPath(name).exists();
    }

    /**
     * Returns null when the file cannot be read.
     */
    public static byte[] readFile2Bytes(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            GPMLogger.w("readFile2Bytes " + e.getMessage());
            return null;
        }
    }

    /**
     * Copies in 4096-byte chunks until end of stream. It closes neither stream; the callers' try
     * blocks do that.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
