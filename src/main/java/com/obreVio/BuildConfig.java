package com.obreVio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.obreVio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 76;
  public static final String VERSION_NAME = "";
  // Fields from the variant
  public static final boolean isFullVersion= true;
  public static final boolean isEnVersion= false;
}
