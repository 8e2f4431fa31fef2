/*
 * Holds ICMP probe settings, with defaults that `parseJson` overwrites from a JSON object. The
 * boolean result is combined by `ControlConfig` with its switch.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IcmpConfig {
    /**
     * These defaults stay in effect for any key absent from the parsed object.
     */
    private int soTimeout = 500;     //超时时长(ms)
    private int sendCount = 1;       //发送次数
    private int sendInterval = 50;   //发送间隔(ms)
    private int freq = 1000;         //探测间隔

    /**
     * Values go through getString and Integer.parseInt. A non-numeric value throws
     * NumberFormatException, which is caught alongside JSONException. No range checks are
     * applied.
     */
    public boolean parseJson(JSONObject jsonObj){
        try{
            // Fields are assigned one at a time. With `{"soTimeout":"300","sendCount":"x"}`,
            // soTimeout becomes 300 while sendCount, sendInterval and freq keep their old values,
            // and the result is false.
            if (jsonObj.has("soTimeout")){
                // `getString` also accepts a plain JSON number by converting it to text, so 300
                // and "300" both give 300. A value such as 300.5 fails in `parseInt`.
                this.soTimeout = Integer.parseInt(jsonObj.getString("soTimeout"));
            }
            if (jsonObj.has("sendCount")){
                this.sendCount = Integer.parseInt(jsonObj.getString("sendCount"));
            }
            if (jsonObj.has("sendInterval")){
                this.sendInterval = Integer.parseInt(jsonObj.getString("sendInterval"));
            }
            if (jsonObj.has("freq")){
                this.freq = Integer.parseInt(jsonObj.getString("freq"));
            }
        }catch (JSONException | NumberFormatException e){
            LogUtil.e(ConfigConsts.LOG_TAG,"[IcmpConfig.parseJson]\n" + e.toString());
            return false;
        }

        return true;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public int getSendCount(){
        return sendCount;
    }

    public int getSendInterval(){
        return sendInterval;
    }

    public int getFreq() {
        return freq;
    }

}
