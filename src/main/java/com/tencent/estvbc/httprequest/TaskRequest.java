/*
 * Requests the tab list from a fixed path with a JSON body whose product_id_list is an empty
 * string.
 */
package com.tencent.estvbc.httprequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskRequest<T> extends BaseRequest<T> {
    @Override
    protected String getPath() {
        return "/v1/tvservice/get_tab_list";
    }

    @Override
    protected String getParams() {
        JSONObject params = new JSONObject();
        try {
            new JSONArray();
            params.put("product_id_list", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }
}
