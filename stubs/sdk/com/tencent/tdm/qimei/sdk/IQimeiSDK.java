package com.tencent.tdm.qimei.sdk;

import android.content.Context;

/** Stand-in for the Qimei SDK's interface (see QimeiSDK). */
public interface IQimeiSDK {
    Strategy getStrategy();

    void setAppVersion(String appVersion);

    boolean init(Context context);

    void setLogAble(boolean logAble);

    String getSdkVersion();

    /** The id already derived, or null. */
    Qimei getQimei();

    void getQimei(IAsyncQimeiListener listener);

    /** Which device identifiers the SDK may read. */
    class Strategy {
        boolean androidId = true, mac = true, oaid = true, imei = true, imsi = true;

        public Strategy enableAndroidId(boolean enable) {
            androidId = enable;
            return this;
        }

        public Strategy enableMAC(boolean enable) {
            mac = enable;
            return this;
        }

        public Strategy enableOAID(boolean enable) {
            oaid = enable;
            return this;
        }

        public Strategy enableIMEI(boolean enable) {
            imei = enable;
            return this;
        }

        public Strategy enableIMSI(boolean enable) {
            imsi = enable;
            return this;
        }
    }
}
