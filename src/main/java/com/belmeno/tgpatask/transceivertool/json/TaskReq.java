/*
 * Builds the JSON body of a task request for a given scene. The constructor snapshots identity and
 * network fields from the TransceiverManager singleton and device facts from Build and ReportBase.
 * generatePostParam then writes them as flat string keys. Values are fixed at construction, so a
 * request created before TransceiverManager updates its fields keeps the older values.
 */
package com.belmeno.tgpatask.transceivertool.json;

import android.os.Build;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskReq {
    private String version;
    private String openid;
    private String xid;
    private String appid;
    private String netprottype;
    private String netaccesstype;

    private String accesstoken;
    private String gameid;
    private String scene;
    private String manufacturer;
    private String model;
    private String osversion;
    private String osType;

    public TaskReq(String scene) {
        this.openid = TransceiverManager.getInstance().openid;
        this.xid = TransceiverManager.getInstance().xid;
        this.version = TransceiverManager.getInstance().version;
        this.appid = TransceiverManager.getInstance().appid;

        // gameid and accesstoken are constant in every request: "0" and the empty string.
        this.gameid = "0";

        this.scene = scene;

        this.netprottype = TransceiverManager.getInstance().netprottype;
        this.netaccesstype = TransceiverManager.getInstance().netaccesstype;

        this.accesstoken = "";
        this.manufacturer = Build.MANUFACTURER;
        this.model = ReportBase.getInstance().getModel();
        this.osversion = Build.VERSION.RELEASE;
        this.osType = "android";
    }

    public String generatePostParam(){
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("version", this.version);
            jsonData.put("openid", this.openid);
            jsonData.put("xid", this.xid);
            jsonData.put("appid", this.appid);
            jsonData.put("netprottype", this.netprottype);
            jsonData.put("netaccesstype", this.netaccesstype);
            jsonData.put("accesstoken", this.accesstoken);
            jsonData.put("gameid", this.gameid);
            jsonData.put("scene", this.scene);
            jsonData.put("manufacturer", this.manufacturer);
            jsonData.put("model", this.model);
            jsonData.put("osversion", this.osversion);
            // The osType field is sent under the lower-case key ostype, the same key the QoS
            // request uses.
            jsonData.put("ostype", this.osType);
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            // Any JSONException discards the body; the error is logged and null is returned
            // instead of partial JSON.
            return null;
        }

        return jsonData.toString();
    }
}
