/*
 * Wraps event reporting and file upload behind one instance created when the class loads. init
 * copies identity values from TransceiverManager and device facts into static fields. It then
 * probes by reflection for a data report component and, if that path is absent, not ready or
 * throws, for a second analytics class, storing method handles and availability flags. upload2Cos
 * uses those handles for the tdm-binary path, or sends an HTTP PUT for cos-put. report2SelfServer
 * and report merge the static fields with caller data and pass the map to SimpleReport or
 * Reporter, so init must run first or those fields stay null.
 */
package com.belmeno.tgpatask.transceivertool.report;

import android.os.Build;

import com.belmeno.mgpa.report.Reporter;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.util.AppUtil;
import com.belmeno.tgpatask.transceivertool.util.DeviceInfoUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/*
 * 上报系统封装
 */
public class ReportBase {

    /**
     * 获取上报系统
     */
    public static ReportBase getInstance(){
        // The instance is built during class loading, so every call returns the same object
        // without locking.
        return ourInstance;
    }

    /**
     * 初始化
     */
    public void init(){
        // These values are copied once; later changes in TransceiverManager are not seen until
        // init runs again.
        appid = TransceiverManager.getInstance().appid;
        openId = TransceiverManager.getInstance().openid;
        xid = TransceiverManager.getInstance().xid;
        executeScene = TransceiverManager.getInstance().scene;
        // mobile_type and is_root are sent as the text "true" or "false", produced by
        // String.valueOf on a boolean.
        mobileType = String.valueOf(DeviceInfoUtil.isRunningOnEmulator()); // 是否是模拟器
        osType = "android"; // 操作系统Android/iOS
        osVersion = Build.VERSION.RELEASE; // 系统版本
        manufacturer = Build.MANUFACTURER;  //制造商
        sdkVersion = ConfigConsts.VERSION;  // sdk依赖的版本
        isRoot = String.valueOf(DeviceInfoUtil.isRooted());  // 是否是ROOT
        LogUtil.debug("ENQ code version is %s, feature: %s, oversea: %s", ConfigConsts.VERSION, false, false);


        // findTdmIsOk turns false only when both class lookups throw, and masterClazz is then
        // null, so the reflection block below is skipped.
        boolean findTdmIsOk = true;
        Class<?> masterClazz = null;
        try {
            //get master component class first
            masterClazz = Class.forName(TransceiverManager.getInstance().getBaseConfig().getTdmPackage());
        } catch (Exception e) {
            LogUtil.w(ConfigConsts.LOG_TAG, "can not find the newest data report component version!");
        }

        // The configured class name is tried first; this fixed name is used only when that lookup
        // threw.
        if (masterClazz == null) {
            try {
                masterClazz = Class.forName("com.minomex.tdm.MinoMex");
            } catch (Exception e) {
                LogUtil.w(ConfigConsts.LOG_TAG, "can't find the inner data report component version!");
                findTdmIsOk = false;
            }
        }

        if (findTdmIsOk){
            try{
                //获取tdm方法
                Method getInsMethod = masterClazz.getMethod("getInstance");
                // getInstance is static, so invoke gets a null receiver; the returned object is
                // the receiver for each later call on this component.
                sTDMInstance = getInsMethod.invoke(null);
                sMethodReportDataToTDMMap = masterClazz.getMethod("reportEvent",
                        new Class[] {int.class, String.class, Map.class});
                // The real-time method is optional: if it is missing, its handle stays null and
                // the probe goes on. A missing reportEvent or reportBinary instead jumps to the
                // outer catch.
                try {
                    sMethodReportDataRealTimeToTDMMap = masterClazz.getMethod("realTimeReportEvent",
                            new Class[] {int.class, String.class, Map.class, boolean.class});
                } catch (Throwable throwable) {
                    LogUtil.d(ConfigConsts.LOG_TAG, "tdm real time report api is not available.");
                }
                sMethodReportDataToTDMBin = masterClazz.getMethod("reportBinary",
                        new Class[] {int.class, String.class, byte[].class, int.class});

                //判断tdm方法是否正确
                Method getTdmIdMethod = masterClazz.getMethod("getTDMUID");
                String tmdUid = (String)getTdmIdMethod.invoke(sTDMInstance); // 得到tdmid

                LogUtil.d(ConfigConsts.LOG_TAG, "tdmUid is "+tmdUid);
                // A uid of three characters or fewer counts as not ready; for example "abc" fails
                // and "abcd" passes.
                if (tmdUid != null && tmdUid.length() > 3){

                    LogUtil.d(ConfigConsts.LOG_TAG, "tdm is avaiable.");
                    mIsTdmAvailable = true;

                    Method getInfoMethod = masterClazz.getMethod("getStringDeviceInfo",String.class);
                    Object result = getInfoMethod.invoke(sTDMInstance,"Model");

                    // The returned holder exposes the model string through a public field named
                    // value.
                    model = (String)result.getClass().getField("value").get(result);  //获取mobile type

                    // Returning here skips the second probe, so its handle and flag are only set
                    // when the first component is missing, not ready or threw while being probed.
                    return;
                } else {
                    LogUtil.d(ConfigConsts.LOG_TAG, "tdm is not available.");
                }

            } catch (Throwable t) {
                t.printStackTrace();
                LogUtil.e(ConfigConsts.LOG_TAG, "check tdm method exception. ");
            }
        }

        try{
            //获取beacon方法
            Class<?> xclazz = Class.forName("com.tencent.beacon.event.UserAction");
            //判断beacon方法是否正确
            Method m = xclazz.getMethod("getQIMEI");
            String beaconUid = (String)m.invoke(null);
            LogUtil.d(ConfigConsts.LOG_TAG, "beaconUid is " + beaconUid);
            // The handle is stored before the uid check, so sMethodReportDataToBeacon can be
            // non-null while mIsBeaconAvailable stays false.
            sMethodReportDataToBeacon = xclazz.getMethod("onUserAction", new Class[] {String.class, boolean.class, long.class, long.class, Map.class, boolean.class, boolean.class});
            if (beaconUid != null && beaconUid.length() > 3) {
                LogUtil.d(ConfigConsts.LOG_TAG, "beacon is avaiable.");
                mIsBeaconAvailable = true;
            } else {
                LogUtil.d(ConfigConsts.LOG_TAG, "beacon is not available.");
            }

        }catch(Throwable t) {
            LogUtil.d(ConfigConsts.LOG_TAG, "check beacon method exception. " + t.toString());
        }
    }

    /**
     * 设置mobile type
     * @param mobile_type 要设置的type
     */
    public void setModel(String mobile_type){
        // model is a shared static field, so report and report2SelfServer send this value from
        // then on, and a later init may overwrite it.
        model = mobile_type;
    }

    /**
     * 获取mobile type
     */
    public String getModel(){
        return model;
    }

    /**
     * 上传文件到cos
     * @param dataPath 要上传的文件路径
     * @param reportKey cos路径上文件保存的名字
     * @param host cos上某个空间的域名
     * @param auth 授权数据
     * @param UploadType 上传方式
     * @return 错误码
     */
    public int upload2Cos(String dataPath, String reportKey, String host, String auth, String UploadType) {
        //上传逻辑
        int errorCode = ErrorCode.SUCCESS.getKey();
        // The type comparison ignores case, so "TDM-Binary" also selects this branch; UploadType
        // must be non-null.
        if (UploadType.compareToIgnoreCase("tdm-binary") == 0) {
            //tdm-binary
            if (!mIsTdmAvailable || sTDMInstance == null || sMethodReportDataToTDMBin == null) {
                LogUtil.d(ConfigConsts.LOG_TAG, "upload file by tdm, reporter unAvail ");
                errorCode = ErrorCode.ERROR_REPORTER_UNAVAIL.getKey();
            }else {
                try {
                    byte[] data = FileUtil.file2ByteArray(dataPath);
                    // The whole file is read into memory and sent with the fixed source id. The
                    // file is deleted only after invoke returns, so a failed send keeps it on
                    // disk.
                    sMethodReportDataToTDMBin.invoke(sTDMInstance, new Object[]{ConfigConsts.TDM_SRCID, reportKey, data, data.length});
                    LogUtil.d(ConfigConsts.LOG_TAG, "upload file by tdm, ok ");
                    FileUtil.deleteFile(dataPath);
                    errorCode = ErrorCode.SUCCESS.getKey();
                } catch (Exception ex) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("upload file by tdm, exception:%s", ex.toString()));
                    errorCode = ErrorCode.ERROR_REPORTER_EXE_FAIL.getKey();
                }
            }
        }
        else if (UploadType.compareToIgnoreCase("cos-put") == 0) {
            //cos-put
            do {
                // do-while(false) lets each failed check break out with its error code. Worked
                // case: with domain "b.c" and appid "123", host "transceivertool-123.cos.a.b.c"
                // passes every check, because it has five dot-separated parts, the first ends with
                // 123 and the second is cos.
                if (host == null || host.length() < 10) {
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    LogUtil.e(ConfigConsts.LOG_TAG, "uplod file by cos-put, host==null||host.length()<10");
                    break;
                }
                if (!host.startsWith("transceivertool") || !host.endsWith(TransceiverManager.getInstance().getBaseConfig().getCosDefaultDomain())) {
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    LogUtil.e(ConfigConsts.LOG_TAG, "uplod file by cos-put, parse COS_DEFAULT_BUCKET or COS_DEFAULT_DOMAIN failed");
                    break;
                }
                // The dot is escaped because split takes a regular expression.
                String[] hostArray = host.split("\\.");
                if (hostArray.length != 5) {
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    LogUtil.e(ConfigConsts.LOG_TAG, "uplod file by cos-put, parse hostArray length failed:" + hostArray.length);
                    break;
                }

                //appid取配置值
                if (!hostArray[0].endsWith(TransceiverManager.getInstance().getBaseConfig().getQcloudAppid())
                        || hostArray[1].compareToIgnoreCase("cos") != 0) {
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    LogUtil.e(ConfigConsts.LOG_TAG, "uplod file by cos-put, parse COS_DEFAULT_APPID or cos failed");
                    break;
                }

                // reportKey is inserted as-is after the host as the object path.
                String reqUrl = String.format("https://%s/%s", host, reportKey);
                HttpUtil uploadClient = new HttpUtil();
                // Both timeouts are three seconds (3 * 1000 ms).
                uploadClient.setmReadTimeout(3 * 1000);
                uploadClient.setmConnectTimeout(3 * 1000);
                int cosCode = uploadClient.putFile(reqUrl, auth, dataPath);
                // Unlike the tdm-binary path, the file is deleted whatever the HTTP result was.
                FileUtil.deleteFile(dataPath);
                // A putFile result of 0 is treated as no response. Any other status than 0 or 200,
                // for example 403 or 500, maps to the auth error code.
                if (cosCode == 0) {
                    errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    LogUtil.d(ConfigConsts.LOG_TAG, "upload file by cos-put, http resp is null ");
                } else if (cosCode == 200) {
                    errorCode = ErrorCode.SUCCESS.getKey();
                    LogUtil.d(ConfigConsts.LOG_TAG, "upload file by cos-put, ok ");
                } else {
                    errorCode = ErrorCode.ERROR_AUTH_COS.getKey();
                    LogUtil.e(ConfigConsts.LOG_TAG, "upload file by cos-put, Remote cosServer response:cos auth fail");
                }
                break;

            } while (false);
        }
        else {
            //unsupport method
            errorCode = ErrorCode.ERROR_REPORTER_METHOD_UNSUPPORT.getKey();
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("unSupport uploadMethod:%s", UploadType));
        }

        return errorCode;
    }

    /**
     * 上报事件到自有服务器
     * @param event  上报的事件名称
     * @param data   上报的数据
     */
    public void report2SelfServer(String event, HashMap<String,String> data) {
        //上报逻辑, 不走beacon,tdm
        Map<String,String> eventData = new HashMap<>();
        // This runs on the calling thread and can block for 50 seconds of retry sleeps in
        // SimpleReport, plus network time.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        // The pattern gives a 14-digit local timestamp with no time zone.
        eventData.put("report_time",format.format(new Date()));
        eventData.put("sdk_version",sdkVersion);
        eventData.put("game_version",String.valueOf(AppUtil.getAPPVersionName())); //游戏版本号
        eventData.put("game_code",String.valueOf(AppUtil.getAPPVersionCode())); //游戏版本号
        eventData.put("appid",appid);
        eventData.put("manufacturer", manufacturer);  //制造商
        eventData.put("model", model);
        eventData.put("mobile_type", mobileType);
        eventData.put("open_id", openId);
        eventData.put("xid",xid);
        eventData.put("executeScene", executeScene);
        eventData.put("os_type",osType);
        eventData.put("os_version",osVersion);
        eventData.put("is_root",isRoot);
        // The network fields are read from TransceiverManager on each call, unlike the values
        // cached by init.
        eventData.put("netprottype", TransceiverManager.getInstance().netprottype);
        eventData.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);

        // Caller entries are merged last, so a key in data such as "model" replaces the device
        // value.
        eventData.putAll(data);
        // The event name gets a prefix, so "upload" is sent as "ENQ_upload".
        SimpleReport.reportDataRealTime("ENQ_"+event,eventData);//通知事件上报
    }

    /**
     * 通过Reporter上报事件
     * @param event  上报的事件名称
     * @param data   上报的数据
     */
    public static void report(String event, HashMap<String,String> data) {
        //上报逻辑
        HashMap<String,String> eventData = new HashMap<>();
        // Unlike report2SelfServer, this puts event_time, sdk_type and sdk_tag into the map
        // itself, sends no report_time, and passes the map to Reporter.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        eventData.put("sdk_version",sdkVersion);
        eventData.put("game_version",String.valueOf(AppUtil.getAPPVersionName())); //游戏版本号
        eventData.put("game_code",String.valueOf(AppUtil.getAPPVersionCode())); //游戏版本号
        eventData.put("appid",appid);
        eventData.put("manufacturer", manufacturer);  //制造商
        eventData.put("model", model);
        eventData.put("mobile_type", mobileType);
        eventData.put("open_id", openId);
        eventData.put("xid",xid);
        eventData.put("executeScene", executeScene);
        eventData.put("os_type",osType);
        eventData.put("os_version",osVersion);
        eventData.put("is_root",isRoot);
        eventData.put("netprottype", TransceiverManager.getInstance().netprottype);
        eventData.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
        eventData.put("event_time", format.format(new Date()));
        eventData.put("sdk_type", "task");
        eventData.put("sdk_tag", "Android");

        // Caller entries override the standard keys here too, including event_time and sdk_type.
        eventData.putAll(data);
        Reporter.report("ENQ_"+event,eventData);//通知事件上报
    }

    /**
     * The handles and sTDMInstance stay null until init finds the matching class and methods.
     */
    Method sMethodReportDataToTDMBin;  //上报到TDm用的Method
    Method sMethodReportDataToBeacon;
    Method sMethodReportDataToTDMMap;
    Method sMethodReportDataRealTimeToTDMMap;

    Object sTDMInstance;

    //tdm/beacon是否可用
    boolean mIsBeaconAvailable = false;
    /**
     * Both flags start false and are set to true only in init, after the uid check passes.
     */
    boolean mIsTdmAvailable = false;


    /******************************单例*****************/
    private ReportBase() {
    }

    /**
     * The instance is created eagerly, so it exists before the first getInstance call.
     */
    private static final ReportBase ourInstance = new ReportBase();


    /**
     * Static fields are shared by the instance methods and by static report, and they are null
     * until init runs.
     */
    static String appid;
    static String openId;
    static String xid;
    static String executeScene;

    static String mobileType;
    static String osType;
    static String osVersion;
    static String manufacturer;
    static String model;
    static String isRoot;
    static String sdkVersion;


}
