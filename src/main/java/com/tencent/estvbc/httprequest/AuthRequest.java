/*
 * Builds the authentication request: a fixed path and a JSON body that carries the supplied login
 * parameters, nickname and avatar URL, along with fixed flags and the collection config key.
 */
package com.tencent.estvbc.httprequest;

import com.tencent.estvbc.manager.bean.ConfigKey;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequest<T> extends BaseRequest<T> {
    private final String msdkParams;
    private final String nickName;
    private final String avatarUrl;

    public AuthRequest(String msdkParams, String nickName, String avatarUrl) {
        this.msdkParams = msdkParams;
        this.nickName = nickName;
        this.avatarUrl = avatarUrl;
    }

    @Override
    protected String getPath() {
        return "/v1/core/auth";
    }

    @Override
    protected String getParams() {
        JSONObject params = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null nickname or avatar is left
        // out of the body.
        try {
            params.put("msdk_params", msdkParams);
            params.put("is_ws", 0);
            params.put("config_key", ConfigKey.collection);
            params.put("encrypt_type", 1);
            params.put("nickname", nickName);
            params.put("avatar", avatarUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

}
