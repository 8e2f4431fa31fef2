/*
 * Holds the outcome codes and messages of an MSDK call and converts it to and from a flat JSON
 * object whose keys match the field names. Subclasses add fields by overriding toJSONObject, and
 * toJSONString then carries those fields too.
 */
package com.syrotro.gcloud.msdk.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of an MSDK call, passed between Java, native code and JS as JSON.
 */
public class MSDKRet {
    public int methodNameID;
    public int retCode;
    /**
     * The string fields start empty rather than null, so toJSONObject writes "" instead of leaving
     * the key out.
     */
    public String retMsg = "";
    public int thirdCode;
    public String thirdMsg = "";
    public String extraJson = "";

    public MSDKRet() {
    }

    public MSDKRet(int retCode, int thirdCode) {
        this.retCode = retCode;
        this.thirdCode = thirdCode;
    }

    public MSDKRet(int retCode, int thirdCode, String retMsg) {
        this(retCode, thirdCode);
        this.retMsg = retMsg;
    }

    /**
     * This form sets thirdMsg and leaves retMsg empty.
     */
    public MSDKRet(int methodNameID, int retCode, int thirdCode, String thirdMsg) {
        this(retCode, thirdCode);
        this.methodNameID = methodNameID;
        this.thirdMsg = thirdMsg;
    }

    /**
     * The opt getters turn absent keys into 0 or "". Text that is not a JSON object throws
     * JSONException.
     */
    public MSDKRet(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        methodNameID = obj.optInt("methodNameID");
        retCode = obj.optInt("retCode");
        retMsg = obj.optString("retMsg");
        thirdCode = obj.optInt("thirdCode");
        thirdMsg = obj.optString("thirdMsg");
        extraJson = obj.optString("extraJson");
    }

    protected JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("methodNameID", methodNameID);
        obj.put("retCode", retCode);
        obj.put("retMsg", retMsg);
        obj.put("thirdCode", thirdCode);
        obj.put("thirdMsg", thirdMsg);
        obj.put("extraJson", extraJson);
        return obj;
    }

    public String toJSONString() throws JSONException {
        return toJSONObject().toString();
    }
}
