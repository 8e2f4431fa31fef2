/*
 * Holds friend request parameters built from a JSON string; only the base class's seqID is read.
 */
package com.syrotro.gcloud.msdk.api.friend;

import com.syrotro.gcloud.msdk.api.MSDKBaseParams;

import org.json.JSONException;

public class MSDKFriendReqInfo extends MSDKBaseParams {
    public MSDKFriendReqInfo(String json) throws JSONException {
        super(json);
    }
}
