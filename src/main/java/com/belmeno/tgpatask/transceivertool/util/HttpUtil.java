/*
 * Sends HTTP requests with HttpURLConnection, opening a fresh connection per call and applying
 * this instance's connect and read timeouts. get, post, postForm and delete return the response
 * body as one string, or null when any step throws, including on an error status, since
 * getInputStream throws for 4xx and 5xx responses. postWithCode also reports the status code and
 * reads error bodies, and putFile uploads a file and returns only the status. Every body is read
 * through readStream.
 */
package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 请求工具类
 */
public class HttpUtil {


    /**
     * Timeouts are in milliseconds, 3 seconds by default; the setters only affect calls made
     * afterwards on this instance.
     */
    int mConnectTimeout = 3000;
    int mReadTimeout = 3000;
    public void setmConnectTimeout(int time){
        mConnectTimeout = time;
    }

    public void setmReadTimeout(int time){
        mReadTimeout = time;
    }

    /**
     * Issues a plain GET, which is HttpURLConnection's default method.
     */
    public String get(String url) {
        InputStream in = null;
        String result = null;
        try {
            URL url_object = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) url_object.openConnection();
            urlConnection.setConnectTimeout(mConnectTimeout);
            urlConnection.setReadTimeout(mReadTimeout);
            in = new BufferedInputStream(urlConnection.getInputStream());
            result = readStream(in);
        } catch (Exception e) {
            // Any failure, from a malformed URL to a timeout or an error status, is printed and
            // leaves result null.
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public String post(String url, String jsonString) {
        InputStream in = null;
        OutputStream outwritestream = null;
        String result = null;
        try {
            URL url_object = new URL(url);

            LogUtil.i(ConfigConsts.LOG_TAG, String.format("url=%s", url));

            HttpURLConnection urlConnection = (HttpURLConnection) url_object.openConnection();
            urlConnection.setConnectTimeout(mConnectTimeout);
            urlConnection.setReadTimeout(mReadTimeout);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("accept", "application/json");
            // setDoOutput(true) must be set before getOutputStream is called, or the connection
            // will not provide a request body stream.
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            outwritestream = urlConnection.getOutputStream();
            // String.getBytes uses the platform default charset, which is UTF-8 on Android and so
            // matches the Content-Type header.
            outwritestream.write(jsonString.getBytes());
            outwritestream.flush();
            in = new BufferedInputStream(urlConnection.getInputStream());
            result = this.readStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (outwritestream != null) {
                    outwritestream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public HashMap<String, String> postWithCode(String url, String jsonString) {
        InputStream in = null;
        OutputStream outwritestream = null;
        String result = null;
        HashMap<String, String> data = new HashMap<String, String>();
        // Defaults are set up front so that a failure before the status arrives still reports
        // httpCode "-1".
        data.put("httpCode", "-1");
        data.put("respData", "");
        try {
            URL url_object = new URL(url);
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("url=%s", url));
            HttpURLConnection urlConnection = (HttpURLConnection) url_object.openConnection();
            urlConnection.setConnectTimeout(mConnectTimeout);
            urlConnection.setReadTimeout(mReadTimeout);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("accept", "application/json");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            outwritestream = urlConnection.getOutputStream();
            outwritestream.write(jsonString.getBytes());
            outwritestream.flush();
            // The status is read first, so an error status is kept and its body is read from the
            // error stream.
            int code = urlConnection.getResponseCode();
            data.put("httpCode", String.valueOf(code));
            // Statuses of 400 and above are read from the error stream; that stream can be null
            // when the server sends no body, and then result stays null.
            InputStream raw = code >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream();
            if (raw != null) {
                in = new BufferedInputStream(raw);
                result = this.readStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        } finally {
            try {
                // Each stream is closed in its own try block, so a failure closing the input does
                // not skip closing the output.
                if (in != null) in.close();
            } catch (Exception e) {

            }
            try {
                if (outwritestream != null) outwritestream.close();
            } catch (Exception e) {

            }
        }
        // respData is replaced by result even when result is null, so a refused connection yields
        // httpCode "-1" with respData null, while a 404 yields httpCode "404" with the error body.
        data.put("respData", result);
        return data;
    }


    public String postForm(String url, String formData) {
        InputStream in = null;
        OutputStream outwritestream = null;
        String result = null;
        try {
            URL url_object = new URL(url);
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("url=%s", url));
            HttpURLConnection urlConnection = (HttpURLConnection) url_object.openConnection();
            urlConnection.setConnectTimeout(mConnectTimeout);
            urlConnection.setReadTimeout(mReadTimeout);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            urlConnection.setRequestProperty("accept", "application/json");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            outwritestream = urlConnection.getOutputStream();
            // formData is written as is, so it must already be URL-encoded key=value pairs joined
            // by &.
            outwritestream.write(formData.getBytes());
            outwritestream.flush();
            in = new BufferedInputStream(urlConnection.getInputStream());
            result = this.readStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (outwritestream != null) {
                    outwritestream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * 提供向服务端发送DELETE请求的能力
     */
    public String delete(String url) {
        InputStream in = null;
        String result = null;
        try {
            URL url_object = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) url_object.openConnection();
            urlConnection.setConnectTimeout(mConnectTimeout);
            urlConnection.setReadTimeout(mReadTimeout);
            urlConnection.setRequestMethod("DELETE");
            in = new BufferedInputStream(urlConnection.getInputStream());
            result = readStream(in);
        } catch (Exception e) {
            // Unlike the other methods, failures here are only logged and not printed; the result
            // is still null.
            LogUtil.e(ConfigConsts.LOG_TAG, "[HttpUtil.delete]\n" + e.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "[HttpUtil.delete]\n" + e.toString());
                }
            }
        }
        return result;
    }


    private String readStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // InputStreamReader uses the default charset, and readLine strips line terminators, so a
        // body of "a\nb" comes back as "ab".
        BufferedReader rd = new BufferedReader(new InputStreamReader(in));
        String line = rd.readLine();
        while (line != null) {
            sb.append(line);
            line = rd.readLine();
        }
        // Each caller's finally block closes the stream again; a second close of a
        // BufferedInputStream has no effect.
        in.close();
        return sb.toString();
    }


    public int putFile(String urlStr, String authCode, String filePath) {
        HttpURLConnection conn = null;
        DataInputStream in = null;
        OutputStream out = null;
        // Stays 0 when the upload fails before a status is read, which callers can tell apart from
        // any real HTTP status.
        int respCode = 0;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // 设置请求方式
            conn.setRequestMethod("PUT");
            // 保持连接
            conn.setRequestProperty("Connection", "Keep-Alive");
            // 用来校验、保护上传文件
            conn.setRequestProperty("Authorization", authCode);
            out = new DataOutputStream(conn.getOutputStream());
            File file = new File(filePath);
            // 打开文件输入流
            in = new DataInputStream(new FileInputStream(file));

            byte[] bufferOut = new byte[1024];
            int bytes;
            // Copies in 1 KB chunks, so a 2500-byte file is sent as 1024, 1024 and 452 bytes
            // before read returns -1.
            while ((bytes = in.read(bufferOut)) != -1) {
                out.write(bufferOut, 0, bytes);
            }
            in.close();
            out.flush();

            // getResponseCode completes the request and waits for the server's reply.
            respCode = conn.getResponseCode();
            LogUtil.i(ConfigConsts.LOG_TAG, "cos code:" + respCode);
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "ERROR:" + e.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                // disconnect is called only here, after both streams are closed.
                conn.disconnect();
            }
        }
        return respCode;
    }

}
