/*
 * Models an outgoing call message: module, method, the arguments as a JSON string, and the
 * expected return kind. parse and two constructors create instances, and toJsonString writes one
 * back out in the same shape parse reads.
 */
package com.syrotro.gcloud.msdk.api.message;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息包格式
 */
public class MSDKMessageModel {
    public String module = "";
    public String method = "";
    public String argsJson = "";

    public MSDKArgumentType returnType = MSDKArgumentType.MSDKArgumentType_UNDEFINE;

    /**
     * A bad or missing key is caught and printed, not thrown. Fields read before the failure keep
     * their values and the rest stay at defaults; e.g. with no "returnType" the type stays
     * UNDEFINE. A model is returned in every case.
     */
    public static MSDKMessageModel parse(String json) {
        String module = "";
        String method = "";
        String argsJson = "";
        MSDKArgumentType type = MSDKArgumentType.MSDKArgumentType_UNDEFINE;

        try {
            JSONObject jsonObject = new JSONObject(json);
            module = jsonObject.getString("module");
            method = jsonObject.getString("method");
            argsJson = jsonObject.getString("args");
            type = MSDKArgumentType.valueOf(jsonObject.getInt("returnType"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new MSDKMessageModel(module, method, argsJson, type);
    }


    /**
     * Builds argsJson by hand as {"args":[a1,a2,...]}, joining each argument's toJsonString with
     * commas. index only skips the comma before the first element, so an empty list gives
     * {"args":[]}.
     */
    public MSDKMessageModel(String module, String method, ArrayList<MSDKArgument> args, MSDKArgumentType type) {
        this.module = module;
        this.method = method;
        this.returnType = type;

        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"args\":[");

        {
            int index = 0;
            for (MSDKArgument argument : args) {
                if (index != 0) {
                    builder.append(",");
                }
                builder.append(argument.toJsonString());
                index++;
            }
        }

        builder.append("]");
        builder.append("}");
        this.argsJson = builder.toString();
    }

    public MSDKMessageModel(String module, String method, String args, MSDKArgumentType type) {
        this.module = module;
        this.method = method;
        this.argsJson = args;
        this.returnType = type;
    }

    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("module", module);
            jsonObject.put("method", method);
            // argsJson goes in as a string value, so it appears escaped in the output, and parse
            // reads it back with getString. returnType is written as its numeric id.
            jsonObject.put("args", argsJson);
            jsonObject.put("returnType", returnType.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
