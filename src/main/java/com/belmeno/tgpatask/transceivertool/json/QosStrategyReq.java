/*
 * Builds the JSON body of a QoS strategy request. The constructor snapshots client identity from
 * the TransceiverManager singleton, device facts, the configured QoS type, and a timestamp and
 * nonce from QosService. generatePostParam later adds live base-station and IP data, the security
 * token and the probe results. Each netData entry is a raw probe string matched by index with ips.
 * It is turned into an average RTT, a loss ratio and the parsed samples, using the detect duration
 * and frequency read from the QoS config when the body is generated.
 */
package com.belmeno.tgpatask.transceivertool.json;

import android.os.Build;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.BaseStationManager;
import com.belmeno.tgpatask.transceivertool.util.DeviceInfoUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QosStrategyReq {
    private String version;
    private String openid;
    private String xid;
    private String appid;
    private String netprottype;
    private String netaccesstype;
    private String model;
    private String brand;
    private String osversion;
    private String ostype;
    private String isroot;
    private String mobiletype;
    /**
     * Holds mdatetime and nonce, filled once in the constructor and sent as a nested object; if
     * either call throws, the object keeps only the keys already put.
     */
    private JSONObject qosParam = new JSONObject();
    private ArrayList<String> ips;
    private ArrayList<String> netData;
    private ArrayList<String> exterData;
    private String qosType;

    public QosStrategyReq(ArrayList<String> ips, ArrayList<String> netData, ArrayList<String> exterData){
        this.openid = TransceiverManager.getInstance().openid;
        this.xid = TransceiverManager.getInstance().xid;
        this.version = TransceiverManager.getInstance().version;
        this.appid = TransceiverManager.getInstance().appid;
        this.netprottype = TransceiverManager.getInstance().netprottype;
        this.netaccesstype = TransceiverManager.getInstance().netaccesstype;
        this.model = ReportBase.getInstance().getModel();
        this.brand = Build.BRAND;
        this.osversion = Build.VERSION.RELEASE;
        // This assignment replaces the value read from TransceiverManager a few lines up, so the
        // request always carries ConfigConsts.VERSION.
        this.version = ConfigConsts.VERSION;
        this.mobiletype = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
        this.isroot = String.valueOf(DeviceInfoUtil.isRooted());
        this.ostype = "android";
        this.ips = ips;
        this.netData = netData;
        this.exterData = exterData;
        this.qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();

        try {
            qosParam.put("mdatetime", QosService.getInstance().getMdatetime());
            qosParam.put("nonce", QosService.getInstance().getNonce());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public String generatePostParam(){
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("version", this.version);
            jsonData.put("openid", this.openid);
            jsonData.put("xid", this.xid);
            jsonData.put("appid", this.appid);
            jsonData.put("netprottype", this.netprottype);
            jsonData.put("netaccesstype", this.netaccesstype);
            jsonData.put("model", this.model);
            jsonData.put("brand", this.brand);
            jsonData.put("mobiletype", this.mobiletype);
            jsonData.put("isroot", this.isroot);
            jsonData.put("osversion", this.osversion);
            jsonData.put("ostype", this.ostype);
            // Base-station values are looked up when the body is generated, not at construction,
            // so they reflect the cell at send time.
            jsonData.put("dbm", BaseStationManager.getInstance().getBaseStation().get("dbm"));
            jsonData.put("cid", BaseStationManager.getInstance().getBaseStation().get("cid"));
            jsonData.put("srcIp", NetUtil.getInnerIPAddress());
            jsonData.put("srcPublicIp", TransceiverManager.getInstance().localIp4);

            // 暂时没用到
            jsonData.put("srcIpv6", "");
            jsonData.put("deviceId", "");
            jsonData.put("phoneNum", "");

            jsonData.put("ctccToken", QosService.getInstance().getSecurityToken());
            jsonData.put("qosType", qosType);
            jsonData.put("qosParam", qosParam);

            // 填IP
            JSONArray ipArray = new JSONArray();
            // ips is required here: unlike netData and exterData it has no null check, and every
            // address becomes one array entry.
            for (String ip : ips) {
                ipArray.put(ip);
            }
            jsonData.put("ip", ipArray);

            // 填网络质量数据
            if (netData != null) {
                JSONArray netDataList = new JSONArray();
                // Entry i of netData describes ips[i]; the loop stops at the shorter list, so
                // extra entries in either list produce no netData item.
                for (int i = 0; i < netData.size() && i < ips.size(); i++) {
                    JSONObject dataItem = new JSONObject();
                    JSONArray rttArray  = new JSONArray();
                    float rtt = 0;
                    int count = 0;
                    String rawData = netData.get(i);
                    String[] arrRawData = rawData.split(";");
                    // Each raw string is a semicolon-separated list of RTT samples and empty
                    // pieces are skipped, so "12.5;;14.5" gives rtt 27, count 2 and rawData [12.5,
                    // 14.5].
                    for (String item : arrRawData) {
                        if (item.length() >= 1) {
                            rtt += Float.parseFloat(item);
                            rttArray.put(Float.parseFloat(item));
                            ++ count;
                        }
                    }

                    // The expected sample count is the integer quotient duration / freq; with
                    // duration 10000 and freq 1000 it is 10, and two received samples give loss 1
                    // - 2/10 = 0.8.
                    int totalCount = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() /
                            TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                    // When the quotient is 0, because duration is shorter than freq, no loss key
                    // is written.
                    if (totalCount > 0) {
                        dataItem.put("loss", String.valueOf(1 - (float)count / totalCount));
                    }

                    // Average RTT is left out when no sample parsed, so the empty case never
                    // divides by zero; the example above yields "13.5".
                    if (count > 0){
                        dataItem.put("rtt", String.valueOf(rtt / count));
                    }

                    dataItem.put("rawData", rttArray);
                    dataItem.put("duration", String.valueOf(TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration()));
                    dataItem.put("freq", String.valueOf(TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq()));
                    dataItem.put("ip", ips.get(i));
                    netDataList.put(dataItem);
                }

                jsonData.put("netData", netDataList);
            }

            // 填额外输入的数据
            if (exterData != null) {
                JSONArray exterDataList = new JSONArray();
                for (String item : exterData) {
                    exterDataList.put(item);
                }
                jsonData.put("exterData", exterDataList);
            }
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            // A JSONException discards the whole body: the error is logged and null is returned
            // instead of partial JSON.
            return null;
        }

        return jsonData.toString();
    }
}
