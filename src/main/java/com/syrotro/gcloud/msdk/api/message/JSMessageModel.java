/*
 * Carries a sequence ID, a module name and a data string, and turns them into one flat JSON object
 * with the keys seqID, module and data.
 */
package com.syrotro.gcloud.msdk.api.message;

import org.json.JSONException;
import org.json.JSONObject;

public class JSMessageModel {
    public String seqID;
    public String module;
    public String data;

    public JSMessageModel(String seqID, String module, String data) {
        this.seqID = seqID;
        this.module = module;
        this.data = data;
    }

    /**
     * A null field leaves its key out, because JSONObject.put with null removes the key. data goes
     * in as a string, so any JSON inside it comes out escaped, not nested.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("seqID", seqID);
            jsonObject.put("module", module);
            jsonObject.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
