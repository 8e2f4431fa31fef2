/*
 * Blocking HTTP helpers over HttpURLConnection. downloadFile streams a URL into a temp file and
 * renames it into place, while doGet and doPost read the whole response body into a string and
 * wrap it with the status in a Response. Each call opens its own connection, closes its streams
 * and disconnects in finally, so no state is shared between calls; Android requires these calls to
 * run off the main thread, and nothing here switches threads.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    /**
     * Values for Response.status when no HTTP code was read. 0 is only the starting value and is
     * replaced on every path; -1 means the request threw.
     */
    public static final int HTTP_STATE_CODE_SUCC = 0;
    public static final int HTTP_STATE_CODE_IO_ERROR = -1;

    /**
     * Splits the path into parent directory and name through the File overload. A path with no
     * parent gives a null directory, which the three-argument form rejects.
     */
    public static boolean downloadFile(Uri uri, String outFilePath) {
        File file = new File(outFilePath);
        return downloadFile(uri, file);
    }

    public static boolean downloadFile(Uri uri, File outFile) {
        return downloadFile(uri, outFile.getParent(), outFile.getName());
    }

    /**
     * Writes to "<millis><fileName>" in outDir and renames only after the whole body is copied, so
     * a failed download leaves no file at the final name. Returns false on a null or empty
     * argument, a directory that can't be created, any I/O error, or a failed rename.
     */
    public static boolean downloadFile(Uri uri,
                                       String outDir,
                                       String fileName) {
        HttpURLConnection connection = null;
        InputStream is = null;
        FileOutputStream fos = null;

        if (uri == null) {
            MSDKPopupLog.e("downloadFile failed: uri is null!");
            return false;
        }

        if (TextUtils.isEmpty(outDir)) {
            MSDKPopupLog.e("downloadFile failed: outDir is empty!");
            return false;
        }

        if (TextUtils.isEmpty(fileName)) {
            MSDKPopupLog.e("downloadFile failed: fileName is empty!");
            return false;
        }

        File outDirFile = new File(outDir);
        if (!outDirFile.exists() && !outDirFile.mkdirs()) {
            MSDKPopupLog.e("downloadFile failed: can not mkdirs dir");
            return false;
        }

        File tmpFile = null;
        try {
            // 建立连接
            URL url = new URL(uri.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);    //设置连接超时时间，单位毫秒
            // 获取输入流
            is = connection.getInputStream();
            // 写入本地文件
            tmpFile = new File(outDir, System.currentTimeMillis() + fileName);
            // A leftover temp file of the same name is removed so that createNewFile can succeed.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            boolean tmpFileCreated = tmpFile.createNewFile();
            if (!tmpFileCreated) {
                MSDKPopupLog.e("downloadFile failed: can not create tmpFile");
                return false;
            }

            fos = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at end of stream, and only the first len bytes of the 4096-byte
            // buffer are written each pass.
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        } catch (Exception e) {
            MSDKPopupLog.e("downloadFile failed: " + e.toString());
            // Partial temp data is deleted so nothing half-written remains.
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
            return false;
        } finally {
            try {
                CloseableUtils.closeIO(is, fos);
            } catch (IOException e) {
                MSDKPopupLog.e("closeIO failed: " + e.toString());
            }

            if (connection != null)
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    MSDKPopupLog.e("disconnect failed: " + e.toString());
                }
        }

        // Reaching this point means the try finished normally, so tmpFile is non-null.
        if (!tmpFile.exists()) {
            return false;
        }

        boolean renamed = tmpFile.renameTo(new File(outDir, fileName));
        // After a successful rename the temp path no longer exists and this delete does nothing;
        // it removes the temp only when renameTo failed.
        tmpFile.delete();
        return renamed;
    }

    /**
     * status is the HTTP code read after the body, and content is the body decoded with the
     * platform default charset. For error statuses getInputStream throws, so those return status
     * -1 with the exception text as content.
     */
    public static Response doGet(Uri uri) {
        int statusCode = HTTP_STATE_CODE_SUCC;
        String reason = "";

        InputStream is = null;
        ByteArrayOutputStream bos = null;
        HttpURLConnection connection = null;

        try {
            // 建立连接
            URL url = new URL(uri.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);    //设置连接超时时间，单位毫秒
            connection.setRequestMethod("GET");

            // 获取输入流
            is = connection.getInputStream();

            byte[] buffer = new byte[4096];
            bos = new ByteArrayOutputStream();
            int len;
            while ((len = is.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
            statusCode = connection.getResponseCode();
            reason = bos.toString();
        } catch (Exception e) {
            MSDKPopupLog.e("doGet failed: " + e.toString());
            statusCode = HTTP_STATE_CODE_IO_ERROR;
            reason = e.toString();
        } finally {
            try {
                CloseableUtils.closeIO(is, bos);
            } catch (IOException e) {
                MSDKPopupLog.e("doGet, closeIO failed: " + e.toString());
            }

            if (connection != null)
            try {
                connection.disconnect();
            } catch (Exception e) {
                MSDKPopupLog.e("doGet, disconnect failed: " + e.toString());
            }
        }
        return new Response(statusCode, reason);
    }

    /**
     * Sends jsonData as a UTF-8 body with a JSON content type and builds its Response the same way
     * as doGet, including -1 and the exception text on any failure. A null jsonData makes write
     * throw, which also ends as -1.
     */
    public static Response doPost(Uri uri, String jsonData) {
        int statusCode = HTTP_STATE_CODE_SUCC;
        String reason = "";

        InputStream is = null;
        ByteArrayOutputStream bos = null;
        HttpURLConnection connection = null;

        try {
            // 建立连接
            URL url = new URL(uri.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);    //设置连接超时时间，单位毫秒
            connection.setRequestMethod("POST");

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.connect();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            writer.write(jsonData);

            // Closing the writer flushes the buffered body and closes the request stream; this
            // must happen before getInputStream reads the response.
            try {
                CloseableUtils.closeIO(writer);
            } catch (IOException e) {
                MSDKPopupLog.e("doPost, close writer failed: " + e.toString());
            }

            // 获取输入流
            is = connection.getInputStream();

            byte[] buffer = new byte[4096];
            bos = new ByteArrayOutputStream();
            int len;
            while ((len = is.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
            statusCode = connection.getResponseCode();
            reason = bos.toString();
        } catch (Exception e) {
            MSDKPopupLog.e("doPost failed: " + e.toString());
            statusCode = HTTP_STATE_CODE_IO_ERROR;
            reason = e.toString();
        } finally {
            try {
                CloseableUtils.closeIO(is, bos);
            } catch (IOException e) {
                MSDKPopupLog.e("doPost, closeIO failed: " + e.toString());
            }

            if (connection != null)
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    MSDKPopupLog.e("doPost, disconnect failed: " + e.toString());
                }
        }
        return new Response(statusCode, reason);
    }


    /**
     * status holds either an HTTP code or HTTP_STATE_CODE_IO_ERROR, and content holds either the
     * body or the error text; compare status with HTTP_OK to detect a 200 reply.
     */
    public static class Response {
        public static final int HTTP_OK = 200;
        public int status;
        public String content;

        public Response(int status, String content) {
            this.status = status;
            this.content = content;
        }
    }
}
