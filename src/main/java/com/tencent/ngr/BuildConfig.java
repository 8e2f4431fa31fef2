package com.tencent.ngr;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.tencent.ngr";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 11348843;
  public static final String VERSION_NAME = "1.1.6.6";
}
