/*
 * Runs one ping probe and records the figures in the shared result map, which the constructor
 * prefills with every report key as an empty string. checkParamValid checks the host and clamps or
 * defaults the other parameters into fields that executeTask reads, so it has to run first.
 * executeTask applies the config and whitelist gates, resolves the host, picks the first IPv4 and
 * the first IPv6 address, and calls doPingCmd per family, queuing a second v6-only PingTask when a
 * host has both. doPingCmd uses the native library or the system ping command, whose text output
 * parseDetailFromPing and parseStepInfoFromPing turn into summary figures and per-packet
 * latencies.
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

/*
 * ping类型任务
 */

public class PingTask extends TNetCommandTask {

    /**
     * Set once this instance has queued its IPv6 copy, so running executeTask again on the same
     * instance does not queue another; the copy itself has v4v6 set to v6 and so never reaches the
     * splitting branch.
     */
    private boolean hasDevided = false; //是否生成了新的同类型任务进行v4v6拆分
    /**
     * Filled by checkParamValid from data and empty until then; executeTask uses it for the
     * whitelist check, the DNS lookup and the domain report key.
     */
    private String hostParam = ""; //'host'字段参数
    private String v4v6Param = ""; //'v4v6'字段参数
    private String sensitiveInfoParam = "";//敏感信息参数
    private String methodParam = ""; //'method'字段参数
    /**
     * countParam, durationParam and sizeParam hold the clamped values from checkParamValid; the
     * zero defaults only remain if that method never ran.
     */
    private int countParam = 0; //'count'字段参数
    private int durationParam = 0; //'duration'字段参数
    private int sizeParam = 0; //'size'字段参数


    /*
     * @name 原始任务名
     * @taskID 任务ID
     * @type 任务类型
     * @msg 任务参数
     * @taskScene 任务场景
     */
    public PingTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;

        //构造默认的任务参数
        this.data = new HashMap<>();
        // The entries of msg are copied, so defaults that checkParamValid later writes back land
        // in this task's own map, not the caller's.
        this.data.putAll(msg);

        //构造默认的任务结果
        this.result = new HashMap<>();
        // Every report key is put up front with an empty value, so a task that stops early still
        // reports the full key set; executeTask and doPingCmd overwrite the keys as their steps
        // succeed.
        this.result.put("taskScene",taskScene); //检测场景
        this.result.put("taskid", String.valueOf(taskID));//任务ID
        // Each PingTask instance, including a queued IPv6 copy, gets its own event id while
        // sharing taskID with the task that created it.
        this.result.put("event_id",CosSigUtil.getUUID()); //事件ID
        this.result.put("event_type",name); //事件类型
        this.result.put("client_type",""); //网络栈类型
        this.result.put("client_iptype",""); //运营商地址类型
        this.result.put("client_addr",""); //客户端IP地址
        this.result.put("server_addr",""); //被ping的服务端IP地址
        this.result.put("local_dns",""); //本地dns
        this.result.put("domain",""); //目的地址域名
        this.result.put("network_type",""); //网络接入类型
        this.result.put("ttl",""); //TTL
        this.result.put("send_pkg",""); //发包数
        this.result.put("rece_pkg",""); //收包数
        this.result.put("min_rtt",""); //最小延时
        this.result.put("max_rtt",""); //最大延时
        this.result.put("avg_rtt",""); //平均延时
        this.result.put("pkg_loss_rate",""); //丢包率
        this.result.put("dns_resolve_time",""); //dns解析耗时
        this.result.put("event_code",""); //事件结果错误码
        this.result.put("event_total_time",""); //事件总耗时
    }


    @Override
    public void executeTask() {
        // 任务开始时间
        long executeTaskStart = System.currentTimeMillis();

        LogUtil.i(this.tag,String.format(Locale.ENGLISH,"TaskId=%d Begin: msg=%s,startTimeStamp=%d", this.taskID, this.data.toString(), executeTaskStart));

        // Everything below writes into result; the finally block records event_code and
        // event_total_time on every exit, including the early returns and the exception path, so
        // the report always carries a code and a timing.
        try
        {

            //添加域名
            result.put("domain", hostParam);

            //添加发包大小
            result.put("send_size", String.valueOf(sizeParam));

            //接入方式
            result.put("network_type",TransceiverManager.getInstance().netaccesstype);

            //网络栈类型
            result.put("client_type",TransceiverManager.getInstance().netprottype);

            //添加敏感类信息
            result.putAll(SensitiveInfoMaganer.getGdprInfo(sensitiveInfoParam.split(",")));

            //根据云端配置判断该任务是否需要执行
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(this.type)) {
                // A type missing from the release list ends the task with ERROR_CONFIG_FUNC_CLOSE;
                // status is not changed here, and the return skips the DONE assignment at the end
                // of the method.
                LogUtil.e(this.tag,String.format("forbidden task type %s", this.name));
                this.errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }

            //从白名单域名列表中判断是否允许
            if (!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(hostParam)) {
                // A host rejected by the whitelist marks the task FAILED before any DNS lookup or
                // ping is attempted.
                LogUtil.e(this.tag,String.format("Taskid=%d Failed: checkDetectValidByWhiteList false",taskID));
                status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
                return;
            }



            // Each stays null when the resolver returns no address of that kind; a null target
            // skips the matching ping below and leaves errorCode at the value it already had.
            String ipv4 = null;
            String ipv6 = null;

            //dns解析域名
            long getDnsStart = System.currentTimeMillis();
            ArrayList<String> resultIP = NetUtil.getIPByLocalDns(hostParam);
            // Only the local DNS lookup is timed here, in milliseconds, separately from
            // event_total_time.
            long getDnsTimeDelta = System.currentTimeMillis() - getDnsStart;
            result.put("dns_resolve_time",String.valueOf(getDnsTimeDelta));

            //区分v4和v6
            for (int i = 0; i < resultIP.size(); i++) {
                if (InetAddress.getByName(resultIP.get(i)) instanceof Inet6Address) {
                    if(ipv6 == null){
                        ipv6 = resultIP.get(i);
                    }

                } else if (InetAddress.getByName(resultIP.get(i)) instanceof Inet4Address) {
                    if (ipv4 == null){
                        ipv4 = resultIP.get(i);
                    }
                }
            }
            LogUtil.i(this.tag,String.format(Locale.ENGLISH,"TaskId=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s",taskID, ipv4, ipv6,v4v6Param));

            // 一次任务ping v4和v6可能会认为产生两条单独任务
            if((v4v6Param.compareToIgnoreCase("all") == 0)){

                // With all, this task pings the IPv4 address first whenever one exists.
                if(ipv4 != null){
                    result.put("client_addr",TransceiverManager.getInstance().localIp4);
                    result.put("server_addr",ipv4);
                    result.put("local_dns",TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype","4");
                    this.errorCode = doPingCmd(ipv4, durationParam,countParam,sizeParam,methodParam);
                }

                if((ipv6 != null)&&(hasDevided == false)){

                    // With both families present, this task keeps the v4 result and queues a copy
                    // of its parameters with v4v6 forced to v6 under the same taskID; the copy
                    // resolves the host again and runs the v6 branch. With only a v6 address, the
                    // ping happens here instead.
                    if(ipv4 != null){
                        //同时存在v4和v6地址时,另外生成一个v6任务
                        HashMap<String,String> tempData = new HashMap<>(data);
                        tempData.put("v4v6","v6");
                        TransceiverManager.getInstance().addTaskList(-1,new PingTask(name,taskID,"ping",tempData,taskScene));
                        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Host %s has v6 ip,so auto add a new task:ipv4=%s,ipv6=%s,v4v6=%s", taskID,hostParam, ipv4, ipv6, data.get("v4v6")));
                        hasDevided = true;
                    }else{
                        result.put("client_addr",TransceiverManager.getInstance().localIp6);
                        result.put("server_addr",ipv6);
                        result.put("local_dns",TransceiverManager.getInstance().localDns6);
                        result.put("client_iptype","6");
                        // IPv6 is only pinged when the manager's stack type string contains 6;
                        // otherwise the v6 target is reported with ERROR_NETSTACK_UNSUPPORT and no
                        // packets are sent.
                        if(TransceiverManager.getInstance().netprottype.contains("6")){
                            this.errorCode = doPingCmd(ipv6, durationParam,countParam,sizeParam,methodParam);
                        }else{
                            this.errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
                        }
                    }
                }

            }else if(v4v6Param.compareToIgnoreCase("v6") == 0){

                // Same IPv6 path as in the all case, without any splitting.
                if(ipv6 != null){
                    result.put("client_addr",TransceiverManager.getInstance().localIp6);
                    result.put("server_addr",ipv6);
                    result.put("local_dns",TransceiverManager.getInstance().localDns6);
                    result.put("client_iptype","6");
                    if(TransceiverManager.getInstance().netprottype.contains("6")){
                        this.errorCode = doPingCmd(ipv6, durationParam,countParam,sizeParam,methodParam);
                    }else {
                        this.errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
                    }
                }

            }else if(v4v6Param.compareToIgnoreCase("v4") == 0){

                if(ipv4 != null){
                    result.put("client_addr",TransceiverManager.getInstance().localIp4);
                    result.put("server_addr",ipv4);
                    result.put("local_dns",TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype","4");
                    this.errorCode = doPingCmd(ipv4, durationParam,countParam,sizeParam,methodParam);
                }
            }

        } catch (Exception e) {
            // Any exception, including one from address parsing or the manager calls, marks the
            // task FAILED with ERROR_TASK_FAIL_UNKNOWN; the return skips the DONE assignment, but
            // the finally block still fills in the code and timing.
            status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(this.tag,String.format(Locale.ENGLISH,"TaskId=%d Fail:%s",taskID,e.toString()));
            return;
        } finally {
            LogUtil.i(this.tag,String.format(Locale.ENGLISH,"TaskId=%d End! ", this.taskID));

            //任务上报
            result.put("event_code",String.valueOf(this.errorCode));
            // event_total_time covers the whole task in milliseconds, from before the config
            // checks through the ping.
            long executeTaskEnd = System.currentTimeMillis();
            result.put("event_total_time",String.valueOf((executeTaskEnd) - executeTaskStart));
        }


        // Reached only when the try block finishes without a return or an exception, which
        // includes runs where no ping happened because no address matched.
        status = TaskStatus.DONE.getKey();

    }

    /*
     * 任务参数检查
     * return true 合法 false 不合法
     */
    @Override
    public boolean checkParamValid() {

        // Returns false only when data is missing, has no type key, or has a missing, null or
        // empty host; every other parameter problem is repaired with a default, and the method
        // returns true.
        if (this.data == null) {
            return false;
        }

        if (!this.data.containsKey("type")) {
            return false;
        }

        //判断domain是否有效
        if (!this.data.containsKey("host")) {
            return false;
        } else if (this.data.get("host") == null) {
            return false;
        } else if (this.data.get("host").length() < 1) {
            return false;
        } else {
            hostParam = this.data.get("host");
        }

        //纠正count, duration, size参数
        StringBuilder sb = new StringBuilder();
        try {
            // Integer.parseInt throws on null and on non-numeric text, so an absent count takes
            // the same path as an invalid one. Out-of-range or unparsable counts become 3 and are
            // written back to data; for example, count=500 gives countParam 3 and adds count:3 to
            // the note.
            int count = Integer.parseInt(this.data.get("count"));
            if (count > 200 || count < 1) {
                this.data.put("count", String.valueOf(3));
                sb.append("count:3");
                countParam = 3;
            }else{
                countParam = count;
            }
        } catch (Exception e) {
            this.data.put("count", String.valueOf(3));
            sb.append("count:3");
            countParam = 3;
        }

        try {
            // Duration is limited to 1 to 40 and falls back to 20; it is passed to the system ping
            // as -w.
            int duration = Integer.parseInt(this.data.get("duration"));
            if (duration > 40 || duration < 1) {
                this.data.put("duration", String.valueOf(20));
                sb.append("duration:20");
                durationParam = 20;
            }else{
                durationParam = duration;
            }
        } catch (Exception e) {
            this.data.put("duration", String.valueOf(20));
            sb.append("duration:20");
            durationParam = 20;
        }

        try {
            // Size is limited to 16 to 1500 and falls back to 16, which is also its lower bound;
            // the native path allocates a buffer of this many bytes.
            int size = Integer.parseInt(this.data.get("size"));
            if (size > 1500 || size < 16) {
                this.data.put("size", String.valueOf(16));
                sb.append("size:16");
                sizeParam = 16;
            }else{
                sizeParam = size;
            }
        } catch (Exception e) {
            this.data.put("size", String.valueOf(16));
            sb.append("size:16");
            sizeParam = 16;
        }

        // A missing or null v4v6 defaults to all, which lets executeTask ping both families; any
        // value that is present is kept as it is, even an unknown one.
        if(!this.data.containsKey("v4v6") || (this.data.get("v4v6") == null)){
            this.data.put("v4v6","all");
        }

        v4v6Param = this.data.get("v4v6");

        if(!this.data.containsKey("sensitiveInfo") || (this.data.get("sensitiveInfo") == null)){
            this.data.put("sensitiveInfo","");
        }

        sensitiveInfoParam = this.data.get("sensitiveInfo");

        // A missing method defaults to system, which selects the external ping command in
        // doPingCmd; only native, ignoring case, selects the library.
        if(!this.data.containsKey("method") || (this.data.get("method") == null)){
            this.data.put("method","system");
        }

        methodParam = this.data.get("method");

        // fixedParam lists each replaced value with no separator; for example, a count of 0 and a
        // bad size give count:3size:16. It is empty when nothing was replaced.
        result.put("fixedParam",sb.toString());

        return true;
    }


    /*
     * 解析ping结果，提取信息
     * return 包含ttl、rtt、收发包数及丢包率的信息表
     */
    private HashMap<String, String> parseDetailFromPing(String res) {

        //把所有结果返回
        HashMap<String, String> info = new HashMap<>();


        // Figures parsed from the statistics line; zero also marks a figure that was not found,
        // and the branches after the parsing rely on that.
        float transmit = 0;
        float error = 0;
        float receive = 0;
        float lossRate = 0;


        // All seven keys start empty, so null or empty input, or a parse failure, still returns
        // the full key set with whatever was filled in before the failure.
        info.put("pkg_loss_rate", "");
        info.put("min_rtt", "");
        info.put("avg_rtt", "");
        info.put("max_rtt", "");
        info.put("send_pkg", "");
        info.put("rece_pkg", "");
        info.put("ttl", "");

        if ((res == null) || (res.length() <= 0)) {
            return info;
        }

        // Lowercasing lets the keyword searches match whatever case the ping output uses.
        String ping = res.toLowerCase();

        try {

            // 提取TTL数据
            if (ping.contains("ttl")) {
                // The first ttl in the text is used; for example, icmp_seq=1 ttl=57 time=3.1 ms
                // leaves 57 time=3.1 ms after the equals sign, and the first space-separated token
                // gives ttl 57.
                String ttlStr = ping.substring(ping.indexOf("ttl"));
                ttlStr = ttlStr.substring(ttlStr.indexOf("=") + 1);
                String[] strArray = ttlStr.split(" ");
                info.put("ttl", String.valueOf(Integer.parseInt(strArray[0])));
            }

            // 提取rtt相关信息,格式为 min/avg/max/mdev
            if (ping.contains("rtt")) {
                // Expects a summary such as rtt min/avg/max/mdev = 1.1/2.2/3.3/0.4 ms; skipping
                // the equals sign and the space after it leaves 1.1/2.2/3.3/0.4 ms, whose first
                // three slash fields give min 1.1, avg 2.2 and max 3.3.
                String lossStr = ping.substring(ping.indexOf("rtt"));
                lossStr = lossStr.substring(lossStr.indexOf("=") + 2);
                String[] strArray = lossStr.split("/");

                info.put("min_rtt", String.valueOf(Float.parseFloat(strArray[0])));
                info.put("avg_rtt", String.valueOf(Float.parseFloat(strArray[1])));
                info.put("max_rtt", String.valueOf(Float.parseFloat(strArray[2])));
            }

            // 提取丢包概率和收发数量相关信息
            if (ping.contains("statistics")) {

                // Takes the line after the one holding statistics, such as 5 packets transmitted,
                // 4 received, 20% packet loss, time 4005ms, and splits it on commas;
                // Float.parseFloat ignores surrounding whitespace, so the leading number of each
                // piece parses directly, and the time piece matches no branch.
                String lossStr = ping.substring(ping.indexOf("\n", ping.indexOf("statistics")) + 1);
                lossStr = lossStr.substring(0, lossStr.indexOf("\n"));
                String[] strArray = lossStr.split(",");

                for (String str : strArray) {
                    if (str.contains("packets transmitted")) {
                        transmit = Float.parseFloat(str.substring(0, str.indexOf("packets transmitted")));

                    } else if (str.contains("received")) {
                        receive = Float.parseFloat(str.substring(0, str.indexOf("received")));

                    } else if (str.contains("errors")) {
                        error = Float.parseFloat(str.substring(0, str.indexOf("errors")));
                    } else if (str.contains("packet loss")) {
                        lossRate = Float.parseFloat(str.substring(0, str.indexOf("%")));

                    }

                }
            }


            //100%丢包的情况
            if (ping.contains("100%") && !ping.contains("exceed")) {
                info.put("pkg_loss_rate", String.valueOf(lossRate));
                info.put("send_pkg", String.valueOf(transmit));
                info.put("rece_pkg", String.valueOf(receive));

                return info;
            }

            //有发包信息时，按收包数计算丢包率
            if (transmit != 0) {
                // Derived from the parsed received count: 5 transmitted with 4 received
                // gives loss 20.0, send 5.0, rece 4.0.
                info.put("pkg_loss_rate", String.valueOf((transmit - receive) * 100 / transmit));
                info.put("send_pkg", String.valueOf(transmit));
                info.put("rece_pkg", String.valueOf(receive));
            } else if ((lossRate == 0) && (error + receive != 0)) {
                //没有发包信息，但是有错误包，有成功包
                info.put("pkg_loss_rate", String.valueOf(error * 100 / (error + receive)));
                // Without a transmitted count, loss is errors over errors plus received; for
                // example, 1 error and 3 received give 25.0, with send 4.0 and rece 3.0.
                info.put("send_pkg", String.valueOf(error + receive));
                info.put("rece_pkg", String.valueOf(receive));
            } else {
                //如果上述都没匹配，则直接返回明文丢包率
                info.put("pkg_loss_rate", String.valueOf(lossRate));
            }

        } catch (Exception e) {
            // Parse failures are only logged; keys filled in before the failure keep their values.
            LogUtil.e(this.tag,e.toString());
        }

        return info;
    }

    /*
     * 解析ping结果，提取详细延时信息
     * return 每个包的延时字符串列表, -1代表ttl变为0，-2代表timeout
     */
    private ArrayList<String> parseStepInfoFromPing(String res) {

        // Entries follow the output order, one per matching line; a lost packet that prints no
        // line adds no entry, so the list can be shorter than the count sent.
        ArrayList<String> info = new ArrayList<>();

        if ((res == null) || (res.length() <= 0)) {
            return info;
        }

        String s = res.toLowerCase();

        try {
            //返回每一个包的延时详细数据
            //ping包的结果，按顺序存储到info里面，返回值为字符串列表，如[100,56,-1,-1,30,...],
            //>0 代表ping可以到达,数据是具体毫秒数.
            //=-1代表不可达，是因为ttl变为0了.
            //=-2代表不可达，是因为ping超时了.
            String[] pingList = s.split("\n");
            for (String line : pingList) {
                // A reply line such as icmp_seq=2 ttl=57 time=12.3 ms is split on time= and then
                // on a space, which gives 12.3; the value is kept as text and not parsed.
                if (line.contains("ttl") && line.contains("icmp_seq") && line.contains("time=") && line.contains(" ")) {

                    String[] strArray = line.split("time=");
                    strArray = strArray[1].split(" ");
                    info.add(strArray[0]);
                    continue;

                } else if (line.contains("icmp_seq") && line.contains("exceed")) {
                    //ttl变为0
                    info.add("-1");
                    continue;
                } else if (line.contains("icmp_seq") && line.contains("timeout")) {
                    //超时
                    info.add("-2");
                }

            }

        } catch (Exception e) {
            // An exception stops the scan, and the entries added before it are still returned.
            LogUtil.e(tag,e.toString());
        }

        return info;
    }


    /**
     * 调用native库或系统ping命令执行ping任务
     *
     * @param ip       ping的IP
     * @param duration ping时间最长不超过这个时间
     * @param count    ping时发包的数量
     * @param size     ping时包的大小
     * @param method   "native"使用native库,否则使用系统ping命令
     * @return ErrorCode.SUCCESS:成功 其他:错误码
     */
    private int doPingCmd(String ip, int duration, int count, int size,String method) {
        // err stays SUCCESS unless running or reading the ping fails; packet loss alone never
        // changes it, and the figures are written straight into the task's result map.
        int err = ErrorCode.SUCCESS.getKey();

        if(method.compareToIgnoreCase("native") == 0){
            try {
                int timeout = 200; //报文超时配置,单位毫秒
                int interval = 10; //报文发送间隔,单位毫秒
                byte[] buff = new byte[size];
                // The native library receives a zero-filled buffer of size bytes and returns
                // per-packet values separated by semicolons.
                String pingResult = NativeManager.getInstance().ping(ip, buff, count, interval, timeout);
                int intReceCount = 0;
                int intSendCount = 0;
                float minRtt = 0;
                float maxRtt = 0;
                float totalRtt = 0;

                // Each field counts as one sent packet, and empty fields or -1.000 count as lost;
                // 1.5;-1.000;2.5 gives send 3, rece 2, min 1.5, max 2.5, avg 2.0 and loss about
                // 33.3. Trailing empty fields are dropped by split. Inside the loop, the variable
                // named result hides the result map.
                for(String result:pingResult.split(";")){
                    intSendCount = intSendCount + 1;
                    if((result == null) || (result.length() < 1) || (result.compareToIgnoreCase("-1.000") == 0)){
                        continue;
                    }
                    float rtt = Float.parseFloat(result);

                    if(rtt > maxRtt){
                        maxRtt = rtt;
                    }

                    if((minRtt == 0) || (rtt < minRtt)){
                        minRtt = rtt;
                    }

                    totalRtt = totalRtt + rtt;
                    intReceCount = intReceCount + 1;
                }

                // raw_info keeps the native values with commas, such as [1.5,-1.000,2.5]; ttl is
                // na because the native result carries no TTL.
                result.put("raw_info", String.format("[%s]",pingResult.replaceAll(";", ",")));
                result.put("ttl", "na");
                result.put("send_pkg", String.valueOf(intSendCount));
                result.put("rece_pkg", String.valueOf(intReceCount));
                result.put("min_rtt", String.valueOf(minRtt));
                result.put("max_rtt", String.valueOf(maxRtt));
                // avg_rtt and pkg_loss_rate are only written when their divisor is non-zero;
                // otherwise they keep the empty values from the constructor.
                if(intReceCount != 0){
                    result.put("avg_rtt", String.valueOf(totalRtt / intReceCount));
                }
                if(intSendCount != 0){
                    result.put("pkg_loss_rate", String.valueOf((float) (intSendCount - intReceCount) / intSendCount * 100));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                err = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();
            }
        }else{
            Process process = null;
            StringBuilder sb = new StringBuilder();
            InputStreamReader inReader = null;
            LineNumberReader returnData = null;

            ArrayList<String> paramList = new ArrayList<>();

            // 命令
            String pingCommand = "ping";

            //IPv6地址使用ping6
            if (ip.contains(":")) {
                pingCommand = "ping6";
            }

            paramList.add(pingCommand);
            paramList.add("-c");
            paramList.add(String.valueOf(count));//发包个数
            paramList.add("-s");
            paramList.add(String.valueOf(size));//包大小
            paramList.add("-i");
            paramList.add("0.2");  //发包时间间隔0.2秒
            paramList.add("-w");
            paramList.add(String.valueOf(duration)); //设置超时时间
            paramList.add(ip);  //IP

            try {
                // The argument array is run without a shell, so each value reaches ping as a
                // separate argument.
                process = Runtime.getRuntime().exec(paramList.toArray(new String[0]));
                // 先读取错误输出流
                InputStreamReader errReader=new InputStreamReader(process.getErrorStream());
                // Stderr is read to its end before stdout, and both go into one buffer, so any
                // error text comes before the reply lines in the text the parsers see.
                returnData=new LineNumberReader(errReader);
                String line;
                while( (line = returnData.readLine()) !=null ){
                    sb.append(line);
                    sb.append("\n");
                }
                inReader = new InputStreamReader(process.getInputStream());
                returnData = new LineNumberReader(inReader);
                String line2 = "";
                while ((line2 = returnData.readLine()) != null) {
                    sb.append(line2).append("\n");
                }
                // SUCCESS only means the process ran and its output was read; an unreachable host
                // still returns SUCCESS and shows up as loss in the parsed figures.
                err = ErrorCode.SUCCESS.getKey();
            } catch (Exception e) {
                err = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();

                e.printStackTrace();
                LogUtil.e(tag,e.toString());
            } finally {
                try {
                    // The reader is closed and the process destroyed on every path, including
                    // after a read failure.
                    if (inReader != null) {
                        inReader.close();
                    }

                    if (null != process) {
                        process.destroy();
                    }
                    if (returnData != null) {
                        returnData.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            LogUtil.v(tag,String.format("ping result:%s ",sb.toString()));
            //分析ping结果
            HashMap<String, String> detail = parseDetailFromPing(sb.toString());
            ArrayList<String> stepsList = parseStepInfoFromPing(sb.toString());

            //保存包延时分析结果
            result.put("raw_info", stepsList.toString());
            //保存包丢包分析结果
            result.put("ttl", detail.get("ttl"));
            result.put("send_pkg", detail.get("send_pkg"));
            result.put("rece_pkg",  detail.get("rece_pkg"));
            result.put("min_rtt", detail.get("min_rtt"));
            result.put("max_rtt", detail.get("max_rtt"));
            result.put("avg_rtt", detail.get("avg_rtt"));
            result.put("pkg_loss_rate", detail.get("pkg_loss_rate"));
        }
        return err;
    }
}
