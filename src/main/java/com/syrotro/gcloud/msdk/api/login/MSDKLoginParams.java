/*
 * Holds login parameters built from a JSON string; the base class reads the seqID.
 */
package com.syrotro.gcloud.msdk.api.login;

import com.syrotro.gcloud.msdk.api.MSDKBaseParams;

import org.json.JSONException;

public class MSDKLoginParams extends MSDKBaseParams {
    public MSDKLoginParams(String json) throws JSONException {
        super(json);
    }
}
