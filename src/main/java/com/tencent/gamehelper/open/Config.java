/*
 * Immutable set of caller-supplied values (sign, oaid, uid and game disk size) given to
 * CampOpenAPI.setConfig. The private constructor means instances come only from Builder.
 */
package com.tencent.gamehelper.open;

public class Config {

    private String sign;
    private String oaid;
    private String uid;
    private String gameDiskSize;

    public String getSign() {
        return sign;
    }

    public String getGameDiskSize() {
        return gameDiskSize;
    }

    public String getOaid() {
        return oaid;
    }

    public String getUid() { return uid; }

    @Override
    public String toString() {
        // The sign value is printed under the label qimeiId.
        return "Config{" +
                "qimeiId='" + sign + '\'' +
                ", oaid='" + oaid + '\'' +
                ", uid='" + uid + '\'' +
                ", gameDiskSize='" + gameDiskSize + '\'' +
                '}';
    }

    /**
     * Builder fields left unset arrive here as null; no value is checked.
     */
    private Config(String qimeiId, String oaid, String uid, String gameDiskSize) {
        this.sign = qimeiId;
        this.oaid = oaid;
        this.uid = uid;
        this.gameDiskSize = gameDiskSize;
    }

    /**
     * Each setter returns the builder for chaining. build copies the current values, so one
     * builder can produce several configs.
     */
    public static class Builder {
        private String sign;
        private String oaid;
        private String uid;
        private String gameDiskSize;

        public Builder setSign(String sign) {
            this.sign = sign;
            return this;
        }

        public Builder setOAID(String oaid) {
            this.oaid = oaid;
            return this;
        }

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder setGameDiskSize(String gameDiskSize) {
            this.gameDiskSize = gameDiskSize;
            return this;
        }

        public Config build() {
            return new Config(sign, oaid, uid, gameDiskSize);
        }
    }

}
