package com.rallaria.pandora.srp.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One segment of a video in milliseconds, written as {"start":..,"end":..} like the edit JSON.
 */
public class Timestamp {
    public long startTime;
    public long endTime;

    public Timestamp() {
    }

    public Timestamp(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("start", startTime);
        object.put("end", endTime);
        return object;
    }
}
