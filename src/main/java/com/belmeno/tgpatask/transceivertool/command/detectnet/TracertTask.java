/*
 * Runs a route trace to a target host and records the outcome in the task's result map.
 * checkParamValid must run first. It checks the request map, replaces bad numeric options with
 * defaults and stores them in fields that executeTask reads. executeTask checks the feature list
 * and the whitelist, resolves the host, keeps the first IPv4 and IPv6 address, and traces one of
 * them; with "all" and both families present, it queues a second copy of the task limited to v6.
 * Tracing either walks TTL values with the system ping command and parses its text output, or, for
 * method 6, hands the whole trace to a native call.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Each instance is one trace request; the data map it inherits holds the request options and the
 * inherited result map holds the report fields.
 */
public class TracertTask extends TNetCommandTask {
    //ping返回中ttl超限告警信息提取
    static String rMatchTtlExceed4 = "time to live exceeded";
    /**
     * Markers searched for in lowercased ping output: the IPv4 and IPv6 TTL-expiry texts identify
     * the router that dropped the probe, and rMatchTtlIp marks the first reply from a target that
     * was reached.
     */
    static String rMatchTtlExceed6 = "time exceeded: hop limit";
    //ping返回中Ip地址信息提取
    static String  rMatchTtlIp = "icmp_seq=1 ttl=";
    /**
     * Set once this task has queued its v6 copy, so running executeTask again on the same object
     * does not queue another.
     */
    private boolean hasDevided = false;
    /**
     * Copies msg into a new data map so the defaults written by checkParamValid do not alter the
     * caller's map. Every report key is filled with an empty string, so a task that stops early
     * still reports the same set of keys.
     */
    public TracertTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene){
        //<editor-fold defaultstate="collapsed" desc="设定任务默认属性值">
        this.name=name;
        this.taskScene = taskScene;
        this.taskID=taskID;
        this.type=type;
        this.data= new HashMap<String,String>();
        this.data.putAll(msg);
        this.result= new HashMap<String,String>();
        this.result.put("taskScene",taskScene);
        this.result.put("taskid",String.valueOf(taskID));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type", name);
        this.result.put("client_type", "");
        this.result.put("client_iptype", "");
        this.result.put("client_addr", "");
        this.result.put("server_addr", "");
        this.result.put("local_dns", "");
        this.result.put("domain", "");
        this.result.put("network_type", "");
        this.result.put("size", "");
        this.result.put("count", "");
        this.result.put("maxHops", "");
        this.result.put("method", "");
        this.result.put("trace_info", "");
        this.result.put("dns_resolve_time", "");
        this.result.put("event_code", "");
        this.result.put("event_total_time", "");
        //</editor-fold>
    }

    /**
     * Filled by checkParamValid from the checked data map and read by executeTask and doTraceCmd;
     * they keep these empty or zero values until checkParamValid has run.
     */
    String hostParam = "";
    String v4v6Param = "";
    String sensitiveInfoParam = "";
    int maxHopsParam = 0;
    int methodParam = 0;
    int countParam = 0;
    int sizeParam = 0;

    @Override
    public void executeTask(){
        //<editor-fold defaultstate="collapsed" desc="任务步骤，如果错误，errorCode需在步骤中设置">
        long executeTaskStart = System.currentTimeMillis();
        LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), executeTaskStart));
        String traceInfo="";
        try {
            // These copy the values that checkParamValid wrote back into data, so the report shows
            // the defaults actually used, e.g. "30" for an out-of-range maxHops.
            result.put("size",this.data.get("size"));
            result.put("count", this.data.get("count"));
            result.put("method",this.data.get("method"));
            result.put("maxHops",this.data.get("maxHops"));
            result.put("domain", hostParam);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_type", TransceiverManager.getInstance().netprottype);
            //添加脱敏信息
            result.putAll(SensitiveInfoMaganer.getGdprInfo(sensitiveInfoParam.split(",")));
            //<editor-fold defaultstate="collapsed" desc="(1)判断是否支持该功能">
            if(!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)){
                // The task type must be in the released function list. Returning here, or at the
                // whitelist check below, still runs the finally block, which records errorCode as
                // event_code and the elapsed time.
                LogUtil.e(tag, String.format("forbidden task type %s", name));
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }
            //</editor-fold>

            //<editor-fold defaultstate="collapsed" desc="(2)目标白名单检查">
            if(!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(hostParam)){
                LogUtil.e(tag, String.format("Taskid=%d Failed: checkDetectValidByWhiteList false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
                return;
            }
            //</editor-fold>

            //<editor-fold defaultstate="collapsed" desc="(3)取DNS解析得到的ip列表">
            String ipv4 = null;
            String ipv6 = null;
            long getDnsStart = System.currentTimeMillis();
            // Only the lookup itself is timed, in milliseconds.
            ArrayList<String> ipList2 = NetUtil.getIPByLocalDns(hostParam);
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - getDnsStart));
            // Keeps only the first address of each family, in resolver order. getByName on an
            // address literal just parses it, and the instanceof test sorts it into IPv4 or IPv6.
            for (int i=0;i<ipList2.size();i++) {
                if (InetAddress.getByName(ipList2.get(i)) instanceof Inet6Address) {
                    if(ipv6 ==null){
                        ipv6=ipList2.get(i);
                    }
                }
                else if (InetAddress.getByName(ipList2.get(i)) instanceof Inet4Address) {
                    if(ipv4 ==null) {
                        ipv4 = ipList2.get(i);
                    }
                }
            }
            LogUtil.i(tag,String.format(Locale.ENGLISH,"TaskId=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s",
                    taskID,ipv4,ipv6,v4v6Param));
            //</editor-fold>

            //<editor-fold defaultstate="collapsed" desc="(4)检测,v4v6为all时先走v4，有v6地址时另派发一个v6任务">
            if(v4v6Param.compareToIgnoreCase("all")==0){
                if(ipv4 !=null){
                    result.put("client_addr",TransceiverManager.getInstance().localIp4);
                    result.put("server_addr",ipv4);
                    result.put("local_dns",TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype", "4");
                    traceInfo = doTraceCmd(ipv4,countParam,sizeParam,methodParam,maxHopsParam);
                }
                // If only IPv6 resolved, it is traced here. If both resolved, a copy of the
                // request with v4v6 set to "v6" is queued under the same taskID; that copy takes
                // the v6 branch below, so it never splits again.
                if(ipv6 !=null){
                    if(!hasDevided){//避免添加重复的任务
                        if(ipv4 == null) {
                            result.put("client_addr", TransceiverManager.getInstance().localIp6);
                            result.put("server_addr", ipv6);
                            result.put("local_dns", TransceiverManager.getInstance().localDns6);
                            result.put("client_iptype", "6");
                            traceInfo = doTraceCmd(ipv6, countParam, sizeParam, methodParam, maxHopsParam);
                        }
                        else {
                            HashMap<String, String> msgTask = new HashMap<>(data);//创建一个新的hashmap，避免引用传递对data的影响
                            msgTask.put("v4v6", "v6");//修改v4v6,马上执行v6的任务
                            TransceiverManager.getInstance().addTaskList(-1, new TracertTask(name,taskID,"tracert",msgTask,taskScene));
                            LogUtil.i(tag,String.format(Locale.ENGLISH,"Taskid=%d Host %s has v6 ip,so auto add a new task:" +
                                    "ipv4=%s,ipv6=%s,v4v6=%s",taskID,hostParam,ipv4,ipv6,v4v6Param));
                            hasDevided=true;
                        }
                    }
                }
            }else{
                // With "v6" or "v4", only that family is traced. Any other v4v6 value, or a family
                // that did not resolve, leaves traceInfo empty, while status still becomes DONE.
                if(v4v6Param.compareToIgnoreCase("v6")==0 ){
                    if(ipv6 !=null){
                        result.put("client_addr", TransceiverManager.getInstance().localIp6);
                        result.put("server_addr", ipv6);
                        result.put("local_dns", TransceiverManager.getInstance().localDns6);
                        result.put("client_iptype", "6");
                        traceInfo = doTraceCmd(ipv6, countParam, sizeParam, methodParam, maxHopsParam);
                    }
                }else if(v4v6Param.compareToIgnoreCase("v4")==0 ){
                    if(ipv4 !=null){
                        result.put("client_addr",TransceiverManager.getInstance().localIp4);
                        result.put("server_addr",ipv4);
                        result.put("local_dns",TransceiverManager.getInstance().localDns4);
                        result.put("client_iptype", "4");
                        traceInfo = doTraceCmd(ipv4,countParam,sizeParam,methodParam,maxHopsParam);
                    }
                }
            }
            // The hop list from doTraceCmd, e.g. "1 x 1.2 1.0 1.1;2 *** *;".
            result.put("trace_info", traceInfo);
            //</editor-fold>
            //全部任务结束再设置状态
            status = TaskStatus.DONE.getKey();
        }catch(Exception e){
            // Any exception, including an UnknownHostException from getByName, marks the task
            // failed with the generic unknown error code.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(tag, String.format(Locale.ENGLISH,"Taskid=%d Fail:%s", taskID, e.toString()));
        }
        //</editor-fold>
        finally {
            //<editor-fold defaultstate="collapsed" desc="任务结束，对结果进行统一处理">
            //不管任务成功、失败，都统一记录错误码和花费的总时间
            LogUtil.i(tag, String.format(Locale.ENGLISH,"Taskid=%d End! ", taskID));
            // errorCode keeps its inherited value when no step set it. The total time covers the
            // whole run, including DNS and all pings.
            result.put("event_code", String.valueOf(errorCode));
            long executeTaskEnd = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(executeTaskEnd - executeTaskStart));
            //</editor-fold>
        }
    }

    //<editor-fold defaultstate="collapsed" desc="判断必填参数，其余参数不合法时使用默认值">
    @Override
    public boolean checkParamValid() {
        //<editor-fold defaultstate="collapsed" desc="判断必填参数，其余参数不合法时使用默认值">
        if (this.data == null) {
            return false;
        }
        // Only a data map, a "type" key and a non-empty host are required; every other option
        // falls back to a default.
        if(!this.data.containsKey("type") ) {
            return false;
        }
        if(!this.data.containsKey("host")||this.data.get("host")==null ||this.data.get("host").length() < 1) {
            return false;
        }
        hostParam = this.data.get("host");
        // sb collects a note for each option that was replaced and is stored as fixedParam. Notes
        // are joined without separators, so maxHops "40" plus a missing count give
        // "maxHops:30count:3".
        StringBuilder sb=new StringBuilder();
        try {
            // Integer.parseInt throws on null or non-numeric text, so a missing key lands in the
            // catch and gets the same default as an out-of-range value. The corrected value is
            // also written back into data, which executeTask later copies into the report.
            int maxHops = Integer.parseInt(this.data.get("maxHops"));
            if(maxHops > 32 || maxHops < 1){
                data.put("maxHops",String.valueOf(30));
                sb.append("maxHops:30");
                maxHops=30;
            }
            maxHopsParam=maxHops;
        }catch(Exception e){
            data.put("maxHops",String.valueOf(30));
            sb.append("maxHops:30");
            maxHopsParam=30;
        }
        try {
            // Valid range 1..9, default 1. doTraceCmd stops at the first silent hop for 1 and runs
            // the native trace for 6.
            int method = Integer.parseInt(this.data.get("method"));
            if(method > 9 || method < 1){
                data.put("method",String.valueOf(1));
                sb.append("method:1");
                method=1;
            }
            methodParam=method;
        }catch(Exception e){
            data.put("method",String.valueOf(1));
            sb.append("method:1");
            methodParam=1;
        }
        try {
            // Valid range 1..10, default 3: the number of echo requests sent to each hop found.
            int count = Integer.parseInt(this.data.get("count"));
            if(count > 10 || count < 1){
                data.put("count",String.valueOf(3));
                sb.append("count:3");
                count=3;
            }
            countParam=count;
        }catch(Exception e){
            data.put("count",String.valueOf(3));
            sb.append("count:3");
            countParam=3;
        }
        try {
            // Valid range 1..1500, default 16: payload bytes for the per-hop delay pings, and the
            // length of the buffer passed to the native trace.
            int size = Integer.parseInt(this.data.get("size"));
            if(size > 1500 || size < 1){
                data.put("size",String.valueOf(16));
                sb.append("size:16");
                size=16;
            }
            sizeParam=size;
        }catch(Exception e){
            data.put("size",String.valueOf(16));
            sb.append("size:16");
            sizeParam=16;
        }
        // A missing or null v4v6 means "all". A missing sensitiveInfo becomes "", which
        // executeTask splits into a single empty entry.
        if(!this.data.containsKey("v4v6")||this.data.get("v4v6")==null){
            data.put("v4v6","all");
        }
        v4v6Param = this.data.get("v4v6");
        if(!this.data.containsKey("sensitiveInfo")||this.data.get("sensitiveInfo")==null){
            data.put("sensitiveInfo","");
        }
        sensitiveInfoParam = this.data.get("sensitiveInfo");
        result.put("fixedParam",sb.toString());
        return true;
        //</editor-fold>
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="执行Tracert命令">
    private String doTraceCmd(String sip, int count, int size, int method, int maxHops) {
        StringBuilder sb=new StringBuilder();
        // For every method other than 6, each hop is found by sending one 32-byte ping with TTL i
        // to the target. The address that answers, through a TTL-expiry message or the target's
        // own reply, is that hop.
        if(method !=6){
            // This probes TTL 1 through maxHops. With maxHops=30, at most 30 hops are listed.
            for (int i=1;i<=maxHops;i++){//从1开始进行ttl探测
                String traceOutput = pingCmd(1,32,i,sip);
                // pingCmd returns an empty string when the command could not run, so output
                // shorter than 3 characters ends the trace and keeps the hops already found.
                if(traceOutput.length()<3){
                    LogUtil.i(tag,"调用执行ping命令异常");
                    return sb.toString();//如果出现调用ping命令失败的情况返回之前探测的结果
                }
                String pingIp=parseIpFromPing(traceOutput);
                //当前跳返回的ip地址
                String delayTotalMs;
                // A hop with no address that can be parsed is recorded as "***" with delay "*".
                // Method 1 stops the trace there; other methods go on to the next TTL.
                if(pingIp==null || pingIp.length()==0 ){
                    delayTotalMs="*";
                    pingIp="***";
                    if(method==1){
                        break;
                    }
                }else {
                    // The hop's delay comes from a separate ping sent straight to that hop, with
                    // the requested count and size and a TTL of 30, e.g. "1.2 1.0 1.1" for three
                    // replies.
                    traceOutput = pingCmd(count, size, 30, pingIp);
                    delayTotalMs = parseDelayFromPing(traceOutput);
                }
                sb.append(String.format(Locale.ENGLISH,"%d %s %s;",i,pingIp,delayTotalMs));
                // Reaching the target ends the loop before maxHops. The comparison ignores case
                // because parseIpFromPing lowercases the output, which matters for IPv6 hex
                // digits.
                if(pingIp.compareToIgnoreCase(sip)==0){//地址相同则退出循环
                    break;
                }
            }
        }else{
            //这里调用native的探测能力
            String res = NativeManager.getInstance().tracert(sip, new byte[size], count, 10, 300, maxHops);
            sb.append(res);
        }
        return sb.toString();
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Ping命令">
    private String pingCmd(int count, int size, int ttl, String ip) {
        //动态调用ping命令
        Process process = null;
        StringBuilder sb=new StringBuilder();
        InputStreamReader inReader = null;
        LineNumberReader returnData = null;
        ArrayList<String> paramList = new ArrayList<>();
        String cmd="ping";
        // An address containing ':' is treated as IPv6 and uses ping6.
        if(ip.contains(":")){
            cmd="ping6";
        }
        // Builds e.g. "ping -c 1 -s 32 -i 0.2 -w 1 -t 5 <ip>": count requests of size payload
        // bytes, with a 0.2 s interval, a 1 s -w limit and the given TTL.
        paramList.add(cmd);
        paramList.add("-c");
        paramList.add(String.valueOf(count));
        paramList.add("-s");
        paramList.add(String.valueOf(size));
        paramList.add("-i");
        paramList.add("0.2");
        paramList.add("-w");
        paramList.add("1");
        paramList.add("-t");
        paramList.add(String.valueOf(ttl));
        paramList.add(ip);
        try {
            // stderr is read to its end first, then stdout, and both are appended line by line
            // into one string, so the parsers search the combined text. If exec or a read fails,
            // whatever was collected is returned, possibly "".
            process = Runtime.getRuntime().exec(paramList.toArray(new String[0]));
            InputStreamReader errReader = new InputStreamReader(process.getErrorStream());
            returnData = new LineNumberReader(errReader);
            String line = "";
            while ((line = returnData.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            inReader = new InputStreamReader(process.getInputStream());
            returnData = new LineNumberReader(inReader);
            while ((line = returnData.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            try {
                if(inReader!=null){inReader.close();}
                if(process!=null){process.destroy();}
                if(returnData!=null){returnData.close();}
            }catch (Exception e){e.printStackTrace();}
        }
        return sb.toString();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Ping结果转化方法">
    private String parseIpFromPing(String res) {
        String rip="";
        if(res==null || res.length()<=0){
            return "";
        }
        res=res.toLowerCase();
        try {
            // IPv4 expiry: take the last line before the marker, cut it at the first ':' and keep
            // the second space-separated token, so "from a.b.c.d: icmp_seq=1 time to live
            // exceeded" yields "a.b.c.d".
            if (res.contains(rMatchTtlExceed4)) {
                //ipv4的ttl超限信息
                String subRes = res.split(rMatchTtlExceed4)[0];
                String[] subResList = subRes.split("\n");
                if (subResList.length > 0) {
                    subRes = subResList[subResList.length - 1];
                    rip = subRes.split(":")[0].split(" ")[1];
                }
            } else if (res.contains(rMatchTtlExceed6)) {
                //ipv6的hop limit超限信息
                String subRes = res.split(rMatchTtlExceed6)[0];
                String[] subResList = subRes.split("\n");
                if (subResList.length > 0) {
                    subRes = subResList[subResList.length - 1];
                    rip = subRes.trim().split(" ")[1];
                }
            } else if (res.contains("time=") && res.contains(rMatchTtlIp)) {
                //如果ping到达了，并且是第一个ping包
                String subRes = res.split(rMatchTtlIp)[0];
                String[] subResList = subRes.split("\n");
                if (subResList.length > 0) {
                    subRes = subResList[subResList.length - 1];
                    subRes = subRes.trim();//删除前后空格
                    String[] subResList1 = subRes.split(" ");
                    rip = subResList1[subResList1.length-1];
                    if(rip.endsWith(":")) {
                        rip = rip.substring(0,rip.length()-1);//删除末位：
                    }
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rip;
    }

    private String parseDelayFromPing(String res) {
        if(res==null || res.length()<=0){
            return "";
        }
        res=res.toLowerCase();
        String avgDelay = "";
        try {
            // Collects the time= value from every reply line, separated by spaces rather than
            // averaged. Three replies with time=1.2, 1.0 and 1.1 give "1.2 1.0 1.1"; no replies
            // give "".
            String[] outloops = res.split("\\n");
            for (String outline : outloops) {
                if (outline.contains("icmp_seq=") && outline.contains("ttl=")&& outline.contains("time=")) {
                    String subRsp = outline.split("time=")[1];
                    subRsp = subRsp.split(" ")[0];
                    avgDelay = String.format("%s %s", avgDelay, subRsp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return avgDelay.trim();
    }
    //</editor-fold>
}
