/*
 * Static helpers that move file contents between disk, app assets and strings or byte arrays.
 * writeFile by default takes a Base64 string and decodes it before saving, and readFile by default
 * Base64-encodes what it reads, so a readFile result can be passed back to writeFile unchanged.
 * I/O failures inside the try blocks are caught and logged, then reported as false, an empty
 * string or null rather than thrown.
 */
package com.syrotro.gcloud.msdk.pelronix.core.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MSDKFile {

    public static boolean writeFile(String filePath, String data) {
        // Defaults to Base64 input, matching the default output of readFile.
        return writeFile(filePath, data, true);
    }

    public static boolean writeFile(String filePath, String data, boolean isBase64String) {
        File file = new File(filePath);
        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates an existing file, so its whole content is replaced; a
            // missing parent directory makes the open fail and the method return false.
            fos = new FileOutputStream(file);
            byte[] dataByte = null;
            if (isBase64String) {
                dataByte = Base64.decode(data, Base64.DEFAULT);
            } else {
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                dataByte = data.getBytes();
            }
            fos.write(dataByte);
        } catch (Exception e) {
            MSDKLog.e("","write file with error: " + e.getMessage());
            // The finally block still flushes and closes the stream before this false reaches the
            // caller.
            return false;
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                // A flush or close failure is only logged and does not change the true result.
                MSDKLog.e("","write file finally error : " + e.getMessage());
            }
        }

        return true;
    }

    /**
     * 读取文件后,默认做Base64编码转码,防止二进制乱码
     * 若接收方需要原始二进制，收到后需自行做Base64解码
     */
    public static String readFile(String filePath) {
        return readFile(filePath, true);
    }

    public static String readFile(String filePath, boolean isBase64String) {
        // content is assigned only after the whole file has been read, so any failure leaves this
        // empty string as the result.
        String content = "";
        File file;
        FileInputStream fis = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            file = new File(filePath);
            fis = new FileInputStream(file);
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int len = 0;
            // Reads in 4096-byte chunks until read returns -1: a 10000-byte file arrives as 4096,
            // 4096 and 1808 bytes.
            while ((len = fis.read(bytes)) > 0) {
                byteArrayOutputStream.write(bytes, 0, len);
            }
            if (isBase64String) {
                // Base64.DEFAULT wraps output with a newline every 76 characters; Base64.decode in
                // writeFile accepts these line breaks.
                content = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);//base64编码
            } else {
                // Decodes with the platform default charset, so bytes that are not valid text in
                // it are replaced.
                content = byteArrayOutputStream.toString();
            }
        } catch (Exception e) {
            MSDKLog.e("","read file with error: " + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    MSDKLog.e("","read file with close error: " + e.getMessage());
                }
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    MSDKLog.e("","read file with close error: " + e.getMessage());
                }
            }
        }
        return content;
    }

    public static String readAsset(Context c, String fileName) {
        // A null context, null or empty name, or failed open all give an empty string.
        if (c == null) return "";
        if (fileName == null || fileName.isEmpty()) return "";
        byte[] buffer = null;
        InputStream is = null;
        try {
            AssetManager am = c.getAssets();
            is = am.open(fileName);
            // The buffer is sized from available() and filled by one read call, so the result
            // holds at most that many bytes, decoded with the default charset.
            int len = is.available();
            buffer = new byte[len];
            if (is.read(buffer) == -1) {
                MSDKLog.e("", "read file error");
            }
        } catch (Exception e) {
            MSDKLog.e("","read file with error: " + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    MSDKLog.e("","read file with close error: " + e.getMessage());
                }
            }
        }
        String result;
        if (buffer != null) {
            result = new String(buffer);
        } else {
            result = "";
        }
        return result;
    }

    /**
     * 读取文件的全部字节
     *
     * @param WWWPath 文件路径
     * @return 文件内容，路径为空或文件不存在时返回null
     */
    static public byte[] readFileWithReturnByte(String WWWPath) {
        if (WWWPath == null || WWWPath.isEmpty()) {
            MSDKLog.e("", "readFileWithReturnByte error: file path is empty, return null");
            return null;
        }

        byte[] buffer = null;
        File file = new File(WWWPath);
        // Missing paths and directories are rejected here and yield null without opening a stream.
        if (file.exists() && file.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // Size comes from available() and one read fills the buffer; if that read throws,
                // the already allocated buffer is still returned instead of null.
                int len = fis.available();
                buffer = new byte[len];
                if (fis.read(buffer) == -1) {
                    MSDKLog.e("", "read from file error");
                }
            } catch (Exception e) {
                MSDKLog.e("","readFileWithReturnByte error: " + e.getMessage());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        MSDKLog.e("","readFileWithReturnByte error: " + e.getMessage());
                    }
                }
            }
        } else {
            MSDKLog.e("", "readFileWithReturnByte error: file is not exist, return null");
        }
        return buffer;
    }
}
