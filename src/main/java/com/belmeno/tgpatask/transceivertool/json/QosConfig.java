/*
 * Holds QoS probe settings parsed from JSON and checks three of them against allowed ranges.
 * `ControlConfig` treats a false result as QoS being off, and then `getQosConfig` returns null.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QosConfig {
    private String securityTokenUrl = "";
    private String qosType = "";
    private boolean detect = false;
    private int detectFreq = 1000;
    private int detectDuration = 5000;
    private int detectTimeout = 200;
    /**
     * Copied as read. No range check is applied to it.
     */
    private int detectSync = 0;

    public boolean parseJson(JSONObject jsonObj){
        // Reset to the `ConfigConsts` default on each call, before the try, so an absent
        // "securityTokenUrl" never keeps a value from an earlier parse.
        securityTokenUrl = ConfigConsts.SECURITY_TOKEN_URL;
        try{
            if (jsonObj.has("securityTokenUrl")){
                this.securityTokenUrl = jsonObj.getString("securityTokenUrl");
            }
            if (jsonObj.has("detect")){
                this.detect = jsonObj.getBoolean("detect");
            }
            if (jsonObj.has("detectFreq")){
                this.detectFreq = jsonObj.getInt("detectFreq");
            }
            if (jsonObj.has("detectDuration")){
                this.detectDuration = jsonObj.getInt("detectDuration");
            }
            if (jsonObj.has("detectTimeout")){
                this.detectTimeout = jsonObj.getInt("detectTimeout");
            }

            if (jsonObj.has("detectSync")){
                this.detectSync = jsonObj.getInt("detectSync");
            }

            // The only required key: a missing "qosType" throws, and the call returns false.
            this.qosType = jsonObj.getString("qosType");

            // Inclusive bounds: detectFreq 5..2000, detectTimeout 100..1000 and detectDuration
            // 5..60000. The checks run after assignment, so with detectFreq 3000 the method
            // returns false but the field already holds 3000.
            if (this.detectFreq > 2000 || this.detectFreq < 5){
                LogUtil.e(ConfigConsts.LOG_TAG,"云控参数错误");
                return false;
            }

            if (this.detectTimeout < 100 || this.detectTimeout > 1000){
                LogUtil.e(ConfigConsts.LOG_TAG,"云控参数错误");
                return false;
            }

            if (this.detectDuration < 5 || this.detectDuration > 60000){
                LogUtil.e(ConfigConsts.LOG_TAG,"云控参数错误");
                return false;
            }
        }catch(JSONException e){
            LogUtil.e(ConfigConsts.LOG_TAG,e.toString());
            return false;
        }
        return true;
    }

    public String getSecurityTokenUrl() {
        return securityTokenUrl;
    }

    public int getDetectFreq() {
        return detectFreq;
    }

    public int getDetectDuration() {
        return detectDuration;
    }

    public String getQosType() {
        return qosType;
    }

    public boolean isDetect() {
        return detect;
    }

    public int getDetectTimeout(){
        return detectTimeout;
    }

    /**
     * Returns `detectSync` as read from JSON, or 0 when it was absent.
     */
    public int getDetecetSync(){
        return detectSync;
    }
}
