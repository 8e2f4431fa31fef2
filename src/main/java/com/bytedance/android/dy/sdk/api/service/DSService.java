/*
 * Holds named functions for one service, keyed by id and then by package name, and dispatches
 * calls to them. check and onInvoke both look up the id, then try that id's functions and stop at
 * the first whose check accepts the params. register must run first, or every call logs a failure.
 */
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

    public boolean check(String id, Object... params) {
        HashMap<String, DSServiceFunction> functions = map.get(id);
        if (functions != null) {
            // With several packages under one id, HashMap iteration order decides which accepting
            // function wins, not registration order.
            for (Map.Entry<String, DSServiceFunction> entry : functions.entrySet()) {
                if (entry.getValue().check(params)) {
                    return true;
                }
            }
        }
        DSServiceManager.log("DSService", "check failed: " + serviceName + "." + id);
        return false;
    }

    public Object onInvoke(String id, Object... params) {
        HashMap<String, DSServiceFunction> functions = map.get(id);
        if (functions != null) {
            for (Map.Entry<String, DSServiceFunction> entry : functions.entrySet()) {
                DSServiceFunction function = entry.getValue();
                if (function.check(params)) {
                    return function.onInvoke(params);
                }
            }
        }
        // A null result also comes back when the chosen function itself returns null, so callers
        // cannot tell the two cases apart.
        DSServiceManager.log("DSService", "invoke failed: " + serviceName + "." + id);
        return null;
    }

    /**
     * Functions are grouped by id, then by package name; registering the same pair again replaces
     * the earlier function.
     */
    public void register(String packageName, String id, DSServiceFunction function) {
        HashMap<String, DSServiceFunction> functions = map.get(id);
        if (functions == null) {
            functions = new HashMap<>();
            map.put(id, functions);
        }
        functions.put(packageName, function);
    }

    public final HashMap<String, HashMap<String, DSServiceFunction>> map = new HashMap<>();
}
