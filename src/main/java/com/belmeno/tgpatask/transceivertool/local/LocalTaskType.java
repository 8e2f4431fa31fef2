/*
 * Maps the type strings "unknown", "localTask" and "localMonitor" to enum constants.
 */
package com.belmeno.tgpatask.transceivertool.local;

/**
 * 本地监控类型
 */
public enum LocalTaskType {

    UNKNOWN("unknown"),

    /**
     * 本地任务
     */
    TASK("localTask"),
    /**
     * 本地监控
     */
    MONITOR("localMonitor");

    private final String type;

    LocalTaskType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matching is case-sensitive; null or any unlisted string, for example "LocalTask", yields
     * UNKNOWN rather than null.
     */
    public static LocalTaskType getByType(String type) {
        for (LocalTaskType localTaskType : LocalTaskType.values()) {
            if (localTaskType.getType().equals(type)) {
                return localTaskType;
            }
        }
        return LocalTaskType.UNKNOWN;
    }
}
