/*
 * Process-wide store of the values attached to every tracking report: account and channel ids
 * copied in by setContentProvider, device and OS strings, page fields, a per-process session id
 * and a cached network description. A few volatile values such as environment, room, match name
 * and tournament id are not stored but fetched from an injected provider on each call. That
 * provider is only set by setContentProvider, and the network string reads the context stored by
 * Track.init, so both must happen before reports are built.
 */
package com.tencent.box.trackLite;

import android.content.Context;
import android.os.Build;

import com.tencent.box.trackLite.expand.LOG;
import com.tencent.box.trackLite.util.NetUtil;

import java.util.HashMap;
import java.util.Random;

public class CommParamHolder implements IParamProvider {

    public static CommParamHolder getInstance() {
        return CommParamHolderHolder.INSTANCE;
    }

    private final String TAG = "CommParamHolder";
    public String attaid = null;
    public String token = null;

    public String f_app_version = null;
    public String f_appkey = null;
    public String f_device = null;
    public String f_refer = null;

    /**
     * Installed by setContentProvider; the four delegating getters below depend on it being set.
     */
    private IParamProvider appParamProvider;
    public String uid = null;
    public String appid = null;
    public String openid = null;
    public String acctype = null;

    public String pageId = null;
    public String pageName = null;
    public String prePageId = null;

    public String channel_tag = null;

    /**
     * For example "android#33" on a device with SDK level 33.
     */
    String f_os = "android#" + Build.VERSION.SDK_INT;
    /**
     * Filled by Track.init as window height "x" width; stays empty until then.
     */
    String f_resolution = "";  //设备分辨率，长x宽


    //容易变化通过get获取的参数
    private String f_network = null;
    @Override
    public String getEnv() {
        return appParamProvider.getEnv();
    }

    @Override
    public String getRoomID() {
        return appParamProvider.getRoomID();
    }

    @Override
    public String getMatchName() {
        return appParamProvider.getMatchName();
    }

    //第三方渠道标识
    String business = null;
    String bid = null;
    String sdk_appid = null;
    String game_id = null;
    String area_id = null;
    String partition = null;
    String role_id = null;

    @Override
    public String getTournamentId() {
        return appParamProvider.getTournamentId();
    }

    //end 第三方渠道标识

    HashMap<String, Long> startTimeMap = new HashMap<>();

    //SDK信息
    public String SDK_VERSION = "track#0.0.1";  //当前sdk版本

    /**
     * Declared before f_sessionid on purpose: field initializers run in order, so moving this
     * below would leave it null when getRandomString is called.
     */
    public String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";
    /**
     * With a ten-digit seconds value, the concatenation is 25 characters and the substring keeps
     * the ten digits plus the first ten random characters, fixing the id at 20 characters for the
     * life of the process.
     */
    String f_sessionid = (System.currentTimeMillis() / 1000 + getRandomString(15)).substring(0, 20);//sessionid生成

    public CommParamHolder() {
    }

    /**
     * Computes the string once and reuses it; only refreshNetworkState replaces it afterwards.
     */
    public String getNetwork() {
        if (f_network == null) {
            f_network = getNetworkStr();
        }
        return f_network;
    }

    /**
     * Copies values rather than keeping the ContentProvider, so later changes to that object are
     * not seen until this is called again; page fields and f_resolution are not touched here.
     */
    public void setContentProvider(ContentProvider contentProvider) {
        LOG.loggI(TAG, "sessionId :" + f_sessionid);
        LOG.loggI(TAG, "ContentProvider  :" + contentProvider);
        this.attaid = contentProvider.attaid;
        this.token = contentProvider.token;
        this.appParamProvider = contentProvider.provider;
        this.f_app_version = contentProvider.appVersion;
        this.f_appkey = contentProvider.appKey;
        this.acctype = contentProvider.accType;
        this.uid = contentProvider.uid;
        this.openid = contentProvider.openid;
        this.appid = contentProvider.appid;

        this.business = contentProvider.business;
        this.bid = contentProvider.bid;
        this.sdk_appid = contentProvider.sdk_appid;
        this.game_id = contentProvider.game_id;
        this.area_id = contentProvider.area_id;
        this.partition = contentProvider.partition;
        this.role_id = contentProvider.role_id;

        this.f_device = contentProvider.f_device;
        this.f_refer = contentProvider.f_refer;

        this.channel_tag = contentProvider.channel_tag;
    }

    /**
     * Reads the context stored by Track.init and joins operator name and network state with "#".
     */
    private String getNetworkStr() {
        Context context = Track.getInstance().appContext;
        return NetUtil.getProvidersName(context) + "#" + NetUtil.getNetworkState(context);
    }

    public void refreshNetworkState() {
        f_network = getNetworkStr();
    }

    /**
     * @param length 需要的位数
     * @return String
     */
    private String getRandomString(int length) { //length表示生成字符串的长度
        Random random = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(36) yields 0 to 35, so each position is one character of ALLOWED_CHARACTERS.
            int number = random.nextInt(ALLOWED_CHARACTERS.length());
            sb.append(ALLOWED_CHARACTERS.substring(number, number + 1));
        }
        return sb.toString();
    }

    private static class CommParamHolderHolder {
        private static CommParamHolder INSTANCE = new CommParamHolder();
    }
}
