package com.tencent.gcloud.gpm;

/**
 * GPM Build Configuration
 * This class contains version information for the GPM framework
 */
public final class GPMBuildConfig {
  public static final int SUB_VERSION_CODE = 20260305;
  /**
   * VERSION_CODE tracks the leading digits of VERSION_NAME: 8.3.9 gives 839.
   */
  public static final int VERSION_CODE = 839;
  public static final String VERSION_NAME = "8.3.9.2.3.3";
}
