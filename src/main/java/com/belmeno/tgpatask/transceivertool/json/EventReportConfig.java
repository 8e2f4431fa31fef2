/*
 * Holds the whitelist of event keys allowed to be reported and a key-to-engine map. Both are built
 * by matching "allowed_report_keys" and "key_map_engine" index by index. `ControlConfig` fills
 * this once from its config block.
 */
package com.belmeno.tgpatask.transceivertool.json;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventReportConfig {

    public static final String KEY = "eventReportConfig";

    private final HashSet<String> mAllowedReportKeys = new HashSet<>();
    private final HashMap<String, String> mKey2Engine = new HashMap<>();

    /**
     * Adds to the existing collections without clearing them. Any exception is printed, and the
     * entries added before it are kept.
     */
    public void parse(JSONObject jsonObject) {
        try {
            final JSONArray jsonArray = jsonObject.optJSONArray("allowed_report_keys");
            final JSONArray key2EngineJsonArr = jsonObject.optJSONArray("key_map_engine");
            if(jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++ ) {
                    String item = jsonArray.getString(i);
                    if(item != null && !item.isEmpty()) {
                        mAllowedReportKeys.add(item);
                    }

                    // Pairs by position. With allowed `["a","b"]` and key_map_engine `["2"]`, this
                    // gives a→"2" and b→"1". A mapping is written for every index, including items
                    // the empty check above left out of the whitelist.
                    if(key2EngineJsonArr != null &&  i < key2EngineJsonArr.length()) {
                        mKey2Engine.put(item, key2EngineJsonArr.getString(i));
                    }
                    else {
                        // key_map_engine未配置对应项时默认使用engine "1"
                        mKey2Engine.put(item, "1");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public HashSet<String> getAllowedReportKeys(){
        return mAllowedReportKeys;
    }

    public HashMap<String, String> getKey2Engine() {
        return mKey2Engine;
    }
}
