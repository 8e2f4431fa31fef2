/*
 * Runs a reachability probe against one host over UDP or TCP and fills a flat string map with the
 * outcome. The constructor seeds every report key with an empty value; checkParamValid must run
 * next, because it normalises the raw task data into the typed fields that executeTask reads.
 * executeTask checks the server switch and the whitelist, resolves the host through local DNS,
 * then probes one IPv4 or IPv6 address with reallyExecuteTask. The UDP or TCP tally method turns
 * the raw samples into packet counts and timings. In "all" mode, a host with both address families
 * makes this task probe IPv4 and queue a copy of itself that probes IPv6 only.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.model.NetworkData;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BoceTask extends TNetCommandTask {
    /**
     * Set to true by executeTask once this task has queued an IPv6-only copy of itself.
     */
    private boolean hasDevided = false;

    private String methodParam = "";
    private String hostParam = "";
    private String contentParam = "";
    private String v4v6Param = "";
    private String sensitiveInfoParam = "";
    private int portParam = 0;
    private int countParam = 0;
    private int timeoutParam = 0;
    private int intervalParam = 0;

    /**
     * Stay null until checkIpByLocalDns finds an address of that family; a null value means the
     * host has no such address.
     */
    private String ipv4Param = null;
    private String ipv6Param = null;

    public BoceTask(String taskName, long id, String commandType,
                    HashMap<String, String> taskData, String taskSource) {
        name = taskName;
        taskScene = taskSource;
        taskID = id;
        type = commandType;
        // The task data goes into a new map because checkParamValid writes normalised values back
        // into it.
        data = new HashMap<>();
        data.putAll(taskData);
        result = new HashMap<>();
        result.put("taskScene", taskScene);

        result.put("taskid", String.valueOf(taskID));            //任务id
        result.put("event_id", CosSigUtil.getUUID());            //事件id
        result.put("event_type", taskName);                   //事件类型
        result.put("client_type", "");                            //客户端类型
        result.put("client_iptype", "");                           //客户端IP类型
        result.put("client_addr", "");                           //客户端IP
        result.put("server_addr", "");                           //服务端IP
        result.put("local_dns", "");                               //LocalDNS地址
        result.put("domain", "");                               //请求域名
        result.put("protocol", "");                               //传输层协议

        result.put("port", "");
        result.put("network_type", "");

        result.put("send_pkg", "");                            //发包量
        result.put("rece_pkg", "");
        result.put("send_pkg_total_time", "");
        result.put("rece_pkg_total_time", "");
        result.put("send_pkg_avg_time", "");
        result.put("rece_pkg_avg_time", "");
        result.put("dns_resolve_time", "");
        result.put("connect_time", "");

        result.put("event_code", "");
        result.put("event_total_time", "");

    }

    @Override
    public void executeTask() {
        //开始时间戳
        long executeTaskStart = System.currentTimeMillis();
        // The raw task data is logged before any checks, so parameters that are rejected still
        // appear in the log.
        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), executeTaskStart));
        try {
            //填充数据
            result.put("domain", data.get("host"));
            result.put("protocol", data.get("method"));
            result.put("port", data.get("port"));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_type", TransceiverManager.getInstance().netprottype);
            // Only the comma-separated keys given in sensitiveInfo are merged into the report.
            result.putAll(SensitiveInfoMaganer.getGdprInfo(sensitiveInfoParam.split(",")));

            //检查服务端下发的功能开关
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
                LogUtil.e(tag, String.format("forbidden task type %s", name));
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
            }
            //检查白名单配置
            else if (!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(hostParam)) {
                LogUtil.e(tag, String.format("Taskid=%d Failed: checkDetectValidByWhiteList false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
            } else {
                //解析域名
                checkIpByLocalDns();
                long dnsResolveEnd = System.currentTimeMillis();
                // The DNS time is measured from task start, so it also includes filling the report
                // and the two checks.
                result.put("dns_resolve_time", String.valueOf(dnsResolveEnd - executeTaskStart));
                // In "all" mode only the IPv4 address is probed here; when IPv6 also resolved, the
                // split queues a second task for it.
                if (v4v6Param.compareToIgnoreCase("all") == 0) {
                    hasDevided = shouldDevideV6Task();
                    if (ipv4Param != null) {
                        ErrorCode errorCodeResult = reallyExecuteTask(ipv4Param, false);
                        errorCode = errorCodeResult.getKey();
                    }
                } else if (v4v6Param.compareToIgnoreCase("v6") == 0) {
                    if (ipv6Param != null) {
                        ErrorCode errorCodeResult = reallyExecuteTask(ipv6Param, true);
                        errorCode = errorCodeResult.getKey();
                    }
                } else if (v4v6Param.compareToIgnoreCase("v4") == 0) {
                    if (ipv4Param != null) {
                        ErrorCode errorCodeResult = reallyExecuteTask(ipv4Param, false);
                        errorCode = errorCodeResult.getKey();
                    }
                } else {
                    //不支持的类型
                    errorCode = ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
                }
                // DONE is also set when v4v6 is unsupported or the chosen family did not resolve;
                // the error code tells those cases apart.
                status = TaskStatus.DONE.getKey();
            }
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, e.toString()));
        } finally {
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d End!", taskID));
            // Written in finally, so event_code and event_total_time are present in every outcome,
            // exceptions included.
            result.put("event_code", String.valueOf(errorCode));
            long executeTaskEnd = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(executeTaskEnd - executeTaskStart));
        }
    }

    //提取并检查参数是否合法
    @Override
    public boolean checkParamValid() {
        // A false return means a required field (type, method, host or port) is missing or bad;
        // the optional fields are replaced with defaults instead.
        if (data == null) { return false; }
        if (!data.containsKey("type")) { return false; }
        //check method
        if (data.containsKey("method") && data.get("method") != null
                && data.get("method").length() == 3)
        { methodParam = data.get("method"); } else { return false; }
        //check Host
        if (data.containsKey("host") && data.get("host") != null
                && data.get("host").length() >= 1)
        { hostParam = data.get("host"); } else { return false; }
        //check Port
        try {
            // A missing port yields a null string and parseInt throws, so the method returns
            // false.
            int port = Integer.parseInt(data.get("port"));
            if (port > 65535 || port < 1) { return false; }
            portParam = port;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        //check count
        StringBuilder reserve = new StringBuilder();
        try {
            int count = Integer.parseInt(data.get("count"));
            // A count outside 1..100 or one that fails to parse falls back to 3; for example, 0 or
            // 250 both become 3.
            if (count > 100 || count < 1) {
                data.put("count", String.valueOf(3));
                reserve.append("count:3");
                countParam = 3;
            } else {
                countParam = count;
            }
        } catch (Exception e) {
            data.put("count", String.valueOf(3));
            reserve.append("count:3");
            countParam = 3;
        }
        //check timeout
        int timeout = 1500;
        try {
            if (data.containsKey("timeout")) {
                timeout = Integer.parseInt(data.get("timeout"));
                if (timeout < 10) {
                    timeout = 10;
                } else if (timeout > 30000) {
                    timeout = 1500;
                }
            }
        } catch (Exception e) {
            LogUtil.e(tag, "parse timeout param exception!");
        } finally {
            // Runs on every path, so the timeout is always written back and always appears in
            // fixedParam, even when it was left unchanged.
            timeoutParam = timeout;
            data.put("timeout", String.valueOf(timeout));
            reserve.append("timeout:").append(timeout);
        }
        //check interval
        int interval = 10;
        try {
            if (data.containsKey("interval")) {
                interval = Integer.parseInt(data.get("interval"));
                if (interval < 10) {
                    interval = 10;
                } else if (interval > 30000) {
                    interval = 10;
                }
            }
        } catch (Exception e) {
            LogUtil.e(tag, "parse interval param exception!");
        } finally {
            intervalParam = interval;
            data.put("interval", String.valueOf(interval));
            reserve.append("interval:").append(interval);
        }
        //check content
        String content = null;
        if (data.containsKey("content")) { content = data.get("content"); }
        // A content value that is missing, empty or longer than 128 characters is replaced by
        // "boce".
        if (content == null || content.length() > 128 || content.length() < 1) {
            content = "boce";
            data.put("content", content);
            reserve.append("content:").append(content);
        }
        contentParam = content;
        //check v4v6
        v4v6Param = data.get("v4v6");
        // Only a missing v4v6 becomes "all"; any other value is kept, and executeTask treats
        // values other than all, v4 or v6 as invalid.
        if (!data.containsKey("v4v6") || data.get("v4v6") == null) {
            v4v6Param = "all";
            data.put("v4v6", v4v6Param);
        }
        //check sensitiveInfo
        sensitiveInfoParam = data.get("sensitiveInfo");
        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            sensitiveInfoParam = "";
            data.put("sensitiveInfo", sensitiveInfoParam);
        }
        //fixed param
        result.put("fixedParam", reserve.toString());
        return true;
    }

    //通过localdns解析域名
    public void checkIpByLocalDns() throws Exception {
        String ipv4 = null;
        String ipv6 = null;
        // Keeps the first IPv6 and the first IPv4 address in the order the resolver returned them;
        // later addresses of the same family are ignored.
        ArrayList<String> ipList = NetUtil.getIPByLocalDns(hostParam);
        for (int i = 0; i < ipList.size(); ++i) {
            // The list holds address literals, so getByName parses them and does not start a new
            // lookup; if parsing throws, the exception reaches executeTask.
            if (InetAddress.getByName(ipList.get(i)) instanceof Inet6Address) {
                if (ipv6 == null) {
                    ipv6 = ipList.get(i);
                }
            } else if (InetAddress.getByName(ipList.get(i)) instanceof Inet4Address) {
                if (ipv4 == null) {
                    ipv4 = ipList.get(i);
                }
            }
        }
        // If a family did not resolve, the field keeps its earlier value and only a warning is
        // logged.
        if (ipv4 != null) {
            ipv4Param = ipv4;
        } else {
            LogUtil.w(tag, "this device is not support ip v4!");
        }
        if (ipv6 != null) {
            ipv6Param = ipv6;
        } else {
            LogUtil.w(tag, "this device is not support ip v6!");
        }
    }

    //是否应该拆解探测任务
    public boolean shouldDevideV6Task() {
        // Splitting happens only when both families resolved. The copy keeps this task's name, id
        // and scene, uses type "boce", and has v4v6 forced to "v6".
        if (ipv4Param != null && ipv6Param != null) {
            HashMap<String, String> newTaskData = new HashMap<>(data);
            //只探测v6
            newTaskData.put("v4v6", "v6");
            BoceTask task = new BoceTask(name, taskID, "boce", newTaskData, taskScene);
            //添加到队列
            TransceiverManager.getInstance().
                    addTaskList(-1, task);
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Host %s has v6 ip,so auto add a new task ipv4=%s,ipv6=%s,v4v6=%s",
                    taskID, hostParam, ipv4Param, ipv6Param, v4v6Param));
            return true;
        } else {
            return false;
        }
    }

    //探测
    public ErrorCode reallyExecuteTask(String ip, boolean isIpv6) throws Exception {
        ErrorCode errorCodeResult;
        //填充数据
        if (isIpv6) {
            result.put("client_addr", TransceiverManager.getInstance().localIp6);
            result.put("local_dns", TransceiverManager.getInstance().localDns6);
            result.put("client_iptype", "6");
        } else {
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            result.put("local_dns", TransceiverManager.getInstance().localDns4);
            result.put("client_iptype", "4");
        }
        result.put("server_addr", ip);
        if (methodParam.compareToIgnoreCase("UDP") == 0) {
            // UDP uses every normalised parameter; TCP uses no timeout or interval.
            ArrayList<NetworkData> boceResult = NetUtil.sendUDPClient(ip, portParam, countParam, contentParam, timeoutParam, intervalParam);
            errorCodeResult = checkUDPResult(boceResult);
        } else if (methodParam.compareToIgnoreCase("TCP") == 0) {
            ArrayList<String> boceResult = NetUtil.sendTCPClient(ip, portParam, countParam, contentParam);
            errorCodeResult = checkTCPResult(boceResult);
        } else {
            errorCodeResult = ErrorCode.ERROR_PARAM_TASK_INVALID;
        }
        return errorCodeResult;
    }

    //统计 udp 探测结果
    public ErrorCode checkUDPResult(ArrayList<NetworkData> boceResult) {
        float totalSend = 0;
        float totalReceive = 0;
        int sendPkg = 0;
        int receivePkg = 0;
        // An empty list is reported as unsupported by the network stack, and no counters are
        // written.
        if (boceResult.size() < 1) {
            return ErrorCode.ERROR_NETSTACK_UNSUPPORT;
        } else {
            for (int i = 0; i < boceResult.size(); ++i) {
                ++sendPkg;
                NetworkData netdata = boceResult.get(i);
                if (netdata.mResult) {
                    totalSend += (float) netdata.mSendTime;
                    totalReceive += (float) netdata.mRecvTime;
                    ++receivePkg;
                }
            }
        }

        result.put("send_pkg", String.valueOf(sendPkg));
        result.put("rece_pkg", String.valueOf(receivePkg));
        result.put("send_pkg_total_time", String.valueOf(totalSend));
        result.put("rece_pkg_total_time", String.valueOf(totalReceive));
        if (sendPkg > 0) {
            // The send average divides the total from answered packets by every packet sent, so
            // unanswered packets lower it.
            result.put("send_pkg_avg_time", String.valueOf(totalSend / sendPkg));
        } else {
            result.put("send_pkg_avg_time", "0");
        }
        if (receivePkg > 0) {
            result.put("rece_pkg_avg_time", String.valueOf(totalReceive / receivePkg));
        } else {
            result.put("rece_pkg_avg_time", "0");
        }
        return ErrorCode.SUCCESS;
    }

    //统计 tcp 探测结果
    public ErrorCode checkTCPResult(ArrayList<String> boceResult) throws Exception {
        float totalSend = 0;
        float totalReceive = 0;
        int sendPkg = 0;
        int receivePkg = 0;
        if (boceResult.size() < 1) {
            return ErrorCode.ERROR_NETSTACK_UNSUPPORT;
        } else if (boceResult.size() == 1) {
            return ErrorCode.SUCCESS;
        } else {
            for (int i = 1; i < boceResult.size(); ++i) {
                // An entry without ";" makes index 1 throw, and a non-numeric part makes
                // parseFloat throw; either exception fails the whole task in executeTask.
                String sendItem = boceResult.get(i).split(";")[0];
                String receiveItem = boceResult.get(i).split(";")[1];
                ++sendPkg;
                if(receiveItem.compareToIgnoreCase("-1") != 0) {
                    totalSend += Float.parseFloat(sendItem);
                    totalReceive += Float.parseFloat(receiveItem);
                    ++receivePkg;
                }
            }
        }
        result.put("send_pkg", String.valueOf(sendPkg));
        result.put("rece_pkg", String.valueOf(receivePkg));
        result.put("send_pkg_total_time", String.valueOf(totalSend));
        result.put("rece_pkg_total_time", String.valueOf(totalReceive));
        // As in the UDP tally, the send total covers only answered packets but is divided by every
        // packet sent.
        if (sendPkg > 0) {
            result.put("send_pkg_avg_time", String.valueOf(totalSend / sendPkg));
        } else {
            result.put("send_pkg_avg_time", "0");
        }
        if (receivePkg > 0) {
            result.put("rece_pkg_avg_time", String.valueOf(totalReceive / receivePkg));
        } else {
            result.put("rece_pkg_avg_time", "0");
        }
        return ErrorCode.SUCCESS;
    }
}
