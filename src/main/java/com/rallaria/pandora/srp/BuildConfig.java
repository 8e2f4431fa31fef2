package com.rallaria.pandora.srp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean ENTER_BACK_RETURN_INTERRUPTED = false;
    public static final boolean GALLERY_PERMISSION = true;
    public static final boolean SAVE_TO_DCIM = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.rallaria.pandora.srp";
    public static final boolean NEED_AUTH = false;
    public static final boolean LOG_DEFAULT_OFF = false;
    public static final boolean LOAD_LIBRARY_LAZY = false;
    public static final boolean USE_MULTIPLE_LISTENER = true;
    public static final boolean SUPPORT_RECORD_RT = true;
    public static final boolean LIFECYCLE_BROADCAST_ON = false;
    public static final String BUILD_TYPE = "debug";
    public static final boolean CUSTOMIZE_FOR_PRACING = false;
    public static final boolean CUSTOMIZE_FOR_SPEEDM = false;
    public static final String CUR_RES = "ngr";
    public static final String Version_Name = "6.9.7";
    public static final String Build_Time = "20260413";
}
