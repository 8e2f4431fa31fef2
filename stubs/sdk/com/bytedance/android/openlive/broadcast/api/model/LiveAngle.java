package com.bytedance.android.openlive.broadcast.api.model;

/**
 * Stand-in for the Douyin broadcast SDK's LiveAngle. The code names no angle; the game entry
 * passes null.
 */
public enum LiveAngle {
    ;

    /**
     * What crosses to the plugin: the ordinal, or -1 for none.
     */
    public static int value(LiveAngle angle) {
        return angle == null ? -1 : angle.ordinal();
    }
}
