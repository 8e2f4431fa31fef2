/*
 * Holds the tool's base settings: service hosts, domains, an app id, a package name, the ldns
 * switch and a whitelist of probe targets. They start from ConfigConsts defaults and are
 * overridden from a JSON string by parseJson, which also forwards a model value to the ReportBase
 * singleton. The getters for the v6 host and the ldns domain fall back to host when their own
 * value is empty. checkDetectValidByWhiteList decides whether an address may be probed.
 */
package com.belmeno.tgpatask.transceivertool.json;

import android.text.TextUtils;
import android.util.Log;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseConfig {
    private String tdmPackage = "com.minomex.tdm.MinoMex"; // tdm包名
    private String qcloudAppid = "YOUR_QCLOUD_APPID";
    /**
     * Copied from the ConfigConsts statics when the object is built, so later changes to those
     * statics do not reach this instance.
     */
    private String cosDefaultDomain = ConfigConsts.QCLOUD_URL;
    private String ldnsDomain = ConfigConsts.LDNS_DOMAIN;
    private String host = ConfigConsts.CLOUD_URL;
    private String v6Host = ConfigConsts.V6IP_DOMAIN;
    /**
     * An empty list means no restriction: every target passes the whitelist check.
     */
    private ArrayList<String> whiteList = new ArrayList<String>();  //探测目标白名单
    private boolean ldns = true;


    /**
     * Keys are applied one at a time. A JSONException, whether from malformed text or a key of the
     * wrong type, stops the remaining keys but keeps the assignments already made. Invalid JSON
     * leaves everything unchanged.
     */
    public void parseJson(String config) {
        try {
            JSONObject jsonObject = new JSONObject(config);
            if (jsonObject.has("host")) {
                host = jsonObject.getString("host").replace("https://", "").replace("http://", "");
            }
            if (jsonObject.has("ldns")) {
                ldns = jsonObject.getBoolean("ldns");
            }
            if (jsonObject.has("v6Host")) {
                v6Host = jsonObject.getString("v6Host").replace("https://", "").replace("http://", "");
            }
            if (jsonObject.has("tdmPackage")) {
                tdmPackage = jsonObject.getString("tdmPackage");
            }
            if (jsonObject.has("qcloudAppid")) {
                qcloudAppid = jsonObject.getString("qcloudAppid");
            }
            if (jsonObject.has("cosDefaultDomain")) {
                cosDefaultDomain = jsonObject.getString("cosDefaultDomain");
            }
            if (jsonObject.has("ldnsDomain")) {
                ldnsDomain = jsonObject.getString("ldnsDomain");
            }
            if (jsonObject.has("whitelist")) {
                // Cleared before the array is read, so if "whitelist" is present but is not an
                // array, the exception leaves the list empty, which lets every target through.
                whiteList.clear();
                JSONArray jsonArray = jsonObject.getJSONArray("whitelist");
                for (int i = 0; i < jsonArray.length(); ++i) {
                    whiteList.add(jsonArray.getString(i));
                }
            }
            if (jsonObject.has("model")) {
                String model = jsonObject.getString("model");
                ReportBase.getInstance().setModel(model);
            }
        } catch (JSONException e) {
            Log.e(ConfigConsts.LOG_TAG, "[BaseConfig.parseJson]\n" + e.toString());
            LogUtil.e(ConfigConsts.LOG_TAG, "[BaseConfig.parseJson]\n" + e.toString());
        }
    }
    /**
     * A null address is always rejected. Entries starting with "*." match by suffix after all
     * asterisks are removed: "*.example.com" becomes ".example.com", which matches "a.example.com"
     * but not "example.com". The suffix test is case-sensitive, while exact entries compare
     * ignoring case.
     */
    public boolean checkDetectValidByWhiteList(String ip) {
        if (ip == null) {
            return false;
        }
        if (whiteList.size() == 0) {//没有设置白名单，探测所有目标
            return true;
        }
        for (String whitelist : whiteList) {
            if (whitelist == null) {
                continue;
            }
            if (whitelist.startsWith("*.")) {
                if (ip.endsWith(whitelist.replace("*", ""))) {
                    return true;
                }
            } else {
                if (whitelist.compareToIgnoreCase(ip) == 0) {
                    return true;
                }
            }
        }
        return false;
    }
    public void setHost(String host) {
        // Strips the scheme the same way parseJson does; a null argument throws
        // NullPointerException.
        this.host = host.replace("https://", "").replace("http://", "");

    }
    public boolean getLdnsSwitch() {
        return ldns;
    }
    public String getHost() {
        return host;
    }

    public String getV6Host() {
        // TextUtils.isEmpty is true for both null and "", so either one falls back to the main
        // host.
        if(TextUtils.isEmpty(v6Host)){
            return host;
        }else{
            return v6Host;
        }
    }
    public String getQcloudAppid() {
        return qcloudAppid;
    }
    public String getTdmPackage() {
        return tdmPackage;
    }

    public String getLdnsDomain() {
        if(TextUtils.isEmpty(ldnsDomain)){
            return host;
        }else{
            return ldnsDomain;
        }
    }
    public String getCosDefaultDomain() {
        return cosDefaultDomain;
    }
}
