package com.tencent.gcloud.gpm.template;

import android.content.Context;

import com.tencent.gcloud.gpm.utils.FileUtil;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.RefInvoke;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A module's cloud-control gate. The Java-side switches come from the strategy map that the
 * PerfSight server last sent (files/apm_standalone_cc_http, read once when the strategy is made);
 * a key the server did not send keeps the default its caller gives.
 */
public abstract class CCStrategyTemplate {
    private final Map<String, Integer> mRemoteValues = new HashMap<>();

    public CCStrategyTemplate() {
        try {
            Context context = (Context) RefInvoke.invokeStaticMethod("android.app.ActivityThread",
                    "currentApplication", null, null);
            File file = context == null ? null : context.getFileStreamPath("apm_standalone_cc_http");
            if (file == null || !file.exists()) {
                return;
            }
            JSONObject strategy = new JSONObject(new String(FileUtil.readFile2Bytes(file), "UTF-8"))
                    .optJSONObject("strategyMap");
            if (strategy == null) {
                return;
            }
            for (Iterator<String> keys = strategy.keys(); keys.hasNext(); ) {
                String key = keys.next();
                try {
                    mRemoteValues.put(key, Integer.parseInt(strategy.getString(key)));
                } catch (NumberFormatException ignore) {
                    // not a switch
                }
            }
        } catch (Exception e) {
            GPMLogger.w("read cloud control: " + e.getMessage());
        }
    }

    public abstract boolean checkModuleEnabled();

    public abstract boolean isFeatureEnabled(String rule);

    /**
     * The cloud value of key (non-zero is true), or def when the server gave none.
     */
    protected boolean getBool(String key, boolean def) {
        Integer value = mRemoteValues.get(key);
        return value == null ? def : value != 0;
    }
}
