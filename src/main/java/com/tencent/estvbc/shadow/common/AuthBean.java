package com.tencent.estvbc.shadow.common;

import java.util.Map;

/**
 * Payload of the auth reply, shared with the plugin.
 */
public class AuthBean {
    public String auth_token;
    public String kaibo_openid;
    public String[] api_ap_list;
    public Map<String, String> config_key;
}
