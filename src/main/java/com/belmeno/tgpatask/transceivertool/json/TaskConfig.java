/*
 * Parses a task-list response into code, message, ip and one TaskConfigSub per element of the task
 * array, starting from defaults of code -1 and empty strings.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskConfig {
    public int code;
    public String message;

    public String ip;
    public List<TaskConfigSub> task;

    public TaskConfig() {
        code = -1;
        message = "";
        ip = "";
        task = new ArrayList<>();
    }

    public void parseJson(JSONObject jsonObj) {
        try {
            code = jsonObj.getInt("code");
            message = jsonObj.getString("message");
            ip = jsonObj.getString("ip");

            JSONArray taskArray = jsonObj.getJSONArray("task");
            // Entries are appended to task, so parsing twice accumulates. Each entry is added
            // whether or not its own parseJson succeeded. A JSONException stops parsing but keeps
            // the fields and entries already read.
            for(int i = 0; i < taskArray.length(); ++i) {
                TaskConfigSub taskSub = new TaskConfigSub();
                taskSub.parseJson((JSONObject)taskArray.get(i));
                task.add(taskSub);
            }
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        }
    }
}
