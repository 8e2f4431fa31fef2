/*
 * Parses one task object: taskID, name, releaseTime, and the msg map of string values from which
 * taskType is picked. The parsed object itself is kept so that generateJsonString can reproduce
 * it, including any releaseTime added during parsing.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskConfigSub {
    public long taskID;
    public String  taskType;
    public String name;
    public long releaseTime;
    public HashMap<String, String> msg;

    public JSONObject rawObj;

    public TaskConfigSub() {
        taskType = "";
        msg = new HashMap<>();
    }

    public boolean parseJson(JSONObject jsonObj) {
        try {
            taskID = jsonObj.getLong("taskID");
            name = jsonObj.getString("name");

            // 如果数据里面没有releaseTime,则置为当前的时间
            if (jsonObj.has("releaseTime") == false) {
                releaseTime = System.currentTimeMillis();
                jsonObj.put("releaseTime", releaseTime);
            } else {
                releaseTime = jsonObj.getLong("releaseTime");
            }

            JSONObject json = jsonObj.getJSONObject("msg");
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Null values are skipped. A key equal to taskType in any letter case also sets
                // taskType, and the last such key wins.
                if (!json.isNull(key)) {
                    msg.put(key, json.getString(key));

                    if (key.compareToIgnoreCase("taskType") == 0) {
                        taskType = json.getString(key);
                    }
                }
            }

            // rawObj is set only after every field parsed, so generateJsonString returns null
            // after a failed parse or before any parse.
            rawObj = jsonObj;
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return false;
        }

        return true;
    }

    public String generateJsonString() {
        if (rawObj != null) {
            return rawObj.toString();
        }

        return null;
    }
}
