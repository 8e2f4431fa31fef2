package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers of the SDK. Paths are plain strings; failures are logged and reported as false,
 * null or 0 rather than thrown.
 */
public class FileUtil {

    /** The app's external files dir, or its internal files dir when there is no external one. */
    public static String getExFileDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /** True for an existing file or directory. */
    public static boolean checkFileExsits(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean checkDirExsits(String path) {
        return path != null && new File(path).isDirectory();
    }

    /** True when the directory exists afterwards. */
    public static boolean createDirs(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Creates the file and its parent directories; true when it exists afterwards. */
    public static boolean createFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "create file failed:" + e);
            return false;
        }
    }

    /** True when the file is gone afterwards, including when it never existed. */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    /** The file's text (UTF-8), or null if it can't be read. */
    public static String getStringFromFile(String path) {
        byte[] data = file2ByteArray(path);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** Replaces the file's content with the text, creating it if needed. */
    public static boolean saveFile(String path, String content) {
        if (!createFile(path)) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(path, false)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "save file failed:" + e);
            return false;
        }
    }

    public static byte[] file2ByteArray(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "read file failed:" + e);
            return null;
        }
    }

    /**
     * Empties a directory and keeps it: depth 1 deletes the files directly in it, each further
     * level also empties and deletes the sub-directories one level deeper.
     */
    public static void clearFiles(String dirPath, int depth) {
        File[] children = new File(dirPath).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isFile()) {
                child.delete();
            } else if (depth > 1) {
                clearFiles(child.getPath(), depth - 1);
                child.delete();
            }
        }
    }

    /** Zips a file, or a directory's whole tree with paths relative to it. */
    public static boolean compress(String srcPath, String zipPath) {
        File src = new File(srcPath);
        if (!src.exists()) {
            return false;
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
            if (src.isFile()) {
                addEntry(zos, src, src.getName());
            } else {
                addTree(zos, src, "");
            }
            return true;
        } catch (IOException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "compress failed:" + e);
            return false;
        }
    }

    /** Zips the listed files side by side under their own names. */
    public static boolean compressMultiFiles(ArrayList<String> files, String zipPath) {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : files) {
                File file = new File(path);
                if (file.isFile()) {
                    addEntry(zos, file, file.getName());
                }
            }
            return true;
        } catch (IOException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "compress files failed:" + e);
            return false;
        }
    }

    private static void addTree(ZipOutputStream zos, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                addTree(zos, child, prefix + child.getName() + "/");
            } else {
                addEntry(zos, child, prefix + child.getName());
            }
        }
    }

    private static void addEntry(ZipOutputStream zos, File file, String name) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                zos.write(buffer, 0, read);
            }
        }
        zos.closeEntry();
    }
}
