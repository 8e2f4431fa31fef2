/*
 * Maps the cmd string of a local task to a constant. getByCMD scans the values in declaration
 * order and falls back to UNKNOWN when nothing matches, null included.
 */
package com.belmeno.tgpatask.transceivertool.local;

public enum LocalTaskCMD {
    UNKNOWN("unknown"),
    LOG("log"),   // 日志上传
    DNS("dns"), // DNS检测
    COUTOMEPIPE("customepipe"), // 自定义管道
    /**
     * ICMP and PING share "ping", so getByCMD always returns ICMP for it.
     */
    ICMP("ping"), // ICMP检测
    PING("ping"), // ICMP检测
    UDP("udp"),   // UDP检测
    QOS("qos"),   // qos
    TAPD("tapd"),    // tapd上报
    TAPDOPTION("tapdoption"),    // 查询tapd上报
    TAPDTEMP("tapdtemp");   // 查询tapd上报模板

    private final String cmd;

    LocalTaskCMD(String cmd) {
        this.cmd = cmd;
    }

    public String getCMD() {
        return cmd;
    }

    public static LocalTaskCMD getByCMD(String cmdType) {
        for (LocalTaskCMD localCMD : LocalTaskCMD.values()) {
            if (localCMD.getCMD().equals(cmdType)) {
                return localCMD;
            }
        }

        return UNKNOWN;
    }
}
