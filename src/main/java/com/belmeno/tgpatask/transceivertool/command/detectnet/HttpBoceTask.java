/*
 * Runs one HTTP byte-range probe as a network-detection task and fills a string result map with
 * timing, address and integrity details. The constructor copies the incoming message and gives
 * every result key an empty string. checkParamValid then validates the message and copies its
 * values into the private fields that executeTask reads, so it has to run first. executeTask
 * checks the task type and the URL host against the manager's config, rejects bad ranges, builds
 * headers from JSON and hands off to the GET or POST helper. Both helpers write timings and
 * response details straight into result and set errorCode on failure, and executeTask hashes the
 * body only for a 206 reply.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpBoceTask extends TNetCommandTask {
    /**
     * These fields are filled only by checkParamValid. Until then they keep these defaults, and
     * the empty urlParam would fail as soon as executeTask parses it as a URL.
     */
    private String methodParam = "";
    private String md5Param = "";
    private String urlParam = "";
    /**
     * Inclusive byte offsets, each limited to 0..1000000 by checkParamValid. For example, 0 and
     * 1023 request 1024 bytes.
     */
    private int rangeStartParam = 0;
    private int rangeEndParam = 0;
    private String headInfoParam = "";
    private String extraInfoParam = "";
    /**
     * This and srcNwsInfoParam are echoed back unchanged as src_filetotal and src_nwsinfo, and an
     * absent key becomes an empty string.
     */
    private String srcFileTotalParam = "";
    private String srcNwsInfoParam = "";
    /**
     * A comma-separated list that executeTask splits and passes to
     * SensitiveInfoMaganer.getGdprInfo, whose entries are merged into result.
     */
    private String sensitiveInfoParam = "";

    /**
     * Copies msg into a fresh map, so the defaults that checkParamValid adds are not written into
     * the caller's map. Every result key starts as an empty string, so a report taken after an
     * early return still carries the full key set. The event_id comes from CosSigUtil.getUUID()
     * and is fixed for each task instance.
     */
    public HttpBoceTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;

        this.data = new HashMap<>();
        this.data.putAll(msg);

        this.result = new HashMap<>();
        this.result.put("taskScene", taskScene);
        this.result.put("taskid", String.valueOf(taskID));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type", name);
        this.result.put("client_addr", "");
        this.result.put("network_type", "");
        this.result.put("server_addr", "");
        this.result.put("local_dns", "");
        this.result.put("domain_url", "");
        this.result.put("file_range", "");
        this.result.put("method", "");
        this.result.put("src_md5", "");
        this.result.put("src_filesize", "");
        this.result.put("src_filetotal", "");
        this.result.put("src_nwsinfo", "");
        this.result.put("dst_md5", "");
        this.result.put("dst_filesize", "");
        this.result.put("dst_location", "");
        this.result.put("dst_filetotal", "");
        this.result.put("dst_nwsinfo", "");
        this.result.put("dns_resolve_time", "");
        this.result.put("connect_time", "");
        this.result.put("download_time", "");
        this.result.put("dst_httpcode", "");
        this.result.put("event_code", "");
        this.result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        // The finally block uses this start time for event_total_time, so early returns and
        // exceptions are timed too.
        long executeTaskStart = System.currentTimeMillis();

        LogUtil.i(tag, String.format(Locale.ENGLISH,
                "TaskId=%d Begin: msg=%s,startTimeStamp=%d",
                this.taskID,
                this.data.toString(),
                executeTaskStart));

        try {
            // Request values are copied into result before any check, so even a rejected task
            // reports its URL, range and method.
            this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            this.result.put("server_addr", "");
            this.result.put("local_dns", TransceiverManager.getInstance().localDns4);
            this.result.put("domain_url", this.urlParam);
            this.result.put("file_range", String.format(Locale.ENGLISH,
                    "%d-%d",
                    this.rangeStartParam,
                    this.rangeEndParam));
            this.result.put("method", this.methodParam);
            this.result.put("src_md5", this.md5Param);
            // The requested size comes from the inclusive range: rangeStart 100 and rangeEnd 199
            // give 100.
            this.result.put("src_filesize", String.valueOf(this.rangeEndParam - this.rangeStartParam + 1));
            this.result.put("src_filetotal", this.srcFileTotalParam);
            this.result.put("src_nwsinfo", this.srcNwsInfoParam);
            this.result.put("dst_md5", "");
            this.result.put("dst_filesize", "");
            this.result.put("dst_location", "");
            this.result.put("dst_filetotal", "");
            this.result.put("dst_nwsinfo", "");
            // An empty sensitiveInfo still splits into a one-element array holding an empty
            // string.
            this.result.putAll(SensitiveInfoMaganer.getGdprInfo(this.sensitiveInfoParam.split(",")));
            this.result.put("dns_resolve_time", "");
            this.result.put("connect_time", "");
            this.result.put("download_time", "");

            this.result.put("client_addr", TransceiverManager.getInstance().localIp4);

            // Only task types in the release function list may run. This return still passes
            // through finally, so event_code carries ERROR_CONFIG_FUNC_CLOSE.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(this.type)) {
                LogUtil.e(tag, String.format("forbidden task type %s", this.name));
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }

            // Only the URL's host name is checked against the whitelist, not its path or port. A
            // malformed URL throws here and ends in the catch as ERROR_TASK_FAIL_UNKNOWN.
            if (!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(new URL(this.urlParam).getHost())) {
                LogUtil.e(tag, String.format(
                        "Taskid=%d Failed: checkDetectValidByWhiteList false",
                        taskID));

                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
                return;
            }

            // Rejects an end before the start and any span over 999999, so at most 1000000 bytes
            // are requested, which matches the buffer cap in the helpers. For example, 0-999999
            // passes and 0-1000000 is rejected.
            if (this.rangeEndParam - this.rangeStartParam < 0 || this.rangeEndParam - this.rangeStartParam > 999999) {
                LogUtil.e(tag, String.format(
                        Locale.ENGLISH,
                        "TaskId=%d Failed: response range error",
                        taskID));

                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            // Headers come from the headInfo JSON. Malformed JSON yields an empty map, and the
            // request then goes out with only the Range header.
            HashMap<String, String> headInfoMap = this.generateHeaderMap(this.headInfoParam);

            //get方法
            String md5Http = "-1";
            // md5Http stays "-1" unless the reply is 206. The method match ignores case, so "GET"
            // and "get" both choose the GET helper.
            if (methodParam.compareToIgnoreCase("get") == 0) {
                byte[] resp = this.getPartRange(this.urlParam, this.rangeStartParam, this.rangeEndParam, headInfoMap);
                // If the helper failed before reading the status, dst_httpcode is still the empty
                // string from the constructor, so this compare fails and no hash is taken. The
                // digest covers the whole preallocated buffer, which is sized from the requested
                // range rather than from the bytes received.
                if (result.get("dst_httpcode").compareToIgnoreCase("206") == 0) {
                    md5Http = CosSigUtil.md5(resp);
                }
            } else if (methodParam.compareToIgnoreCase("post") == 0) {
                //post方法
                byte[] resp = this.postPartRange(this.urlParam, this.rangeStartParam, this.rangeEndParam, headInfoMap, this.extraInfoParam);
                if (result.get("dst_httpcode").compareToIgnoreCase("206") == 0) {
                    md5Http = CosSigUtil.md5(resp);
                }
            } else {
                LogUtil.e(tag, String.format(
                        Locale.ENGLISH,
                        "TaskId=%d Failed: unsupport method",
                        taskID));

                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            // network_type is read again after the transfer and replaces the value stored at the
            // start.
            result.put("dst_md5", md5Http);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);

            status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            // Any exception the helpers do not catch, such as one from parsing the URL or reading
            // config, marks the task FAILED.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(tag, String.format(
                    Locale.ENGLISH,
                    "TaskId=%d Fail:%s",
                    taskID,
                    e.toString()));
        } finally {
            LogUtil.i(tag, String.format(
                    Locale.ENGLISH,
                    "TaskId=%d End! ",
                    taskID));
            // This is written on every exit path, including early returns, as whatever numeric
            // errorCode holds at that point.
            result.put("event_code", String.valueOf(this.errorCode));
            long executeTaskEnd = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(executeTaskEnd - executeTaskStart));
        }
    }

    @Override
    public boolean checkParamValid() {
        if (this.data == null) {
            return false;
        }

        if (!this.data.containsKey("type")) {
            return false;
        }

        if (!this.data.containsKey("method")
                || this.data.get("method") == null
                || this.data.get("method").length() < 2) {
            return false;
        } else {
            this.methodParam = this.data.get("method");
        }

        if (!this.data.containsKey("md5")
                || this.data.get("md5") == null
                || this.data.get("md5").length() != 32) {
            return false;
        } else {
            this.md5Param = this.data.get("md5");
        }

        if (!this.data.containsKey("url")
                || this.data.get("url") == null
                || this.data.get("url").length() < 1) {
            return false;
        } else {
            if (!this.data.get("url").toLowerCase().startsWith("http://")
                    && !this.data.get("url").toLowerCase().startsWith("https://")) {
                return false;
            }

            this.urlParam = this.data.get("url");
        }

        try {
            // A missing rangeStart means Integer.parseInt(null), which throws
            // NumberFormatException and is caught, so absent and non-numeric values both return
            // false.
            int rangeStart = Integer.parseInt(this.data.get("rangeStart"));
            if (rangeStart > 1000000 || rangeStart < 0) {
                return false;
            }

            this.rangeStartParam = rangeStart;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            int rangeEnd = Integer.parseInt(this.data.get("rangeEnd"));
            if (rangeEnd > 1000000 || rangeEnd < 0) {
                return false;
            }

            this.rangeEndParam = rangeEnd;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Only presence is checked. An empty or non-JSON value is turned into an empty map later
        // by generateHeaderMap.
        if (!this.data.containsKey("headInfo")) {
            return false;
        } else {
            this.headInfoParam = this.data.get("headInfo");
        }

        if (!this.data.containsKey("extraInfo")) {
            this.data.put("extraInfo", "");
        }
        this.extraInfoParam = this.data.get("extraInfo");

        if (!this.data.containsKey("srcFileTotal")) {
            this.data.put("srcFileTotal", "");
        }
        this.srcFileTotalParam = this.data.get("srcFileTotal");

        if (!this.data.containsKey("srcNwsInfo")) {
            this.data.put("srcNwsInfo", "");
        }
        this.srcNwsInfoParam = this.data.get("srcNwsInfo");

        // Unlike the keys above, sensitiveInfo is also replaced when it is present but null, so
        // the split in executeTask always gets a string.
        if (!this.data.containsKey("sensitiveInfo") || this.data.get("sensitiveInfo") == null) {
            this.data.put("sensitiveInfo", "");
        }
        this.sensitiveInfoParam = this.data.get("sensitiveInfo");

        return true;
    }

    /**
     * Each JSON member with a non-null value becomes one header. On a JSONException the error is
     * logged and the entries gathered so far are returned, so the result is never null.
     */
    private HashMap<String, String> generateHeaderMap(String headerJson) {
        HashMap<String, String> headerMap = new HashMap<>();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(headerJson);
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (!jsonObject.isNull(key)) {
                    headerMap.put(key, jsonObject.getString(key));
                }
            }
        } catch (JSONException e) {
            LogUtil.e(tag, e.toString());
        }

        return headerMap;
    }

    /**
     * Sends a GET with a Range header for the inclusive span and returns a buffer of end - begin +
     * 1 bytes, capped at 1000000. Each step writes its measurement into result as it goes. On any
     * exception errorCode becomes ERROR_HTTP_RESP_NULL and the buffer is returned with whatever
     * bytes were read, the rest left zero.
     */
    private byte[] getPartRange(String url, int begin, int end, HashMap<String, String> headerMap) {
        byte[] body = null;
        HttpURLConnection urlConnection = null;
        int maxleng = 1000000;
        int needleng = end - begin + 1;
        if (needleng > maxleng) {
            needleng = maxleng;
        }
        body = new byte[needleng];

        InputStream in = null;

        try {
            URL urlObject = new URL(url);
            long dnsStartTimeStamp = System.currentTimeMillis();
            // This lookup is made only to time name resolution. Its address is logged but not
            // reused.
            LogUtil.v(tag, InetAddress.getByName(urlObject.getHost()).toString());
            this.result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dnsStartTimeStamp));

            urlConnection = (HttpURLConnection) urlObject.openConnection();
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(3000);
            //添加请求头
            for (String keyItem : headerMap.keySet()) {
                urlConnection.setRequestProperty(keyItem, headerMap.get(keyItem));
            }

            //补充range头
            urlConnection.setRequestProperty("Range", String.format(Locale.ENGLISH, "bytes=%d-%d", begin, end));

            // The host is resolved again to record the server address. Address text containing a
            // colon is taken as IPv6 and selects the local IPv6 address for client_addr.
            InetAddress ipObject = InetAddress.getByName(urlConnection.getURL().getHost());
            this.result.put("server_addr", ipObject.getHostAddress());
            if (ipObject.getHostAddress().contains(":")) {
                this.result.put("client_addr", TransceiverManager.getInstance().localIp6);
            } else {
                this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
            }

            long connTimeStamp = System.currentTimeMillis();
            // connect_time covers only connect(). Request headers have to be set before this call,
            // because HttpURLConnection rejects setRequestProperty once connected.
            urlConnection.connect();
            this.result.put("connect_time", String.valueOf(System.currentTimeMillis() - connTimeStamp));

            long downloadBegin = System.currentTimeMillis();
            LogUtil.v(tag, String.valueOf(downloadBegin));

            //content-length有可能是gzip压缩后的
            int respLength = urlConnection.getContentLength();
            // getContentLength returns -1 when the length is unknown, and that -1 is stored as it
            // is.
            this.result.put("dst_filesize", String.valueOf(respLength));
            this.result.put("dst_location", urlConnection.getURL().toExternalForm());
            // executeTask tests this stored status text against "206".
            this.result.put("dst_httpcode", String.valueOf(urlConnection.getResponseCode()));

            // The lookup uses the exact lowercase key, so dst_filetotal and dst_nwsinfo stay empty
            // unless the header map holds that key.
            if (urlConnection.getHeaderFields().containsKey("content-range")) {
                this.result.put("dst_filetotal", String.valueOf(urlConnection.getHeaderField("content-range")));
            }
            if (urlConnection.getHeaderFields().containsKey("x-nws-log-uuid")) {
                this.result.put("dst_nwsinfo", String.valueOf(urlConnection.getHeaderField("x-nws-log-uuid")));
            }

            in = new BufferedInputStream(urlConnection.getInputStream());
            // Reads until the buffer is full or the stream ends. The byte count is only logged.
            LogUtil.v(tag, String.valueOf(readFully(in, body)));
            // download_time runs from just after connect through the response headers and the body
            // read, so it includes the wait for the first bytes.
            this.result.put("download_time", String.valueOf(System.currentTimeMillis() - downloadBegin));

            in.close();
        } catch (Exception e) {
            LogUtil.e(tag, e.toString());
            this.errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            // Closing here covers exits through the catch, and the stream may already be closed on
            // the normal path.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }


        return body;
    }

    /**
     * Follows the flow of getPartRange, but as a POST whose body is extraInfo, with a 1000 ms read
     * timeout instead of 3000 ms. server_addr is recorded only after the body is read, so a failed
     * read leaves it empty and client_addr keeps the IPv4 value set in executeTask.
     */
    private byte[] postPartRange(String url, int begin, int end, HashMap<String, String> headerMap, String extraInfo) {
        byte[] body = null;
        HttpURLConnection urlConnection = null;
        int maxleng = 1000000;
        int needleng = end - begin + 1;
        if (needleng > maxleng) {
            needleng = maxleng;
        }
        body = new byte[needleng];

        InputStream in = null;

        try {
            URL urlObject = new URL(url);
            long dnsStartTimeStamp = System.currentTimeMillis();
            LogUtil.v(tag, InetAddress.getByName(urlObject.getHost()).toString());
            this.result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dnsStartTimeStamp));

            urlConnection = (HttpURLConnection) urlObject.openConnection();
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(1000);
            //添加请求头
            for (String keyItem : headerMap.keySet()) {
                urlConnection.setRequestProperty(keyItem, headerMap.get(keyItem));
            }

            //补充range头
            urlConnection.setRequestProperty("Range", String.format(Locale.ENGLISH, "bytes=%d-%d", begin, end));
            // The Range header is sent with the POST as well. setDoOutput(true) has to come before
            // connect and getOutputStream.
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            long connTimeStamp = System.currentTimeMillis();
            urlConnection.connect();
            this.result.put("connect_time", String.valueOf(System.currentTimeMillis() - connTimeStamp));

            long downloadBegin = System.currentTimeMillis();
            LogUtil.v(tag, String.valueOf(downloadBegin));

            //添加extrainfo
            OutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            // getBytes() uses the platform default charset, and an empty extraInfo sends an empty
            // body.
            out.write(extraInfo.getBytes());
            out.flush();
            out.close();

            //content-length有可能是gzip压缩后的
            int respLength = urlConnection.getContentLength();
            this.result.put("dst_filesize", String.valueOf(respLength));
            this.result.put("dst_location", urlConnection.getURL().toExternalForm());
            // The status is read only after the request body has been written and closed, since
            // the response follows that body.
            this.result.put("dst_httpcode", String.valueOf(urlConnection.getResponseCode()));

            in = new BufferedInputStream(urlConnection.getInputStream());
            LogUtil.v(tag, String.valueOf(readFully(in, body)));
            in.close();
            this.result.put("download_time", String.valueOf(System.currentTimeMillis() - downloadBegin));

            InetAddress ipObject = InetAddress.getByName(urlConnection.getURL().getHost());
            // This records the numeric address, as the GET path does.
            this.result.put("server_addr", ipObject.getHostAddress());
        } catch (Exception e) {
            LogUtil.e(tag, e.toString());
            // As on the GET path, executeTask still marks the task DONE and reports this code as
            // event_code.
            this.errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return body;
    }

    /**
     * Loops because a single read may return fewer bytes than asked for. It stops once buf is full
     * or read returns -1 and returns the count, which can be less than buf.length. An empty buffer
     * returns 0 without reading.
     */
    private int readFully(InputStream in, byte[] buf) throws IOException {
        int total = 0;
        int n;
        while (total < buf.length && (n = in.read(buf, total, buf.length - total)) != -1) {
            total += n;
        }
        return total;
    }
}
