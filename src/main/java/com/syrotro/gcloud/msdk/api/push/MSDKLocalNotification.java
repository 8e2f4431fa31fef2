/*
 * Holds local notification parameters built from a JSON string; only the seqID is read, by the
 * base constructor.
 */
package com.syrotro.gcloud.msdk.api.push;

import com.syrotro.gcloud.msdk.api.MSDKBaseParams;

import org.json.JSONException;

public class MSDKLocalNotification extends MSDKBaseParams {
    public MSDKLocalNotification(String json) throws JSONException {
        super(json);
    }
}
