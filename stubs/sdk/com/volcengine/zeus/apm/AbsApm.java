package com.volcengine.zeus.apm;

import org.json.JSONObject;

/**
 * Stand-in for the Zeus runtime's AbsApm: where plugins report errors and events.
 */
public abstract class AbsApm {
    public abstract void init();

    public abstract String getDid();

    public abstract void reportError(String type, Throwable t);

    public abstract void monitorEvent(String serviceName, JSONObject category, JSONObject metric, JSONObject extra);
}
