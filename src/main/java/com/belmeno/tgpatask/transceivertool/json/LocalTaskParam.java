/*
 * Represents one local task message: its raw text, its type/cmd/name/action strings, and the enums
 * looked up from type and cmd. Its parameters are split into a map of scalar strings and a map of
 * string lists. `parseJson(String)` stores the raw text and delegates to `parseJson(JSONObject)`.
 * `generateJsonStr` builds JSON from an instance's cmd, type, name and both parameter maps.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.local.LocalTaskCMD;
import com.belmeno.tgpatask.transceivertool.local.LocalTaskType;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalTaskParam {
    // 原始报文
    public String data = "";

    // 本地任务类型
    public LocalTaskType taskType = LocalTaskType.UNKNOWN;

    // 任务命令码
    public LocalTaskCMD taskCMD = LocalTaskCMD.UNKNOWN;

    public String type = "";    //任务类型
    public String cmd = "";     //命令参数
    public String name = "";     //任务名称
    /**
     * Kept as "start" when the parsed object has no "action" key.
     */
    public String action = "start";     //任务开关

    /**
     * Scalar parameters, stored as strings. In one parse a key goes either here or into
     * `paramArrayList`, never both.
     */
    public HashMap<String,String> param = new HashMap<>();
    public HashMap<String,ArrayList<String>> paramArrayList = new HashMap<>();

    public LocalTaskParam(){
    }

    /**
     * Sets the strings only: `taskType` and `taskCMD` stay UNKNOWN here. The given map is stored
     * as-is, and a null map would make `generateJsonStr` fail.
     */
    public LocalTaskParam(String type, String cmd, String name,String action, HashMap<String, String> param){
        this.type = type;
        this.cmd = cmd;
        this.name = name;
        this.action = action;
        this.param = param;
    }

    // json对象解析
    public boolean parseJson(JSONObject jsonObj) {
        try {
            this.type = jsonObj.getString("type");
            this.taskType = LocalTaskType.getByType(this.type);
            this.cmd = jsonObj.getString("cmd");
            this.taskCMD = LocalTaskCMD.getByCMD(this.cmd);
            this.name = jsonObj.getString("name");
            if (jsonObj.has("action")) {
                this.action = jsonObj.getString("action");
            }

            // 其他类型的参数解析
            JSONObject dataJsonObj = jsonObj.getJSONObject("param");
            Iterator<String> it = dataJsonObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                // JSON null values are dropped rather than stored as text.
                if (dataJsonObj.isNull(key)) {
                    continue;
                }
                // 针对String 以及 Array<String>的Param类型进行区别解析
                Object value = dataJsonObj.get(key);
                // For `{"files":["a","b"],"level":3}`, files→[a,b] goes to `paramArrayList` and
                // level→"3" goes to `param`.
                if (value instanceof JSONArray) {
                    JSONArray logArray = dataJsonObj.getJSONArray(key);
                    ArrayList<String> dataList = new ArrayList<String>();
                    for (int i = 0; i < logArray.length(); i++) {
                        // Each array element is read as a string. A nested object or array inside
                        // the list is stored as its JSON text.
                        dataList.add(logArray.getString(i));
                    }
                    paramArrayList.put(key, dataList);
                } else {
                    param.put(key, dataJsonObj.getString(key));
                }
            }
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return false;
        }

        return true;
    }

    // json字符串解析, 并保存原始报文
    public boolean parseJson(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            // Stored before the object is parsed, so the raw text is kept even when
            // `parseJson(JSONObject)` returns false.
            this.data = data;
            return this.parseJson(jsonObj);
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return false;
        }
    }

    /**
     * Writes cmd, type, name and param. The action, the raw data and the enums are not included.
     * Returns null on `JSONException`.
     */
    public static String generateJsonStr(LocalTaskParam src) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("cmd", src.cmd);
            jsonData.put("type", src.type);
            jsonData.put("name", src.name);

            // 构建其他参数
            JSONObject param = new JSONObject(src.param);
            for (Map.Entry<String, ArrayList<String>> entry : src.paramArrayList.entrySet()) {
                String key = entry.getKey();

                JSONArray jsonArray = new JSONArray();
                ArrayList<String> pathList = entry.getValue();
                for (String path: pathList) {
                    jsonArray.put(path);
                }
                param.put(key, jsonArray);
            }
            jsonData.put("param", param);
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return null;
        }
        return jsonData.toString();
    }
}
