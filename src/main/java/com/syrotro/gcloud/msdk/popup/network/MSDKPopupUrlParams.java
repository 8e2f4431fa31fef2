package com.syrotro.gcloud.msdk.popup.network;

import org.json.JSONObject;

/**
 * The parts of a signed popup request.
 */
public class MSDKPopupUrlParams {
    public String gameID = "";
    public String gameKey = "";
    public String installID = "";
    public String version = "";
    public String urlStr = "";
    public String actionPath = "";
    /** The client's system: 1 for Android. */
    public int os = 1;
    public JSONObject postInfo = new JSONObject();
}
