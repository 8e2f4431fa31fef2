/*
 * Sends performance data to a reporting server over HTTP POST and applies the server's reply to
 * the native layer. A single instance, built once by initOnce, resolves the base URL from
 * SetUploadURL or the app manifest. The static entry points then delegate to one of two methods:
 * report, which posts a local file with device headers, or reportNetWork, which posts without a
 * file and parses the reply. Both go through request, which retries and follows one redirect, and
 * executePost, which opens the connection and writes the payload. GetServerInfo turns the JSON
 * reply into upload file pairs, trace route rules, a server time sync and storage credentials,
 * sharing mUploadFileList and cosInfoHashMap with other threads through two static locks.
 */
package com.tencent.gcloud.gpm.reporter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.JsonReader;

import com.tencent.gcloud.gpm.constants.APMConstant;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.portal.SessionState;
import com.tencent.gcloud.gpm.standalonecc.CCFetcher;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.FileUtil;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.Tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class RequestImp {
    /**
     * Key prefixes in the server's strategyMap; GetServerInfo strips them to get the shared suffix
     * that groups a trace route target with its scene rule and counter.
     */
    static public final String TRACE_ROUTE_TARGET_PREFIX = "tr_task_target_";
    static public final String TRACE_ROUTE_SCENE_PREFIX = "tr_task_scene_";
    static public final String TRACE_ROUTE_COUNTER_PREFIX = "tr_task_counter_";
    /**
     * Prefixes for strategyMap keys whose suffixes pair a record id with a file name, e.g.
     * recordId_7 and fileName_7 form one pair.
     */
    static public final String RECORD_ID_PREFIX = "recordId_";
    static public final String FILE_NAME_PREFIX = "fileName_";

    /**
     * Timeouts are in milliseconds and apply to each connection opened by getHttpUrlConnection.
     */
    static public final int CONNECT_TIMEOUT = 30 * 1000;
    static public final int READ_TIMEOUT = 10 * 1000;
    /**
     * request stops once more than this many redirects have been seen, so one Location hop is
     * followed and a second redirect ends with null.
     */
    static public final int MAX_REDIRECT_TIMES = 1;
    /**
     * Attempt count used by reportByPerfSight; a value of 1 means a single POST with no retry
     * after failure.
     */
    static public final int RETRY_TIMES = 1;
    static public final int RETRY_PERIOD = 10 * 1000;

    static private final String PRE_PREFIX = "pre-";
    /**
     * Singleton created by initOnce; while it is null every static entry point does nothing,
     * returns false or returns an empty array.
     */
    static private RequestImp instance = null;
    /**
     * Base URL set through SetUploadURL; read only by the constructor, where a non-empty value
     * takes precedence over the manifest.
     */
    static private String urlByApi = "";

    /**
     * Base URL without an endpoint path; request targets are formed as url plus a path such as
     * /apmApi/android/networking.
     */
    private String url = "NA";
    private String mAppid = "";
    private String mOpenId = "";
    private DeviceInfoHelper mDeviceInfo = null;
    private Context mContext = null;
    /**
     * Headers of the last 200 response, first value per name; left unchanged by requests that end
     * without a 200.
     */
    public Map<String, String> responseHeaders = null;
    /**
     * Wall clock time of the last 200 response, reset to 0 at the start of each request;
     * GetServerInfo passes it to the native time sync, so it must come from the request whose body
     * is being parsed.
     */
    private long responseTime = 0;
    /**
     * Static locks guard the per-instance collections below, which GetServerInfo fills and
     * GetUploadFileName and the token update read.
     */
    static private Object mUploadFileListLockObject = new Object();
    static private Object cosInfoHashMapLockObject = new Object();
    /**
     * Flat list laid out as record id, file name, record id, file name, and so on.
     */
    private ArrayList<String> mUploadFileList = new ArrayList<String>();
    /**
     * Storage credential fields from the cosInfo object of replies; a key from a later reply
     * overwrites the earlier value, other keys are kept.
     */
    private Map<String, String> cosInfoHashMap = new HashMap<>();

    /**
     * Returns false for the upload pairing and trace route keys GetServerInfo consumes, and true
     * for anything else; the tr_task_ test covers all three trace route prefixes. For example
     * fileName_a gives false and sampleRate gives true.
     */
    static public boolean IsCloudControlField(String fieldName) {
        return !(fieldName.startsWith(RequestImp.FILE_NAME_PREFIX) ||
                fieldName.startsWith(RequestImp.RECORD_ID_PREFIX) ||
                fieldName.startsWith("tr_task_"));
    }

    /**
     * Must be called before initOnce to matter, since only the constructor reads urlByApi and it
     * runs once.
     */
    static public void SetUploadURL(String url) {
        urlByApi = url;
    }

    private RequestImp(Context context, String appid, String openId, DeviceInfoHelper deviceData) {
        mContext = context;
        url = Tools.decodeToString("");

        mAppid = appid;
        mOpenId = openId;
        mDeviceInfo = deviceData;

        // With no URL given through the API, the manifest meta-data key PERFSIGHT.REPORT_URL is
        // used, falling back to the current url when the key or the whole meta-data bundle is
        // absent.
        if (urlByApi.equals("")) {
            PackageManager packageManager = mContext.getPackageManager();
            if (packageManager != null) {
                try {
                    ApplicationInfo appInfo = packageManager.getApplicationInfo(
                            mContext.getPackageName(), PackageManager.GET_META_DATA
                    );
                    if (appInfo.metaData != null)
                        url = appInfo.metaData.getString("PERFSIGHT.REPORT_URL", url);
                    GPMLogger.d("getManifestTargetURL: " + url);
                    if (url.endsWith("/apmApi/android/perf")) {
                        // Keep only the base URL; endpoint paths are appended per request
                        url = url.substring(0, url.length() - "/apmApi/android/perf".length());
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    GPMLogger.d("getManifestTargetURL " + e.getMessage());
                }
            }
        } else {
            url = urlByApi;
        }

        // Any resolved URL other than NA switches the native layer to standalone reporting.
        if (!url.equals("NA")) {
            GPMNativeHelper.enableStandaloneReport();

            // When the debug marker file exists, pre- is inserted right after the scheme
            // separator, so a URL whose host is h ends up with host pre-h. Without :// in the url,
            // indexOf returns -1 and the split falls after the first two characters, e.g. abcd
            // becomes abpre-cd.
            if (FileUtil.CheckDebugFile("__apm_cc_pre")) {
                int indexEnd = url.indexOf("://");
                String scheme = url.substring(0, indexEnd + 3);
                String host = url.substring(indexEnd + 3);
                url = scheme + PRE_PREFIX + host;

                GPMLogger.e("Use prepub test:" + url);
            }
        }
    }

    static public void initOnce(
            Context context,
            String appid,
            String openId,
            DeviceInfoHelper deviceInfo) {
        // Only the first call builds the instance; later calls, even with a different appid or
        // openId, change nothing.
        if (instance == null) {
            instance = new RequestImp(
                    context,
                    appid,
                    openId,
                    deviceInfo);
        }
    }

    /**
     * Maps the native report type ordinal to an endpoint: scene data goes to /perf and in-time
     * data to /file, both sending the perfsight_report file in one attempt. Other types, a missing
     * instance or any exception give false.
     */
    static public boolean reportByPerfSight(int reportType) {
        try {
            if (instance != null) {
                if (reportType == APMConstant.ReportType.kSceneData.ordinal()) {
                    return instance.report("perfsight_report", "/apmApi/android/perf", RETRY_TIMES, 0);
                } else if (reportType == APMConstant.ReportType.kInTimeData.ordinal()) {
                    return instance.report("perfsight_report", "/apmApi/android/file", RETRY_TIMES, 0);
                }
            }
        } catch (Exception e) {
            GPMLogger.e("reportByPerfSight failed: " + e.getMessage());
        }

        return false;
    }

    static public boolean uploadFileByPerfSight() {
        if (instance != null) {
            // Posts perfsight_file_report to the file endpoint with up to 5 attempts spaced 1
            // second apart.
            return instance.report("perfsight_file_report", "/apmApi/android/file", 5, 1);
        }

        return false;
    }

    static public void reportNetWorkByPerfSight(boolean onlySyncSeverTime) {
        if (instance != null) {
            instance.reportNetWork(onlySyncSeverTime);
        }
    }

    /**
     * Builds a new array under the lock, so callers can iterate it while GetServerInfo keeps
     * adding; entries come in record id, file name pairs.
     */
    static public String[] GetUploadFileName() {
        synchronized (mUploadFileListLockObject) {
            if (instance == null || instance.mUploadFileList.isEmpty()) {
                return new String[0];
            }

            String[] fileList = new String[instance.mUploadFileList.size()];
            instance.mUploadFileList.toArray(fileList);
            return fileList;
        }
    }

    public boolean report(
            String fileName,
            String directory,
            int tryTime,
            int intervalSecond) {
        // Returns false without any network traffic when there is no context, or the named private
        // file does not exist or is empty. directory is the endpoint path appended to url.
        if (mContext == null) {
            return false;
        }

        if (!FileUtil.checkFileExists(mContext, fileName)) {
            return false;
        }
        File file = mContext.getFileStreamPath(fileName);
        if (file.length() == 0) {
            return false;
        }

        // executePost URL-encodes the header values. osVersion is the SDK level as text, e.g. 30,
        // and appVersion joins the two version parts with a dot, e.g. 1.2 and 45 give 1.2.45.
        Map<String, String> header = new HashMap<String, String>();

        header.put("platformId", "0");
        header.put("appId", mAppid);
        header.put("userId", mOpenId);
        header.put("model", mDeviceInfo.mModel);
        header.put("osVersion", Integer.toString(mDeviceInfo.mOsSDKLevel));
        header.put("deviceId", SessionState.getInstance().getUniversalSessionId());

        header.put("appVersion", mDeviceInfo.mAppDistVersion + "." + mDeviceInfo.mAppBuildVersion);
        header.put("bundleId", mDeviceInfo.mBundleId);
        header.put("sdkVersion", Integer.toString(839));

        byte[] rt = request(url + directory, file, header, tryTime, intervalSecond);
        // The file is removed once request returns, whether or not a body came back; success is
        // reported as a non-null body.
        file.delete();

        return rt != null;
    }

    /**
     * Parses a JSON reply with flushTime, strategyMap and cosInfo members, skipping any other
     * member. Results are applied only after the whole object has been read. An IOException
     * partway therefore leaves the upload list, the trace route rules and the time sync untouched,
     * though cosInfo entries read so far stay in cosInfoHashMap.
     */
    private void GetServerInfo(byte[] netVal) {
        Map<String, String> tmpFileNameMap = new HashMap<>();
        Map<String, String> tmpRecordIdMap = new HashMap<>();
        Map<String, String> traceRouteTargetMap = new HashMap<>();
        Map<String, String> traceRouteSceneMap = new HashMap<>();
        Map<String, String> traceRouteCounterMap = new HashMap<>();

        InputStream inStream = new ByteArrayInputStream(netVal);
        JsonReader reader = null;

        try {
            String key;
            String value;
            long ts = 0;
            reader = new JsonReader(new InputStreamReader(inStream, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String tag = reader.nextName();
                // flushTime stays 0 when absent and is still passed to syncServerTime.
                if (tag.equals("flushTime")) {
                    ts = reader.nextLong();
                } else if (tag.equals("strategyMap")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        key = reader.nextName();
                        value = reader.nextString();

                        // Keys with an empty suffix or an empty value are dropped, and a key
                        // matching no prefix is ignored.
                        if (key.startsWith(RequestImp.FILE_NAME_PREFIX) &&
                                key.length() > RequestImp.FILE_NAME_PREFIX.length() &&
                                !value.isEmpty()) {
                            tmpFileNameMap.put(key.substring(RequestImp.FILE_NAME_PREFIX.length()), value);
                        } else if (key.startsWith(RequestImp.RECORD_ID_PREFIX) &&
                                key.length() > RequestImp.RECORD_ID_PREFIX.length() &&
                                !value.isEmpty()) {
                            tmpRecordIdMap.put(key.substring(RequestImp.RECORD_ID_PREFIX.length()), value);
                        } else if (key.startsWith(TRACE_ROUTE_TARGET_PREFIX) &&
                                key.length() > TRACE_ROUTE_TARGET_PREFIX.length() &&
                                !value.isEmpty()) {
                            traceRouteTargetMap.put(key.substring(TRACE_ROUTE_TARGET_PREFIX.length()), value);
                        } else if (key.startsWith(TRACE_ROUTE_SCENE_PREFIX) &&
                                key.length() > TRACE_ROUTE_SCENE_PREFIX.length() &&
                                !value.isEmpty()) {
                            traceRouteSceneMap.put(key.substring(TRACE_ROUTE_SCENE_PREFIX.length()), value);
                        } else if (key.startsWith(TRACE_ROUTE_COUNTER_PREFIX) &&
                                key.length() > TRACE_ROUTE_COUNTER_PREFIX.length() &&
                                !value.isEmpty()) {
                            traceRouteCounterMap.put(key.substring(TRACE_ROUTE_COUNTER_PREFIX.length()), value);
                        }
                    }
                    reader.endObject();
                } else if (tag.equals("cosInfo")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String cos_key = reader.nextName();
                        String cos_value = reader.nextString();
                        synchronized (cosInfoHashMapLockObject){
                            cosInfoHashMap.put(cos_key,cos_value);
                        }
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();

            // A file name is queued only when a record id with the same suffix exists, e.g.
            // fileName_3=a.log with recordId_3=99 adds 99 then a.log; a lone fileName_4 adds
            // nothing.
            for (String itKey : tmpFileNameMap.keySet()) {
                if (tmpRecordIdMap.containsKey(itKey)) {
                    synchronized (mUploadFileListLockObject) {
                        mUploadFileList.add(tmpRecordIdMap.get(itKey));
                        mUploadFileList.add(tmpFileNameMap.get(itKey));
                        GPMLogger.d("add upload file by network " + tmpRecordIdMap.get(itKey) + " " + tmpFileNameMap.get(itKey));
                    }
                }
            }

            // The first rule posted asks the native side to clear its existing trace route tasks,
            // and later rules are added to them. With no targets no call is made, and HashMap
            // iteration order decides which target goes first.
            boolean clean_tr_tasks = true;
            for (String iterTrKey : traceRouteTargetMap.keySet()) {
                String target = traceRouteTargetMap.get(iterTrKey);
                // A missing scene rule is sent as an empty string, and a missing or non-numeric
                // counter as -1.
                String sceneRule = "";
                if (traceRouteSceneMap.containsKey(iterTrKey)) {
                    sceneRule = traceRouteSceneMap.get(iterTrKey);
                }

                int counter = -1;
                if (traceRouteCounterMap.containsKey(iterTrKey)) {
                    try {
                        counter = Integer.parseInt(traceRouteCounterMap.get(iterTrKey));
                    } catch (Exception ignore) {
                    }
                }

                GPMNativeHelper.PostTraceRouteTaskRules(
                        target,
                        sceneRule,
                        counter,
                        clean_tr_tasks);

                clean_tr_tasks = false;
            }

            GPMLogger.d("Server sync " + ts + " " + responseTime);
            // Uses responseTime from the request that produced netVal, which reportNetWork issues
            // just before calling this method.
            GPMNativeHelper.syncServerTime(ts, responseTime, 2);

            // The token manager receives the accumulated map under the same lock that guards
            // writes to it.
            synchronized (cosInfoHashMapLockObject){
                CosTokenManager.getInstance().updateCosToken(cosInfoHashMap);
            }
        } catch (IOException e) {
            GPMLogger.w(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Posts to the networking endpoint without a file, using up to 5 attempts 1 second apart. A
     * non-empty reply is stored as standalone cloud control data unless only a time sync is
     * wanted, and GetServerInfo parses it in both cases.
     */
    public void reportNetWork(boolean onlySyncSeverTime) {
        if (mContext == null) {
            return;
        }

        Map<String, String> header = new HashMap<String, String>();

        header.put("platformId", "0");
        header.put("appId", mAppid);
        header.put("userId", mOpenId);
        header.put("model", mDeviceInfo.mModel);
        header.put("osVersion", Integer.toString(mDeviceInfo.mOsSDKLevel));
        header.put("deviceId", SessionState.getInstance().getUniversalSessionId());

        header.put("appVersion", mDeviceInfo.mAppDistVersion + "." + mDeviceInfo.mAppBuildVersion);
        header.put("bundleId", mDeviceInfo.mBundleId);
        header.put("sdkVersion", Integer.toString(839));

        byte[] rt = request(url + "/apmApi/android/networking", null, header, 5, 1);
        if (rt != null && rt.length > 0) {

            GPMLogger.d("netwk rt " + rt.length);

            if (!onlySyncSeverTime) {
                CCFetcher.storeStandaloneCC(mContext, rt);
            }

            GetServerInfo(rt);
        }
    }

    // retries the POST and follows at most MAX_REDIRECT_TIMES redirects
    public byte[] request(
            String fileName,
            File requestContent,
            Map<String, String> header,
            int tryTime,
            int intervalSecond) {
        // The first parameter is the full target URL. Returns the body of the first 200 response,
        // or null when attempts run out, the URL is null, a redirect lacks Location or a second
        // redirect arrives.
        GPMLogger.d("rqs url " + fileName);

        // Reset so that a call ending without a 200 leaves no timestamp from an earlier request
        // for GetServerInfo.
        responseTime = 0;

        if (fileName == null) {
            GPMLogger.e("reportByPerfSight, Failed for no URL.");
            return null;
        }

        byte[] returnValue = null;
        int tryNoNow = 0;
        int redirectTimes = 0;
        boolean redirect = false;
        // An iteration that follows a redirect neither counts an attempt nor waits. Every other
        // iteration counts one attempt and sleeps intervalSecond seconds before each attempt after
        // the first.
        while (tryNoNow < tryTime && redirectTimes <= MAX_REDIRECT_TIMES) {
            if (redirect) {
                redirect = false;
            } else {
                tryNoNow++;
                if (tryNoNow > 1) {
                    GPMLogger.d("try time: " + tryNoNow);
                    SystemClock.sleep(intervalSecond * 1000);
                }
            }

            // A null connection means opening or writing the request failed; it counts as a used
            // attempt and the loop goes on.
            HttpURLConnection conn = executePost(fileName, requestContent, header);
            if (null == conn) {
                GPMLogger.e("Failed to execute post.");
                continue;
            }

            try {
                int code = conn.getResponseCode();
                GPMLogger.i("ret code " + code);

                // A code that is neither 200 nor a redirect falls through, so the connection is
                // closed and the next attempt, if any, runs after the sleep.
                if (code == HttpURLConnection.HTTP_OK) {

                    responseHeaders = getResponseHeaders(conn);
                    responseTime = System.currentTimeMillis();

                    returnValue = readResponse(conn);
                    return returnValue;
                } else if (isRedirect(code)) {
                    // Following Location restarts the attempt count at 0 and the redirected POST
                    // is not counted. With tryTime 1, the new URL is tried once right away and, if
                    // that gives neither 200 nor a redirect, once more when the counter reaches 1,
                    // without a sleep.
                    redirect = true;
                    String fullUrl = conn.getHeaderField("Location");
                    if (null != fullUrl) {
                        redirectTimes++;
                        tryNoNow = 0;
                        fileName = fullUrl;
                        GPMLogger.i("redirect code: " + code + " ,to: " + fileName);
                    } else {
                        GPMLogger.e(String.format("Failed to redirect: %d", code));
                        return null;
                    }
                }
            } catch (IOException e) {
                GPMLogger.e("getResponse " + e.getMessage());
            } finally {
                try {
                    // The connection is closed on every path through the try, including the 200
                    // return, since finally runs after readResponse has copied the body.
                    conn.disconnect();
                } catch (Throwable ignore) {
                }
            }
        }

        return null;
    }

    /**
     * Keeps only the first value of each header name and returns null rather than an empty map
     * when the connection exposes no headers. HttpURLConnection reports the status line under a
     * null key, which HashMap stores like any other key.
     */
    private Map<String, String> getResponseHeaders(HttpURLConnection resConn) {
        Map<String, String> header = new HashMap<String, String>();
        Map<String, List<String>> fields = resConn.getHeaderFields();
        if (null == fields || 0 == fields.size()) {
            return null;
        }

        Set<String> keys = fields.keySet();
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            List<String> value = fields.get(key);
            if (null != value && value.size() >= 1) {
                header.put(key, value.get(0));
            }
        }

        return header;
    }

    /**
     * Reads the whole body into memory in 1 KB chunks, from the normal stream for 200 and from the
     * error stream for other codes. Any failure while reading is logged and gives null.
     */
    protected byte[] readResponse(HttpURLConnection conn) {
        if (null == conn) {
            return null;
        }

        BufferedInputStream stream = null;

        try {
            stream =
                    new BufferedInputStream(
                            conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream());

            ByteArrayOutputStream o = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int lenght;
            // Ends on -1 at end of stream; read returns 0 only for an empty buffer, which this
            // 1024 byte buffer never is.
            while ((lenght = stream.read(buffer)) > 0) {
                o.write(buffer, 0, lenght);
            }
            o.flush();

            return o.toByteArray();
        } catch (Throwable e) {
            GPMLogger.w(e.getMessage());
        } finally {
            if (null != stream) {
                try {
                    stream.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Opens a POST connection, sets each header and writes the body, returning the connection
     * before its response is read; the caller completes the exchange by asking for the response
     * code. Any failure gives null.
     */
    protected HttpURLConnection executePost(
            String fullUrl,
            File localFile,
            Map<String, String> header) {
        if (null == fullUrl) {
            GPMLogger.e("destUrl is null.");
            return null;
        }

        // Installs a new default SSL socket factory before each connection, so HTTPS connections
        // opened afterwards use it.
        setupSslContext();
        HttpURLConnection conn = getHttpUrlConnection(fullUrl);
        if (null == conn) {
            GPMLogger.e("Failed to get HttpURLConnection object.");
            return null;
        }

        FileInputStream fileIn = null;

        try {

            if (null != header && header.size() > 0) {
                Set<Entry<String, String>> entries = header.entrySet();
                for (Entry<String, String> entry : entries) {
                    GPMLogger.d("key = " + entry.getKey() + ", value = " + entry.getValue());
                    // Values are URL-encoded as UTF-8 so any text fits in a header, e.g. a b is
                    // sent as a+b.
                    conn.setRequestProperty(entry.getKey(), URLEncoder.encode(entry.getValue(), "utf-8"));
                }
            }

            // open connection, get output stream, and write post data
            OutputStream outputStream = conn.getOutputStream();
            // Without a file the body is a single zero byte rather than empty.
            if (localFile == null) {
                outputStream.write(0);
            } else {
                fileIn = new FileInputStream(localFile);

                GPMLogger.d("outputStream.write...");
                byte[] bChunk = new byte[1024];
                int read = 0, totalSz = 0;
                // Streams the file in 1 KB chunks instead of loading it whole; totalSz only feeds
                // the log line.
                while ((read = fileIn.read(bChunk)) != -1) {
                    totalSz += read;
                    outputStream.write(bChunk, 0, read);
                }

                GPMLogger.i(fullUrl + " outputStream.write done, totalSz: " + totalSz);
            }
        } catch (Throwable e) {
            GPMLogger.e("Failed to upload, please check your network. " + e.getMessage());
            return null;
        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (Exception e) {

                }
            }
        }

        return conn;
    }

    /**
     * A non-HTTP URL fails the cast and a malformed one fails the URL constructor; both are caught
     * and give null.
     */
    protected HttpURLConnection getHttpUrlConnection(String fullDestUrl) {
        URL url;
        HttpURLConnection conn;
        try {
            url = new URL(fullDestUrl);
            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            // Automatic redirects are off so request can see 3xx codes, read Location and cap the
            // number of hops itself.
            conn.setInstanceFollowRedirects(false);

            return conn;
        } catch (Throwable e) {
            GPMLogger.e(e.getMessage());
        }

        return null;
    }

    /**
     * 307 is written as a number because HttpURLConnection has no constant for it; other codes,
     * including 308, are not treated as redirects and count as failed attempts in request.
     */
    protected boolean isRedirect(int responseCode) {
        switch (responseCode) {
            case HttpURLConnection.HTTP_MOVED_PERM:// 301
            case HttpURLConnection.HTTP_MOVED_TEMP:// 302
            case HttpURLConnection.HTTP_SEE_OTHER:// 303
            case 307:
                return true;
            default:
                return false;
        }
    }

    // Uses the platform's default trust managers so server certificates are verified
    private static void setupSslContext() {
        try {
            // If creating or initialising the context fails, the error is printed and the
            // previously installed default factory stays in effect.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
