/*
 * Sends the popup service's requests and retries failed transfers. Each public query asks
 * MSDKPopupUriUtils for a signed MSDKRequest and passes it to request. request dispatches on the
 * request type to the retrying doGet or doPost and lets the result bean parse the body only for
 * HTTP 200, so the caller gets the bean on 200 and null otherwise. doGet, doPost and downloadFile
 * share one retry scheme: a recursive helper counts attempts from 1 and stops at maxTimes.
 */
package com.syrotro.gcloud.msdk.popup.network;

import android.net.Uri;

import com.syrotro.gcloud.msdk.popup.config.MSDKPopupConfig;
import com.syrotro.gcloud.msdk.popup.network.bean.IJsonHandler;
import com.syrotro.gcloud.msdk.popup.network.bean.PopupsInfoRet;
import com.syrotro.gcloud.msdk.popup.network.bean.QueryConditionRet;
import com.syrotro.gcloud.msdk.popup.network.bean.ReportDataRet;
import com.syrotro.gcloud.msdk.popup.utils.HttpUtils;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupLog;
import com.syrotro.gcloud.msdk.popup.utils.TimeUtils;

import java.io.File;

public class MSDKPopupHttpUtils {

    /**
     * Caps attempts, not retries: with 3, a call that keeps failing runs attempts 1, 2 and 3 and
     * then returns the third failure.
     */
    private static final int maxTimes = 3;

    public static QueryConditionRet queryCondition(MSDKPopupConfig config) {
        QueryConditionRet queryConditionRet = new QueryConditionRet();
        int ret = request(MSDKPopupUriUtils.queryCondition(config), queryConditionRet);
        return ret == 200 ? queryConditionRet : null;
    }

    public static PopupsInfoRet getInfo() {
        PopupsInfoRet popupsInfoRet = new PopupsInfoRet();
        // initStart before the request and initEnd after it bracket the round trip. serverTime is
        // in seconds, hence the factor 1000, and it stays 0 when the response was not parsed.
        TimeUtils.initStart();
        int ret = request(MSDKPopupUriUtils.getInfo(), popupsInfoRet);
        TimeUtils.initEnd(popupsInfoRet.serverTime * 1000L);
        return ret == 200 ? popupsInfoRet : null;
    }

    public static ReportDataRet reportData(MSDKPopupConfig config, String jsJsonData){
        ReportDataRet reportDataRet = new ReportDataRet();
        int ret = request(MSDKPopupUriUtils.reportData(config,jsJsonData),reportDataRet);
        return ret == 200?reportDataRet:null;
    }

    /**
     * Returns the final HTTP status after retries, or -1 for a request type with no case. The bean
     * is filled only on 200, so on any other status it keeps its defaults.
     */
    private static <T extends IJsonHandler> int request(MSDKPopupUriUtils.MSDKRequest msdkRequest, T result) {
        HttpUtils.Response response = null;
        switch (msdkRequest.requestType) {
            case GET:
                response = doGet(msdkRequest.uri);
                break;
            case POST:
                response = doPost(msdkRequest.uri, msdkRequest.postData);
                break;
            default:
                return -1;
        }
        if (response.status == 200) {
            result.parse(response.content);
        }
        return response.status;
    }


    public static HttpUtils.Response doGet(Uri requestUrl) {
        return doGet(1, requestUrl);
    }

    /**
     * Recursion depth equals the attempt number, so the stack grows by at most maxTimes frames.
     * Each failure is logged with its attempt number and the response text.
     */
    private static HttpUtils.Response doGet(int times, Uri requestUrl) {
        HttpUtils.Response response = HttpUtils.doGet(requestUrl);
        if (response.status != 200) {
            MSDKPopupLog.e(String.format("doGet(%d) failed, status: %d, msg: %s", times, response.status, response.content == null ? "" : response.content));
            if (times >= maxTimes) {
                MSDKPopupLog.e("doGet, The number of failures exceeds the limit!");
                return response;
            }
            // retry request
            return doGet(times + 1, requestUrl);
        }
        return response;
    }


    public static HttpUtils.Response doPost(Uri requestUrl, String postData) {
        return doPost(1, requestUrl, postData);
    }

    /**
     * Follows the same scheme as doGet, and the same postData is resent on every attempt.
     */
    private static HttpUtils.Response doPost(int times, Uri requestUrl, String postData) {
        HttpUtils.Response response = HttpUtils.doPost(requestUrl, postData);
        if (response.status != 200) {
            MSDKPopupLog.e(String.format("doPost(%d) failed, status: %d, msg: %s", times, response.status, response.content == null ? "" : response.content));
            if (times >= maxTimes) {
                MSDKPopupLog.e("doPost, The number of failures exceeds the limit!");
                return response;
            }
            return doPost(times + 1, requestUrl, postData);
        }
        return response;
    }


    public static boolean downloadFile(Uri url, String fileName) {
        return downloadFile(url, new File(fileName));
    }

    public static boolean downloadFile(Uri url, File outputFile) {
        return downloadFile(1, url, outputFile);
    }

    /**
     * Unlike doGet and doPost, a failed download is logged only once the limit is reached, and
     * every attempt writes to the same outputFile.
     */
    private static boolean downloadFile(int times, Uri url, File outputFile) {
        boolean result = HttpUtils.downloadFile(url, outputFile);
        if (!result) {
            if (times >= maxTimes) {
                MSDKPopupLog.e("downloadFile, The number of failures exceeds the limit!");
                return false;
            }
            return downloadFile(times + 1, url, outputFile);
        }
        return result;
    }
}
