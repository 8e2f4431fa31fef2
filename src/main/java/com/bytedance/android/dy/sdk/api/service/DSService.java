package com.bytedance.android.dy.sdk.api.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Service can handle functions
 */
public class DSService {
    private final String serviceName;

    public DSService(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Returns true at the first function whose check accepts the params, or false after logging.
     */
    public boolean check(String id, Object... params) {
        HashMap<String, DSServiceFunction> funtions = map.get(id);
        if (funtions != null) {
            // HashMap order is unspecified, so when several functions accept the params, which one
            // matches is not fixed.
            for (Map.Entry<String, DSServiceFunction> entry : funtions.entrySet()) {
                if (entry.getValue().check(params)) {
                    return true;
                }
            }
        }
        DSServiceManager.log("DSService", "check failed: " + serviceName + "." + id);
        return false;
    }

    /**
     * Runs the first function whose check accepts the params; null means no match, or a null
     * result.
     */
    public Object onInvoke(String id, Object... params) {
        HashMap<String, DSServiceFunction> funtions = map.get(id);
        if (funtions != null) {
            for (Map.Entry<String, DSServiceFunction> entry : funtions.entrySet()) {
                DSServiceFunction function = entry.getValue();
                if (function.check(params)) {
                    return function.onInvoke(params);
                }
            }
        }
        DSServiceManager.log("DSService", "invoke failed: " + serviceName + "." + id);
        return null;
    }

    /**
     * Functions are grouped by package name, then by id; registering the same pair again replaces
     * the earlier function.
     */
    public void register(String id, String packageName, DSServiceFunction function) {
        HashMap<String, DSServiceFunction> funtions = map.get(packageName);
        if (funtions == null) {
            funtions = new HashMap<>();
            map.put(packageName, funtions);
        }
        funtions.put(id, function);
    }

    public final HashMap<String, HashMap<String, DSServiceFunction>> map = new HashMap<>();
}
