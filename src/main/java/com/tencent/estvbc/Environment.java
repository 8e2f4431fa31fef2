/*
 * Maps each deployment stage to an integer ID and a pair of base URLs, one returned by getHttpIP
 * and one by getReportIP, and getEnv turns a stored integer back into its stage.
 */
package com.tencent.estvbc;

/**
 * 表示SDK中各种网络接口的位置，需要根据开发、自测、业务方测试、预发、线上选择不同的环境。
 */
public enum Environment {
    DEV(0, "https://api-a.example", "https://api-a.example"),
    TEST(1, "https://api-b.example", "https://api-b.example"),
    ADAPT(2, "https://api-c.example", "https://api-c.example"),
    TIYAN(3, "https://api-d.example", "https://api-d.example"),
    PRE(4, "https://api-e.example", "https://api-e.example"),
    RELEASE(5, "https://api-f.example", "https://api-f.example");

    /**
     * ID is the value getEnv compares against; the constants use 0 to 5 in declaration order.
     */
    public final int ID;
    private final String httpIP;
    private final String reportIP;

    public String getHttpIP() {
        return httpIP;
    }

    public String getReportIP() { return reportIP; }

    Environment(int ID, String httpIP, String reportIP) {
        this.ID = ID;
        this.httpIP = httpIP;
        this.reportIP = reportIP;
    }


    /**
     * Any ID not matched among 0 to 4 falls through to RELEASE, so getEnv(2) returns ADAPT while
     * getEnv(5), getEnv(-1) and getEnv(99) all return RELEASE.
     */
    static public Environment getEnv(int ID) {
        Environment result = RELEASE;
        if (ID == DEV.ID) {
            result = DEV;
        } else if (ID == TEST.ID) {
            result = TEST;
        } else if (ID == ADAPT.ID) {
            result = ADAPT;
        } else if (ID == TIYAN.ID) {
            result = TIYAN;
        } else if (ID == PRE.ID) {
            result = PRE;
        }
        return result;
    }
}
