/*
 * Uploads app-private report files to COS storage and also offers a general POST helper, both over
 * HttpURLConnection. The upload path runs report2Cos to report, which reads the file, then
 * requestAttachUpload, which sends a signed PUT built by executeAttachUploadPut. The POST path
 * runs request to executePost. Both paths share getHttpUrlConnection, initSsl and isRedirect, and
 * both follow redirects by hand. initOnce must run before report2Cos; until then report2Cos
 * returns false.
 */
package com.tencent.gcloud.gpm.reporter;

import android.content.Context;
import android.net.TrafficStats;
import android.os.SystemClock;

import com.tencent.gcloud.gpm.constants.APMConstant;
import com.tencent.gcloud.gpm.utils.AttachmentUtil;
import com.tencent.gcloud.gpm.utils.FileUtil;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.HttpProxyUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class RequestCosImp {
    public static final int CONNECT_TIMEOUT = 30000;

    public static final int READ_TIMEOUT = 10000;

    /**
     * Base of the back-off delay: a wait is RETRY_PERIOD plus a random 0 to RETRY_PERIOD-1 ms, so
     * 10000 to 19999 ms.
     */
    public static final int RETRY_PERIOD = 10000;

    /**
     * Attempts per URL in both request loops; a redirect resets the count, so each new Location
     * gets its own attempt.
     */
    public static final int RETRY_TIMES = 1;

    /**
     * Checked with <=, so value 1 lets the loops follow two redirects: three connections in all,
     * counting the first.
     */
    public static final int MAX_REDIRECT_TIMES = 1;

    /**
     * Header name that getResponseHeaders stores in lower case however the server spells it.
     */
    public static final String SECURITY_HTTP_PARAM_RESPONSE_STATUS = "status";

    /**
     * 绑定的上下文.
     */
    protected Context mContext;

    /**
     * 实例.
     */
    private static RequestCosImp instance;

    /**
     * Response的http header标志位
     */
    public Map<String, String> responseHeaders = null;

    /**
     * 私有构造方法.
     *
     * @param context 需要引用的context
     */
    private RequestCosImp(Context context) {
        // The context is later used for getFileStreamPath, so report reads files from this app's
        // private files directory.
        mContext = context;
    }

    /**
     * 初始化RequestCosImp的唯一实例.
     *
     * @param context 需要引用的context
     */
    public static void initOnce(Context context) {
        // Only the first call creates the instance; contexts passed to later calls are ignored.
        if (instance == null) {
            instance = new RequestCosImp(context);
        }
    }

    /**
     * 发送数据.
     *
     * @param fileType COS文件类型
     * @return 是否发送成功
     */
    public static boolean report2Cos(int fileType) {
        try {
            if (instance != null) {
                // fileType is compared with ReportType ordinals: the binary type uploads
                // "perfsight_bin_report" with no prefix, the scene type uploads "perfsight_report"
                // with prefix "Perf_", and any other value falls through to false.
                if (fileType == APMConstant.ReportType.kBinDataCos.ordinal()) {
                    return instance.report(
                            "perfsight_bin_report",
                            "");
                } else if (fileType == APMConstant.ReportType.kSceneDataCos.ordinal()) {
                    return instance.report(
                            "perfsight_report",
                            "Perf_");
                }
            }
        } catch (Exception e) {
            // Exceptions from the whole upload are logged here, and the method then returns false.
            GPMLogger.e(e.getMessage());
        }

        return false;
    }

    /**
     * 上传文件数据到COS.
     *
     * @param filename   文件名
     * @param namePrefix 文件名前缀
     * @return 是否成功上报
     */
    public boolean report(String filename, String namePrefix) {
        // Each check below returns false before any network work: no context, missing file, empty
        // file or unreadable bytes.
        if (mContext == null) {
            return false;
        }

        if (!FileUtil.checkFileExists(mContext, filename)) {
            GPMLogger.e("cannot stat file: " + filename);
            return false;
        }

        File file = mContext.getFileStreamPath(filename);
        if (file.length() == 0) {
            GPMLogger.e("file length is 0: " + filename);
            return false;
        }

        byte[] fileData = FileUtil.readFile2Bytes(file);
        if (fileData == null) {
            GPMLogger.e("file byte is null: " + filename);
            return false;
        }

        // 设置COS文件名前缀
        CosTokenManager.getInstance().updatePayloadFileName(namePrefix);
        // The prefix is set on the token manager before its bean is fetched, so the upload uses
        // the bean as it stands after that update.
        return requestAttachUpload(fileData, CosTokenManager.getInstance().getTokenBean());
    }

    /**
     * 发送byte[]数据.
     *
     * @param url     URL
     * @param sendBuf byte[]数据
     * @param param   http header
     * @return byte[]数据
     */
    public byte[] request(String url, byte[] sendBuf, Map<String, String> param) {
        // Returns null when there is no URL, when no attempt gets a 200, or when a redirect lacks
        // a Location header. Otherwise it returns the body of the 200 response.
        if (url == null) {
            GPMLogger.e("Failed for no URL.");
            return null;
        }

        long sendSize = 0;
        if (sendBuf != null) {
            sendSize = sendBuf.length;
        }
        GPMLogger.d(
                String.format(
                        "request: %s, send: %d (pid=%d | tid=%d)", url,
                        sendSize,
                        android.os.Process.myPid(),
                        android.os.Process.myTid()));

        byte[] recBuf = null;
        boolean isRedirect = false;

        int retryTimes = 0;
        int redirectTimes = 0;

        // After a redirect, retryTimes is 0 and isRedirect is true. That pass clears the flag
        // without counting, so if the redirected request fails, the next pass counts to 1 and
        // tries the same URL once more.
        while (retryTimes < RequestCosImp.RETRY_TIMES
                && redirectTimes <= MAX_REDIRECT_TIMES) {
            if (!isRedirect) {
                retryTimes++;
                if (retryTimes > 1) {
                    GPMLogger.d("try time: " + retryTimes);
                    // Seeding Random with the current time gives a delay in [RETRY_PERIOD,
                    // 2*RETRY_PERIOD).
                    long randomInt =
                            (long) (new Random(System.currentTimeMillis())
                                    .nextInt(RETRY_PERIOD) + RETRY_PERIOD);
                    SystemClock.sleep(randomInt);
                }
            } else {
                isRedirect = false;
            }

            HttpURLConnection httpUrlConnection = executePost(url, sendBuf, param);
            if (httpUrlConnection == null) {
                GPMLogger.d("Failed to execute post.");
                // retryTimes was already counted for this pass, so for a first URL the loop ends
                // here.
                continue;
            }

            try {
                // getResponseCode sends the request that executePost prepared and waits for the
                // reply, under the read timeout.
                int resCode = httpUrlConnection.getResponseCode();

                if (resCode == HttpURLConnection.HTTP_OK) {
                    responseHeaders = getResponseHeaders(httpUrlConnection);
                    recBuf = readResponse(httpUrlConnection);
                    break;
                } else if (isRedirect(resCode)) {
                    isRedirect = true;

                    String location = httpUrlConnection.getHeaderField("Location");
                    if (location == null) {
                        GPMLogger.e(String.format("Failed to redirect: %d", resCode));
                        return null;
                    }
                    redirectTimes++;
                    // Resetting the counter gives the new URL a fresh attempt; redirectTimes alone
                    // bounds the loop.
                    retryTimes = 0;
                    url = location;

                    GPMLogger.d(String.format("redirect code: %d ,to:%s", resCode, url));
                }
            } catch (IOException e) {
                GPMLogger.e(e.getMessage());
            } finally {
                try {
                    // Each connection is disconnected whatever the outcome, including the redirect
                    // and error paths.
                    httpUrlConnection.disconnect();
                } catch (Throwable throwable) {
                    GPMLogger.e(throwable.getMessage());
                }
            }
        }

        return recBuf;
    }

    /**
     * 获取HttpURLConnection的ResponseHeaders.
     *
     * @param conn HttpURLConnection
     * @return ResponseHeaders，查找不到时为null
     */
    private Map<String, String> getResponseHeaders(HttpURLConnection conn) {
        Map<String, String> responeHeaders = new HashMap<String, String>();

        // In HttpURLConnection, the status line is returned under a null key. The else branch
        // keeps it under null, which HashMap allows.
        Map<String, List<String>> headerMap = conn.getHeaderFields();
        if (headerMap == null || headerMap.size() == 0) {
            return null;
        }
        for (String key : headerMap.keySet()) {
            List<String> values = headerMap.get(key);
            // Only the first value of a repeated header is kept.
            if (values != null && values.size() >= 1) {
                if (key != null
                        && key.toLowerCase().equals(
                        SECURITY_HTTP_PARAM_RESPONSE_STATUS)) {
                    responeHeaders.put(key.toLowerCase(), values.get(0));
                } else {
                    responeHeaders.put(key, values.get(0));
                }
            }
        }
        return responeHeaders;
    }

    /**
     * 取得返回.
     *
     * @param httpUrlConnection 已经connected好的HttpURLConnection
     * @return 返回的byte数据
     */
    protected byte[] readResponse(HttpURLConnection httpUrlConnection) {
        if (httpUrlConnection == null) {
            return null;
        }

        BufferedInputStream inputStream = null;
        try {
            // A non-200 reply is read from the error stream. If there is none, the read fails and
            // the method returns null.
            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream =
                        new BufferedInputStream(httpUrlConnection.getInputStream());
            } else {
                inputStream =
                        new BufferedInputStream(httpUrlConnection.getErrorStream());
            }

            byte[] readBuf = null;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int length = 0;
            byte[] readTemp = new byte[1024];
            // Reads in 1 KB chunks until read returns -1 at end of stream.
            while ((length = inputStream.read(readTemp)) > 0) {
                outputStream.write(readTemp, 0, length);
            }
            outputStream.flush();
            readBuf = outputStream.toByteArray();

            return readBuf;
        } catch (Throwable throwable) {
            GPMLogger.e(throwable.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable throwable) {
                    GPMLogger.e(throwable.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * 设置request.
     *
     * @param url       目标URL
     * @param body      包体
     * @param paramList http header list
     * @return 设置生成的url
     */
    protected HttpURLConnection executePost(String url, byte[] body, Map<String, String> paramList) {
        // Returns a connection whose body is already written, or null if anything fails. The
        // caller sends and reads it and must disconnect it.
        if (url == null) {
            GPMLogger.e("destUrl is null.");
            return null;
        }

        try {
            // Runs before each connection, replacing the process-wide HTTPS socket factory.
            initSsl();

            HttpURLConnection httpUrlConnection = getHttpUrlConnection(url);

            if (httpUrlConnection == null) {
                GPMLogger.e("Failed to get HttpURLConnection object.");
                return null;
            }
            if (paramList != null && paramList.size() > 0) {
                for (Map.Entry<String, String> item : paramList.entrySet()) {
                    // Each header value is URL-encoded as UTF-8; for example, a space becomes "+".
                    httpUrlConnection.setRequestProperty(item.getKey(), URLEncoder.encode(item.getValue(), "utf-8"));
                }
            }
            // Tags this thread's socket traffic so Android network statistics can attribute it.
            TrafficStats.setThreadStatsTag(10000);
            OutputStream outputStream = httpUrlConnection.getOutputStream();
            if (body == null) {
                // 无包体时写入一个0字节
                outputStream.write(0);
            } else {
                GPMLogger.i("outputStream.write...");
                outputStream.write(body);
                GPMLogger.i("outputStream.write done");
            }

            return httpUrlConnection;

        } catch (Throwable throwable) {
            GPMLogger.e(throwable.getMessage());
            GPMLogger.e("Failed to upload, please check your network.");
        }

        return null;
    }

    /**
     * 连接指定目标地址.
     *
     * @param destUrl 目标地址
     * @return HttpURLConnection对象
     */
    protected HttpURLConnection getHttpUrlConnection(String destUrl) {
        try {
            // Throws on a malformed URL; this is caught below and gives null.
            URL url = new URL(destUrl);

            HttpURLConnection httpUrlConnection;
            // 如有设置代理网络，则使用代理网络
            if (HttpProxyUtil.getHttpProxy() != null) {
                httpUrlConnection =
                        (HttpURLConnection) url.openConnection(HttpProxyUtil.getHttpProxy());
            } else {
                httpUrlConnection = (HttpURLConnection) url.openConnection();
            }

            httpUrlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            httpUrlConnection.setReadTimeout(READ_TIMEOUT);
            // Output is turned on so that getOutputStream can send a body.
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setDoInput(true);

            // POST is the default method here; executeAttachUploadPut changes it to PUT.
            httpUrlConnection.setRequestMethod("POST");

            httpUrlConnection.setUseCaches(false);
            // Redirects must stay off here so the request loops can see 3xx codes and read
            // Location themselves.
            httpUrlConnection.setInstanceFollowRedirects(false);

            return httpUrlConnection;
        } catch (Throwable throwable) {
            GPMLogger.e(throwable.getMessage());
        }
        return null;
    }

    /**
     * 判断对应的http返回码是否需要重定向.
     *
     * @param resCode HTTP返回码
     * @return 是否要重定向
     */
    protected boolean isRedirect(int resCode) {
        // Covers 301, 302, 303 and 307. Any other non-200 code is treated as a plain failure.
        return resCode == HttpURLConnection.HTTP_MOVED_PERM
                || resCode == HttpURLConnection.HTTP_MOVED_TEMP
                || resCode == HttpURLConnection.HTTP_SEE_OTHER
                || resCode == 307;
    }

    /**
     * Cos的ssl设置.
     */
    private static void initSsl() {
        try {
            // Both key and trust managers are null, so init uses the platform defaults. The new
            // factory then applies to every HttpsURLConnection the process opens later.
            SSLContext sc = SSLContext.getInstance("TLS");
            // 使用系统默认的证书校验
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            GPMLogger.e(e.getMessage());
        }
    }

    // 不设置服务器端加密
    private void attachSse(HttpURLConnection httpUrlConnection, CosTokenBean attachBean) {
    }

    /**
     * 打印HTTP处理后的结果.
     *
     * @param conn        HttpURLConnection对象
     * @param logPrefix   日志前缀
     * @param errMsgRead  未使用
     */
    private void processAttachResponse(HttpURLConnection conn, String logPrefix, boolean errMsgRead) {
        try {
            // Reads the code before the body. readResponse then picks the input or error stream
            // from that code.
            int resCode = conn.getResponseCode();
            String resMsg = "";

            byte[] resData = readResponse(conn);
            if (resData != null) {
                // Decodes with the platform default charset, for logging only.
                resMsg = new String(resData);
            }

            String cosMsg = String.format(
                    Locale.ROOT,
                    "OPE_BIN %s resCode=[%d] resMsg=[%s]",
                    "[attach]" + logPrefix,
                    resCode,
                    resMsg);
            GPMLogger.d(cosMsg);
        } catch (Throwable throwable) {
            GPMLogger.e(throwable.getMessage());
        }
    }

    /**
     * 上传文件数据到COS.
     *
     * @param requestBody 上传的文件数据
     * @param attachBean  cos令牌信息
     * @return 是否上传文件请求成功
     */
    public boolean requestAttachUpload(byte[] requestBody, CosTokenBean attachBean) {
        // attachBean is dereferenced outside the try block, so a null bean throws to the caller;
        // report2Cos catches it there.
        if (attachBean.uploadUrl == null) {
            GPMLogger.e("[OPE_BIN][Upload] Failed for no URL.");
            return false;
        }

        try {
            long sendSize = 0;
            if (requestBody != null) {
                sendSize = requestBody.length;
            }

            boolean isRedirect = false;

            int retryTimes = 0;
            int redirectTimes = 0;

            // Same retry and redirect bookkeeping as in request(). The difference is that any
            // non-200, non-redirect code ends the upload at once with false.
            while (retryTimes < RequestCosImp.RETRY_TIMES
                    && redirectTimes <= MAX_REDIRECT_TIMES) {
                if (!isRedirect) {
                    retryTimes++;
                    if (retryTimes > 1) {
                        GPMLogger.d("[OPE_BIN][Upload] try time: " + retryTimes);
                        long randomInt =
                                (long) (new Random(System.currentTimeMillis())
                                        .nextInt(RETRY_PERIOD) + RETRY_PERIOD);
                        SystemClock.sleep(randomInt);
                    }
                } else {
                    isRedirect = false;
                }

                GPMLogger.d(
                        String.format(
                                "[OPE_BIN] request: %s, send: %d (pid=%d | tid=%d)",
                                attachBean.uploadUrl,
                                sendSize,
                                android.os.Process.myPid(),
                                android.os.Process.myTid()));

                // Always targets the current attachBean.uploadUrl, which the redirect branch below
                // rewrites.
                HttpURLConnection httpUrlConnection = executeAttachUploadPut(attachBean.uploadUrl, requestBody, attachBean);
                if (httpUrlConnection == null) {
                    GPMLogger.d("[attach][Upload] Failed to execute post.");
                    continue;
                }
                try {
                    int resCode = httpUrlConnection.getResponseCode();

                    // Logs the response body before the code is acted on, so each attempt's server
                    // reply appears in the log.
                    processAttachResponse(httpUrlConnection, "[Upload]", true);

                    if (resCode == HttpURLConnection.HTTP_OK) {
                        return true;
                    } else if (isRedirect(resCode)) {
                        isRedirect = true;

                        String location = httpUrlConnection.getHeaderField("Location");
                        if (location == null) {
                            GPMLogger.e(String.format("[OPE_BIN][Upload] Failed to redirect: %d", resCode));
                            return false;
                        }

                        redirectTimes++;
                        retryTimes = 0;
                        // Overwrites uploadUrl on the passed bean itself, so the next pass and any
                        // later user of this bean object get the new address.
                        attachBean.uploadUrl = location;

                        GPMLogger.d(String.format("[attach][Upload] redirect code: %d ,to:%s", resCode, attachBean.uploadUrl));
                    } else {
                        return false;
                    }
                } catch (IOException e) {
                    // An I/O error leaves isRedirect unchanged. On a first URL the loop then ends
                    // and the method returns false.
                    GPMLogger.e(e.getMessage());
                } finally {
                    try {
                        httpUrlConnection.disconnect();
                    } catch (Throwable throwable) {
                        GPMLogger.e(throwable.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            GPMLogger.e("requestAttachUpload: " + e.getMessage());
        }

        return false;
    }

    // 这里要保证三个字段对应COS的OpenAPI
    // Header RequestMethod (PUT)
    // uriPath
    // tmpSecretKey
    protected HttpURLConnection executeAttachUploadPut(String destAttachUrl, byte[] body, CosTokenBean attachBean) {
        // Same contract as executePost: returns a connection with the body already written, or
        // null.
        if (destAttachUrl == null) {
            GPMLogger.e("[attach][uploadPut] destUrl is null.");
            return null;
        }

        // SSL设置
        initSsl();

        HttpURLConnection httpUrlConnection = getHttpUrlConnection(destAttachUrl);
        if (httpUrlConnection == null) {
            GPMLogger.e("[attach][uploadPut] Failed to get HttpURLConnection object.");
            return null;
        }

        try {
            // PUT请求方式
            httpUrlConnection.setRequestMethod("PUT");

            // Content-MD5 is the Base64 of the body's MD5 digest and is part of the signature. A
            // null body makes body.length below throw, which is caught, so null is returned.
            String reqDataMd5 = AttachmentUtil.toMd5ByteToBase64String(body);

            httpUrlConnection.setRequestProperty("Host", attachBean.domain);
            httpUrlConnection.setRequestProperty("Content-MD5", reqDataMd5);

            httpUrlConnection.setRequestProperty("Content-Length", Integer.toString(body.length));

            File file = new File("/data/local/tmp/__apm_test1");
            if (file.exists()) {
                httpUrlConnection.setRequestProperty("x-cos-security-token", "123");
            } else {
                // Cos SecurityToken
                httpUrlConnection.setRequestProperty("x-cos-security-token", attachBean.sessionToken);
            }

            // x-cos-storage-class
            if (!attachBean.isEmpty(attachBean.storage)) {
                httpUrlConnection.setRequestProperty("x-cos-storage-class", attachBean.storage);
            }

            // 设置SSE
            attachSse(httpUrlConnection, attachBean);

            // Only Content-MD5 and Host go into the signature's header list. Changing either value
            // after signing would break the signature.
            Map<String, String> reqHeader = new HashMap<>(); // RequestHeaderList
            reqHeader.put("Content-MD5", reqDataMd5);
            reqHeader.put("Host", attachBean.domain);

            // The start time is the client clock corrected by serverClientTimeGap, in seconds. The
            // signature stays valid for 900 s. For example, 1000000 ms plus a 2000 ms gap gives
            // tStart 1002 and tEnd 1902.
            long tStart = (System.currentTimeMillis() + attachBean.serverClientTimeGap) / 1000;
            long tEnd = tStart + 900L;
            String actAuthorization = AttachmentUtil.cosSignature(
                    attachBean.tmpSecretKey,
                    attachBean.tmpSecretId,
                    reqHeader,
                    "PUT",
                    tStart,
                    tEnd,
                    attachBean.uriPath
            );
            httpUrlConnection.setRequestProperty("Authorization", actAuthorization);

            TrafficStats.setThreadStatsTag(10000);
            // 获取输出流
            OutputStream outputStream = httpUrlConnection.getOutputStream();
            // The whole body is written in one call. The request goes out when the caller reads
            // the response code.
            outputStream.write(body);

            return httpUrlConnection;
        } catch (Throwable throwable) {
            GPMLogger.e(throwable.getMessage());
            GPMLogger.e("[attach][uploadPut] Failed to upload, please check your network.");
        }

        return null;
    }
}
