package com.weldenia.fxhw;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weldenia.fxhw";
  public static final String BUILD_TYPE = "release";
  public static final String UTSVersion = "32464635423631";
  public static final int VERSION_CODE = 26071401;
  public static final String VERSION_NAME = "1.7.14";
  public static final String OAK = "YOUR_OAK";
}
