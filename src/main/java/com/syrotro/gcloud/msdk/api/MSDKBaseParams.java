package com.syrotro.gcloud.msdk.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters that JS passes to a plugin as JSON; every call carries its seqID.
 */
public class MSDKBaseParams {
    public String seqID;

    public MSDKBaseParams(String json) throws JSONException {
        seqID = new JSONObject(json).optString("seqID");
    }
}
