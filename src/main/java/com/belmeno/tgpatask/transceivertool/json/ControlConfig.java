/*
 * Parses the remote control response into feature switches and settings, and exposes them through
 * getters that mostly AND each feature flag with the master `transceiver` switch. `parseJson`
 * finds the "switch" and "config" objects in one of two layouts. It then overwrites only the
 * switches that are present, so absent keys keep the field defaults. Feature blocks in "config"
 * are handed to the `QosConfig`, `IcmpConfig` and `EventReportConfig` instances this object owns.
 * The function lists are appended to and never cleared, so a second `parseJson` call adds to the
 * entries from the first.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlConfig {

    //-------------------------- SDK总开关
    private boolean transceiver = false;    //sdk总开关

    //-------------------------- 下行开关
    private boolean transceiverTask = false;        //下行任务
    private boolean transceiverSignalpipe = false;  //信令通道

    //-------------------------- 上行开关
    private boolean transceiverLocalTask = false;   //上报本地任务
    /**
     * The only switch that defaults to true, and its getter does not check the master switch.
     */
    private boolean transceiverLocalTapd = true;   //默认开启
    private boolean transceiverLocalTaskShowToast = false; //上报本地任务通知时，是否以toast显示
    private boolean transceiverLocalMonitor = false;//上报本地信息监控
    private boolean transceiverNetChange = false;   //上报网络切换
    private boolean transceiverLocation = false;    //上报位置
    private boolean transceiverStation = false;     //上报基站
    private boolean transceiverDbm = false;         //上报信号强度
    private boolean transceiverWifi = false;        //上报wifi

    //-------------------------- 其他配置
    private boolean transceiverTaskCache = false;   //是否开启任务保存
    private boolean transceiverQos = false;         //是否开启qos探测
    private boolean transceiverIcmpParams = false;  //是否开启ICMP参数

    //-------------------------- 上报配置
    private boolean samplingEventReport = false;    //事件采样上报true: 开启 false：关闭

    //-------------------------- 列表配置
    private ArrayList<String> localTaskFuncList = new ArrayList<String>();
    private ArrayList<String> localMonitorFuncList = new ArrayList<String>();
    private ArrayList<String> releaseTaskFuncList = new ArrayList<String>();

    //-------------------------- 其他配置
    private int delayStartTime = -1;    //可配置任务发布延时，默认为-1，关闭该延时
    /**
     * Stays 0 unless both the `transceiverTaskCache` switch key and the "taskCache" block are
     * present.
     */
    private long taskStorageTime = 0;   //任务缓存时间
    private final QosConfig qosCfg = new QosConfig();   //qosConfig
    private final IcmpConfig icmpConfig = new IcmpConfig();    //icmp参数配置
    private final EventReportConfig eventReportConfig = new EventReportConfig(); // 事件上报的白名单和key-engine配置

    //-------------------------- 内部接口
    public boolean parseJson(JSONObject jsonObj){
        try{
            JSONObject switchJsonObj;
            JSONObject configJsonObj;

            // Accepts `{"ret":0,"data":{"switch":{..},"config":{..}}}` or the bare
            // `{"switch":{..},"config":{..}}`.
            if(jsonObj.has("ret")){
                // 带ret的格式，开关和配置位于data下
                int ret = jsonObj.getInt("ret");
                // A non-zero ret returns before any field is touched, so the previous
                // configuration stays intact.
                if(0 != ret){
                    return false;
                }
                // `getJSONObject` throws when "data", "switch" or "config" is absent, which the
                // catch below turns into false.
                JSONObject dataJsonObj = jsonObj.getJSONObject("data");

                // sdk总开关
                switchJsonObj = dataJsonObj.getJSONObject("switch");
                configJsonObj = dataJsonObj.getJSONObject("config");
            }
            else{
                // 无ret的格式，开关和配置位于顶层
                if(!(jsonObj.has("switch") && jsonObj.has("config"))){
                    LogUtil.e(ConfigConsts.LOG_TAG,"tgpacloud has no ret or switch,parse error");
                    return false;
                }
                // sdk总开关
                switchJsonObj = jsonObj.getJSONObject("switch");
                configJsonObj = jsonObj.getJSONObject("config");
            }

            // `getBoolean` throws on a value it cannot read as a boolean, which aborts parsing of
            // every later key.
            if(switchJsonObj.has("transceiver")){
                transceiver = switchJsonObj.getBoolean("transceiver");
            }
            //-------------------------- 下行开关
            if(switchJsonObj.has("transceiverTask")){
                transceiverTask = switchJsonObj.getBoolean("transceiverTask");
            }
            if(switchJsonObj.has("transceiverSignalpipe")){
                transceiverSignalpipe = switchJsonObj.getBoolean("transceiverSignalpipe");
            }
            //-------------------------- 上行开关
            if(switchJsonObj.has("transceiverLocalTask")){
                transceiverLocalTask = switchJsonObj.getBoolean("transceiverLocalTask");
            }
            if(switchJsonObj.has("transceiverLocalTapd")){
                transceiverLocalTapd = switchJsonObj.getBoolean("transceiverLocalTapd");
            }
            if(switchJsonObj.has("transceiverLocalTaskShowToast")){
                transceiverLocalTaskShowToast = switchJsonObj.getBoolean("transceiverLocalTaskShowToast");

            }
            if(switchJsonObj.has("transceiverLocalMonitor")){
                transceiverLocalMonitor = switchJsonObj.getBoolean("transceiverLocalMonitor");
            }
            if(switchJsonObj.has("transceiverNetChange")){
                transceiverNetChange = switchJsonObj.getBoolean("transceiverNetChange");
            }
            if(switchJsonObj.has("transceiverLocation")){
                transceiverLocation = switchJsonObj.getBoolean("transceiverLocation");
            }
            if(switchJsonObj.has("transceiverStation")){
                transceiverStation = switchJsonObj.getBoolean("transceiverStation");
            }
            if(switchJsonObj.has("transceiverDbm")){
                transceiverDbm = switchJsonObj.getBoolean("transceiverDbm");
            }
            if(switchJsonObj.has("transceiverWifi")){
                transceiverWifi = switchJsonObj.getBoolean("transceiverWifi");
            }

            // 事件采样开关
            if(switchJsonObj.has("samplingEventReport")) {
                samplingEventReport = switchJsonObj.getBoolean("samplingEventReport");
            }

            //-------------------------- 其他配置
            //qos配置
            if(switchJsonObj.has("transceiverQos")
                    && configJsonObj.has("qos")){
                // The flag becomes true exactly when the switch value is true and the qos block
                // parses and passes QosConfig's range checks.
                JSONObject qosConfigObj = configJsonObj.getJSONObject("qos");
                // `qosCfg.parseJson` runs first, so its fields change even when the switch is
                // false. If it returns false, the switch value is never read.
                transceiverQos = qosCfg.parseJson(qosConfigObj) && switchJsonObj.getBoolean("transceiverQos");
            }
            //任务缓存开关
            if(switchJsonObj.has("transceiverTaskCache")
                    && configJsonObj.has("taskCache")){
                JSONObject taskCacheObj = configJsonObj.getJSONObject("taskCache");
                // A missing "taskStorageTime" throws before `transceiverTaskCache` is set, so the
                // whole parse reports false.
                taskStorageTime = taskCacheObj.getLong("taskStorageTime");
                transceiverTaskCache = switchJsonObj.getBoolean("transceiverTaskCache");
            }

            // 任务推送
            if(switchJsonObj.has("transceiverTask")
                    && configJsonObj.has("taskTaskConfig")){
                JSONObject taskTaskConfig = configJsonObj.getJSONObject("taskTaskConfig");
                JSONArray funcArray = taskTaskConfig.getJSONArray("func");
                for(int i = 0; i < funcArray.length(); ++i){
                    releaseTaskFuncList.add(funcArray.getString(i));
                }
                // `optInt` yields -1 when "delayTime" is missing or not numeric, which disables
                // the delay.
                delayStartTime = taskTaskConfig.optInt("delayTime", -1);
            }

            // 接收控制任务
            if(switchJsonObj.has("transceiverLocalTask")
                    && configJsonObj.has("taskLocalTaskConfig")){
                JSONObject taskLocalTaskConfig = configJsonObj.getJSONObject("taskLocalTaskConfig");
                JSONArray funcArray = taskLocalTaskConfig.getJSONArray("func");
                for(int i = 0; i < funcArray.length(); ++i){
                    localTaskFuncList.add(funcArray.getString(i));
                }
            }

            // 信息监控
            if(switchJsonObj.has("transceiverLocalMonitor")
                    && configJsonObj.has("taskLocalMonitorConfig")){
                JSONObject taskLocalMonitorConfig = configJsonObj.getJSONObject("taskLocalMonitorConfig");
                JSONArray funcArray = taskLocalMonitorConfig.getJSONArray("func");
                for(int i = 0; i < funcArray.length(); ++i){
                    localMonitorFuncList.add(funcArray.getString(i));
                }
            }

            //icmp配置
            if(switchJsonObj.has("transceiverIcmpParams")
                    && configJsonObj.has("icmpConfig")){
                JSONObject icmpConfigObj = configJsonObj.getJSONObject("icmpConfig");
                // As with qos, the flag needs both the switch value and a successful parse of the
                // icmp block.
                transceiverIcmpParams = icmpConfig.parseJson(icmpConfigObj) && switchJsonObj.getBoolean("transceiverIcmpParams");
            }

            //eventReport配置
            if(configJsonObj.has(EventReportConfig.KEY)) {
                JSONObject eventReportConfigObj = configJsonObj.getJSONObject(EventReportConfig.KEY);
                eventReportConfig.parse(eventReportConfigObj);
            }
        }catch(JSONException e){
            LogUtil.e(ConfigConsts.LOG_TAG,e.toString());
            return false;
        }
        return true;
    }

    public boolean getSDKAvailable(){
        return transceiver;
    }
    /**
     * Like most availability getters, this one ANDs the master switch with its own flag, so
     * `transceiverTask` = true with `transceiver` = false yields false.
     */
    public boolean getTaskAvailable(){
        return transceiver && transceiverTask;
    }
    public boolean getSignalpipeAvailable(){
        return transceiver && transceiverSignalpipe;
    }
    public boolean getLocalTaskAvailable(){
        return transceiver
                && transceiverLocalTask;
    }
    public boolean getLocalTapdAvailable(){
        return transceiverLocalTapd;
    }
    /**
     * Needs three flags: master, local task and the toast flag.
     */
    public boolean getLocalTaskShowToastAvailable(){
        return transceiver && transceiverLocalTask && transceiverLocalTaskShowToast;
    }

    public boolean getLocalMonitorAvailable(){
        return transceiver && transceiverLocalMonitor;
    }
    public boolean getNetChangeAvailable(){
        return transceiver && transceiverNetChange;
    }
    public boolean getLocationAvailable() {
        return transceiver && transceiverLocation;
    }
    public boolean getStationAvailable() {
        return transceiver && transceiverStation;
    }
    public boolean getDbmAvailable() {
        return transceiver && transceiverDbm;
    }
    public boolean getWifiAvailable() {
        return transceiver && transceiverWifi;
    }
    public boolean getTaskCacheAvailable() {
        return transceiver && transceiverTaskCache;
    }

    public long getTaskStorageTime() {
        return taskStorageTime;
    }
    /**
     * Returns the live list, so any change a caller makes is seen by every later reader.
     */
    public ArrayList<String> getReleaseTaskFuncList() {
        return releaseTaskFuncList;
    }
    public ArrayList<String> getLocalMonitorFuncList() {
        return localMonitorFuncList;
    }
    public ArrayList<String> getLocalTaskFuncList() {
        return localTaskFuncList;
    }
    public int getDelayStartTime() {
        return delayStartTime;
    }

    public boolean getQosAvailable(){
        return transceiver && transceiverQos;
    }

    /**
     * Not gated by the master switch.
     */
    public boolean getSamplingEventReport(){
        return samplingEventReport;
    }

    /**
     * Returns null unless both the master switch and `transceiverQos` are on, so callers must
     * null-check.
     */
    public QosConfig getQosConfig(){
        if (transceiver && transceiverQos){
            return qosCfg;
        }
        return null;
    }

    /**
     * Same gating as `getQosConfig`: null unless the master switch and the ICMP flag are both
     * true.
     */
    public IcmpConfig getIcmpConfig() {
        if (transceiver && transceiverIcmpParams){
            return icmpConfig;
        }
        return null;
    }

    /**
     * Never null. It holds empty collections when no event report block was parsed.
     */
    public EventReportConfig getEventReportConfig() {
        return eventReportConfig;
    }
}
