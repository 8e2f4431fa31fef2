/*
 * Shared constants for the tool: relative request paths, timeouts, size and count limits, retry
 * counts, default trace and ping settings, and the domains used to reach the cloud services. Most
 * fields are static final, but the domain and file fields near the end are plain statics, so they
 * can be reassigned at run time. BaseConfig copies several of those domains into its own fields
 * when an instance is built, so a reassignment made after that does not reach the existing
 * instance.
 */
package com.belmeno.tgpatask.transceivertool.constant;

public class ConfigConsts {

    public static final int    MIN_OSVERSON                = 21;
    public static final String SDK_OPEN_LOG                = "D00QPGxYAdSXy67zRwv";
    public static final String SDK_CLOSE_LOG               = "D99QmaNDQhsfTUJMkWj";
    /**
     * Request locations are relative paths with no host and no leading slash, so whoever sends a
     * request must supply the host part.
     */
    public static final String SIMPLE_REPORT_DATA_TGPA     = "task/report_data";
    public static final String TASK_LOCATION               = "enq/probe_server";
    public static final String UPLOADFILE_LOCATION         = "enq/getfiletoken";
    public static final String UPLOADFILE_LOCATION_TGPA    = "task/getfiletoken";
    public static final String LDNS_LOCATION               = "enq/probe_redis";
    public static final String CLOUDCONTROL_LOCATION       = "cloudctrl/cloud_ctrl";
    public static final String MONITOR_LOCATION            = "enq/monitor_server";
    public static final String V6IP_LOCATION               = "enq/getip";
    public static final String QUERY_TAPDTEMP_TGPA         = "task/query_tapd_template";
    public static final String QUERY_TAPDOPTION_TGPA       = "task/query_tapd_option";
    public static final String START_QOS                   = "enq/startQos";
    public static final String QUERY_QOS                   = "enq/queryQos";
    public static final String STOP_QOS                    = "enq/stopQos";
    public static final String CUSTOMPIPE_LOCATION         = "enq/custompipe";
    public static final String CMCC_QOS                    = "cmcc4G";
    public static final String CTCC_QOS                    = "ctcc4G";
    public static final String Q_CLOUD_QOS				   = "qCloud";
    public static final int PROBE_UDP_PORT         = 6666;
    public static final String PROBE_HOST_V4               = "1.1.1.1";
    public static final String PROBE_HOST_V6               = "[2001:4860:4860::6464]";
    public static final String COS_DEFAULT_BUCKET          = "transceivertool";
    public static final String COS_DEFAULT_BUCKET_SG       = "transceivertoolsg";
    public static final int VERSIONCODE            = 135;
    public static final String VERSION                     = "1.3.5.4";


    /**
     * Values whose comments say ms are milliseconds, e.g. MAX_SOCKTIME is 1500 ms.
     */
    public static final int MAX_RANGE_SIZE                 = 1000000;               // 最大TCP探测size
    public static final int MAX_HTTPTIME                   = 1000;                  // 最大超时时间 ms
    /**
     * Derived rather than fixed: 1000 * 3 gives 3000 ms, so changing MAX_HTTPTIME scales this too.
     */
    public static final int MAX_HTTPSTIME                  = MAX_HTTPTIME * 3;
    public static final int MAX_SLEEPTIME                  = 2000;                  //每次探测的最大间隔时间 2000ms
    public static final int MAX_SOCKTIME                   = 1500;                  // 探测超时
    public static final int MAX_TASKLIST_SIZE              = 100;
    public static final int MAX_EXECUTE_COUNT              = 3;                     // 超时重试次数
    /**
     * 10 * 1000 gives 10000 ms between cloud task queries.
     */
    public static final int MIN_QUERY_TASKCLOUD_INTERVAL   = 10 * 1000;             // 最短查询间隔
    /**
     * Sizes are in bytes: 20 * 1024 * 1024 is 20971520, and the limit below is 104857600, both
     * well inside int range.
     */
    public static final int FILE_COMPRESS_MAXSIZE          = 20 * 1024 * 1024;      // 如果上报文件超过20M压缩
    public static final int FILE_DEFAUT_MAXSIZE            = 100 * 1024 * 1024;     // 单个文件最大大小
    public static final int FILE_DEFAUT_MAXNUM             = 10;
    public static final int MAX_TASK_NUM                   = 10;                    // 任务列表最大值
    public static final int TDM_SRCID                      = 20014;                 // TDM数据源ID
    /**
     * Built by a method call, so unlike the literal constants it is not a compile-time constant;
     * the result is "TGPATask", and the next field becomes "TGPA/.tgpacloud".
     */
    public static final String LOG_TAG                     = "tgpa".toUpperCase() + "Task";
    public static final String CLOUDCONTROLFILE            = "tgpa".toUpperCase() + "/.tgpacloud";
    public static final String DEBUG_LOG_FILE              = "vmpdebug.log";

    /**
     * These fields are not final, so any code can overwrite them; BaseConfig reads three of them
     * only as field initializers.
     */
    public static String QOSLOCALFILE         = "ENQSDK/.enq";
    public static String V6IP_DOMAIN          = "v6ip.example";
    public static String LDNS_DOMAIN          = "ldns.example";
    public static String CLOUD_URL            = "cloud.example";
    public static String QCLOUD_URL           = ".myqcloud.com";
    public static String SECURITY_TOKEN_URL   = "http://qos.189.cn/qos-api/getToken?appid=YOUR_APP_ID";
    public static final String BUGLYSDKID      = "YOUR_BUGLY_APP_ID";

    /**
     * Defaults for trace and ping probes, used wherever a task does not specify its own value.
     */
    public static final int DEFAULT_TRACERT_METHOD      = 1;
    public static final int DEFAULT_TRACERT_MAX_HOP     = 30;
    public static final int DEFAULT_PING_SIZE           = 16;
    public static final int DEFAULT_PING_DURATION       = 20;
    public static final int DEFAULT_PING_COUNT          = 3;
    public static final int DEFAULT_UDP_INTERVAL        = 10;
    public static final int NATIVE_TRACERT_METHOD       = 6; //本地tracert
}
