package com.tencent.estvbc.manager.bean;

/**
 * A published file, from the auth reply's config_key: its version, where to GET it, and the
 * lowercase hex SHA-256 of its bytes.
 */
public class UpdateCfg {
    public long ver;
    public String url;
    public String hash;

    @Override
    public String toString() {
        return "UpdateCfg{ver=" + ver + ", url=" + url + ", hash=" + hash + "}";
    }
}
