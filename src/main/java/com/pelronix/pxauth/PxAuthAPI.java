/*
 * Static Java front end to native authorization routines: each public method passes its arguments
 * straight to a matching native function and returns that function's result unchanged.
 */
package com.pelronix.pxauth;

public class PxAuthAPI {
    static {
        // Both libraries load once, in this order, when the class is initialized, before any
        // native method can be reached; a failed load makes class initialization throw.
        System.loadLibrary("pxauth");
        System.loadLibrary("PxAuthAPI");
    }

    public static int Init(String AppKey)
    {
        return NativePxAuthInit(AppKey);
    }
    public static int Verify(String AppKey)
    {
        return NativePxAuthVerify(AppKey);
    }
    public static int Destroy(String AppKey)
    {
        return NativePxAuthDestroy(AppKey);
    }
    public static int VerifyComponent(String Key, String Tag)
    {
        return NativePxAuthVerifyComponent(Key, Tag);
    }
    public static void ReportComponent(String Key, String Tag, int Result)
    {
        NativePxAuthReportComponent(Key, Tag, Result);
    }

    public static String GetSdkVersion()
    {
        return NativeGetSdkVersion();
    }

    private static native int NativePxAuthInit(String AuthKey);
    private static native int NativePxAuthVerify(String AuthKey);
    private static native int NativePxAuthDestroy(String AuthKey);
    private static native int NativePxAuthVerifyComponent(String UniqueKey, String ComponentId);
    private static native void NativePxAuthReportComponent(String UniqueKey, String ComponentId, int Result);
    private static native String NativeGetSdkVersion();
}
