/*
 * Builds a flat JSON request body that merges caller-supplied key/value pairs with device details,
 * identifiers and network state. Device fields and openid/xid are captured when the object is
 * constructed. The two network fields are read from `TransceiverManager` only when
 * `generatePostParam` runs.
 */
package com.belmeno.tgpatask.transceivertool.json;

import android.os.Build;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.DeviceInfoUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomPipeReq {
    //custom part
    private HashMap<String, String> customData; //custom data

    //info part
    private String openid;
    private String xid;

    private String brand = Build.BRAND;      // 手机品牌
    /**
     * Field initializers run at construction, before the constructor body, so they rely on
     * `ReportBase` and `TransceiverManager` already being usable.
     */
    private String model = ReportBase.getInstance().getModel();      // 手机型号
    private String osVersion = Build.VERSION.RELEASE;     //系统版本
    private String osType = "android";
    private String mobileType = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());   //false:真机  true:模拟器
    private String isRoot = String.valueOf(DeviceInfoUtil.isRooted());  //false:非root true:root
    private String appid = TransceiverManager.getInstance().getAppContext().getPackageName();

    /**
     * openid and xid are copied at this moment. Later changes in `TransceiverManager` are not
     * reflected in this request.
     */
    public CustomPipeReq(HashMap<String, String> customData){
        this.customData = customData;
        this.openid = TransceiverManager.getInstance().openid;
        this.xid = TransceiverManager.getInstance().xid;
    }

    /**
     * Keys are put in order: "ostype", then the custom pairs, then the device and network fields.
     * A later put replaces an earlier one, so a custom key named "brand" ends up with the device
     * value. Returns null on `JSONException`.
     */
    public String generatePostParam(){
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("ostype",osType);

            // Copies only the non-null custom values as strings.
            JSONObject jsonObject = new JSONObject(this.customData);
            Iterator<String> it = jsonObject.keys();
            while(it.hasNext()){
                String key = it.next();
                if(!jsonObject.isNull(key)){
                    jsonData.put(key,jsonObject.getString(key));
                }
            }

            // Puts every custom entry again with its raw value. In org.json a null value removes
            // the key, so a null-valued entry drops anything placed under that key earlier.
            for(String keyItem : this.customData.keySet()){
                jsonData.put(keyItem,this.customData.get(keyItem));
            }

            jsonData.put("osversion",osVersion);
            jsonData.put("brand",brand);
            jsonData.put("model",model);
            jsonData.put("mobiletype",mobileType);
            jsonData.put("isroot",isRoot);
            jsonData.put("openid",openid);
            jsonData.put("xid",xid);
            jsonData.put("appid",appid);

            //网络相关
            jsonData.put("netprottype",TransceiverManager.getInstance().netprottype);
            jsonData.put("netaccesstype",TransceiverManager.getInstance().netaccesstype);

        }catch(JSONException e){
            LogUtil.e(ConfigConsts.LOG_TAG,e.toString());
            return null;
        }
        return jsonData.toString();
    }
}
