/*
 * Sends one event as JSON over an HTTPS POST to the configured host and retries on failure.
 * reportDataRealTime loops over tryReportEncryptDataRealTime, which makes a fresh random key for
 * each attempt. It encrypts that key with a fixed RSA public key, AES-encrypts the event data with
 * it, and posts both with plain metadata. A reply whose code is 0 counts as success; any other
 * reply or exception counts as failure. tryReportDataRealTime builds the same request with
 * unencrypted data.
 */
package com.belmeno.tgpatask.transceivertool.report;

import android.os.SystemClock;
import android.util.Log;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.AESUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.RSAUtil;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SimpleReport {

    /**
     * The caller is blocked for up to 11 attempts: after each of the first 10 failures it sleeps 5
     * seconds, so the worst case is 50 seconds of sleep plus network time.
     */
    public static void reportDataRealTime(String name, Map<String, String> data) {
        int retry = 0;
        boolean result;
        while (true) {
            retry += 1;
            Log.w(ConfigConsts.LOG_TAG, "simple report try times: " + retry);
            // The assignment inside the condition keeps the latest result for the final log, and a
            // success breaks out at once.
            if (!(result = tryReportEncryptDataRealTime(name, data)) && retry <= 10) {
                SystemClock.sleep(5000);
                continue;
            }
            break;
        }
        Log.i(ConfigConsts.LOG_TAG, "simple report over. try total times: " + retry + " , result: " + result);
    }

    /**
     * The request matches the encrypted variant, but event_data is a plain JSON object rather than
     * an encrypted string.
     */
    private static boolean tryReportDataRealTime(String name, Map<String, String> data) {
        try {
            LogUtil.d(ConfigConsts.LOG_TAG, "event_name: " + name + " , event_data: " + data);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            JSONObject dataJSONObj = new JSONObject(data);
            JSONObject postBody = new JSONObject();
            postBody.put("event_name", name);
            postBody.put("event_data", dataJSONObj);
            postBody.put("event_time", format.format(new Date()));
            postBody.put("sdk_type", "task");
            postBody.put("sdk_tag", "Android");
            postBody.put("version_name", ConfigConsts.VERSION);
            postBody.put("version_code", String.valueOf(ConfigConsts.VERSIONCODE));
            String body = postBody.toString();

            // The host is read from the base config on each attempt, so a config change applies to
            // the next retry.
            String reportUrl = String.format("https://%s/%s",
                    TransceiverManager.getInstance().getBaseConfig().getHost(), ConfigConsts.SIMPLE_REPORT_DATA_TGPA);

            LogUtil.d(ConfigConsts.LOG_TAG, "simple report url: " + reportUrl + " , event json data: " + body);

            HttpUtil reporter = new HttpUtil();
            String res = reporter.post(reportUrl, body);
            LogUtil.i(ConfigConsts.LOG_TAG, "simple report over. response data: " + res);
            // A reply that does not parse as JSON throws into the catch and counts as a failure,
            // the same as a non-zero code.
            JSONObject resJSONObj = new JSONObject(res);
            if (resJSONObj.has("code") && resJSONObj.getInt("code") == 0) {
                Log.i(ConfigConsts.LOG_TAG, "simple report success.");
                return true;
            }
            Log.w(ConfigConsts.LOG_TAG, "simple report failed.");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(ConfigConsts.LOG_TAG, "simple report report data exception, ple check!");
        }
        return false;
    }

    /**
     * Draws 32 characters from 36 lowercase letters and digits with SecureRandom, which gives
     * about 165 bits of randomness (32 × log2 36 ≈ 32 × 5.17).
     */
    private static String prepareReportKey() {
        String base = "0123456789abcdefghijklmnopqrstuvwxyz";
        SecureRandom random = new SecureRandom();
        int SIZE = 32;
        int len = base.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SIZE; ++i) {
            int number = random.nextInt(len);
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    private static String getPubKey() {
        // This key text is passed to RSAUtil.encrypt on every attempt to wrap the per-request key.
        return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyN9OexXciliWw+i91RbTh/OWL1Jp4p842R+h8eTJfp/3f78sKbggAJv3pcuQRmsOj5f+8MqvlCuCrykySN/S4ugKiSEHveZS7oGAsRSLW9aPpYNe9xcfCB7CegJJop9VOq6mbLSDBlF0maHCS0eszDFTY5joKnVycZ7gW0KDryQIDAQAB";
    }

    private static boolean tryReportEncryptDataRealTime(String name, Map<String, String> data) {
        try {
            LogUtil.d(ConfigConsts.LOG_TAG, "event_name: " + name + " , event_data: " + data);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            JSONObject dataJSONObj = new JSONObject(data);

            // 随机AES密钥, 用RSA公钥加密后随数据上报
            String reportKey = prepareReportKey();
            String encryptKey = RSAUtil.encrypt(reportKey, getPubKey());

            JSONObject postBody = new JSONObject();
            postBody.put("event_name", name);
            postBody.put("encrypted_key", encryptKey);

            // Only event_data is encrypted; the name, time and version fields stay readable in the
            // body.
            postBody.put("event_data", AESUtil.encryptToBase64(dataJSONObj.toString(), reportKey));
            postBody.put("event_time", format.format(new Date()));
            postBody.put("sdk_type", "task");
            postBody.put("sdk_tag", "Android");
            postBody.put("version_name", ConfigConsts.VERSION);
            postBody.put("version_code", String.valueOf(ConfigConsts.VERSIONCODE));
            String body = postBody.toString();

            String reportUrl = String.format("https://%s/%s",
                    TransceiverManager.getInstance().getBaseConfig().getHost(), ConfigConsts.SIMPLE_REPORT_DATA_TGPA);

            LogUtil.d(ConfigConsts.LOG_TAG, "simple report url: " + reportUrl + " , event json data: " + body);

            HttpUtil reporter = new HttpUtil();
            String res = reporter.post(reportUrl, body);
            LogUtil.i(ConfigConsts.LOG_TAG, "simple report over. response data: " + res);
            JSONObject resJSONObj = new JSONObject(res);
            // Success needs a code field equal to 0; a missing code field counts as a failure.
            if (resJSONObj.has("code") && resJSONObj.getInt("code") == 0) {
                Log.i(ConfigConsts.LOG_TAG, "simple report success.");
                return true;
            }
            Log.w(ConfigConsts.LOG_TAG, "simple report failed.");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(ConfigConsts.LOG_TAG, "simple report report data exception, ple check!");
        }
        return false;
    }
}
