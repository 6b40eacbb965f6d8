package com.lorrabex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sokrat.btm.partition";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20000401;
  public static final String VERSION_NAME = "2.0.4";
  public static final int BUILD = 1;
  public static final String BUILD_TIME = "1679397629";
}
