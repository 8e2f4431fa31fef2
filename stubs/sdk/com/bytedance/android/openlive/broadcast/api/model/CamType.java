package com.bytedance.android.openlive.broadcast.api.model;

/**
 * Stand-in for the Douyin broadcast SDK's CamType. The code names no camera; the game entry passes
 * null.
 */
public enum CamType {
    ;

    /**
     * What crosses to the plugin: the ordinal, or -1 for none.
     */
    public static int value(CamType camType) {
        return camType == null ? -1 : camType.ordinal();
    }
}
