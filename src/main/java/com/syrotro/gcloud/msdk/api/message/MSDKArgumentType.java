/*
 * Lists the kinds of argument and return value, each with an integer code from -3 to 4, so numeric
 * codes read from JSON messages can be mapped back to a kind.
 */
package com.syrotro.gcloud.msdk.api.message;

public enum MSDKArgumentType {
    MSDKArgumentType_UNDEFINE(-3),
    MSDKArgumentType_NULL(-2),
    MSDKArgumentType_VOID(-1),
    MSDKArgumentType_STRING(0),
    MSDKArgumentType_NUMBER(1),
    MSDKArgumentType_BOOLEAN(2),
    MSDKArgumentType_OBJECT(3),
    MSDKArgumentType_CALLBACK(4),

    ;


    int id;

    MSDKArgumentType(int id) {
        this.id = id;
    }
    /**
     * Linear search over all constants. An unknown code, e.g. 7, returns MSDKArgumentType_UNDEFINE
     * rather than throwing. This overloads the generated valueOf(String).
     */
    static MSDKArgumentType valueOf(int id) {
        MSDKArgumentType[] vals = MSDKArgumentType.values();
        for (MSDKArgumentType val: vals) {
            if (val.id == id) {
                return val;
            }
        }
        return MSDKArgumentType.MSDKArgumentType_UNDEFINE;
    }
}
