/*
 * Holds the fixed identifying fields of a report as public strings, plus the IParamProvider for
 * the fields that change. Builder fills a single instance through chained setters, and build
 * returns that same instance. Fields can therefore still be set through the builder after build,
 * and a second build returns the object already handed out. Each setter overwrites its field, so
 * the last call wins.
 */
package com.tencent.box.trackLite;

/**
 * The fixed fields of every report, handed to Track.setContentProvider once. Made through Builder;
 * fields without a setter stay null.
 */
public class ContentProvider {
    public String attaid;
    public String token;
    public IParamProvider provider;
    public String appVersion;
    public String appKey;
    public String accType;
    public String uid;
    public String openid;
    public String appid;
    public String business;
    public String bid;
    public String sdk_appid;
    public String game_id;
    public String area_id;
    public String partition;
    public String role_id;
    public String f_device;
    public String f_refer;
    /**
     * No setter fills channel_tag, so through the Builder it stays null unless it is written
     * directly, which the public field allows.
     */
    public String channel_tag;

    /**
     * The private constructor makes Builder the only way to create an instance.
     */
    private ContentProvider() {
    }

    public static class Builder {
        private final ContentProvider cp = new ContentProvider();

        /**
         * The provider is the only value required up front; it is stored as given, null included.
         */
        public Builder(IParamProvider provider) {
            cp.provider = provider;
        }

        public Builder setAttaId(String attaid) {
            cp.attaid = attaid;
            return this;
        }

        public Builder setToken(String token) {
            cp.token = token;
            return this;
        }

        public Builder setAppID(String appid) {
            cp.appid = appid;
            return this;
        }

        public Builder setAppKey(String appKey) {
            cp.appKey = appKey;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            cp.appVersion = appVersion;
            return this;
        }

        public Builder setOpenID(String openid) {
            cp.openid = openid;
            return this;
        }

        public Builder setUID(String uid) {
            cp.uid = uid;
            return this;
        }

        public Builder setAccType(String accType) {
            cp.accType = accType;
            return this;
        }

        public Builder setAreaId(String areaId) {
            cp.area_id = areaId;
            return this;
        }

        public Builder setBusiness(String business) {
            cp.business = business;
            return this;
        }

        /**
         * setDevice fills f_device and setRefer fills f_refer, so for these two the setter names
         * and the field names differ.
         */
        public Builder setDevice(String device) {
            cp.f_device = device;
            return this;
        }

        public Builder setBID(String bid) {
            cp.bid = bid;
            return this;
        }

        public Builder setGameId(String gameId) {
            cp.game_id = gameId;
            return this;
        }

        public Builder setPartition(String partition) {
            cp.partition = partition;
            return this;
        }

        public Builder setRoleId(String roleId) {
            cp.role_id = roleId;
            return this;
        }

        public Builder setSdkAppId(String sdkAppId) {
            cp.sdk_appid = sdkAppId;
            return this;
        }

        public Builder setRefer(String refer) {
            cp.f_refer = refer;
            return this;
        }

        /**
         * Returns the builder's single instance without copying it, so the builder should be used
         * only before the result is handed on.
         */
        public ContentProvider build() {
            return cp;
        }
    }
}
