package com.enterprise.alcosystems;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.enterprise.alcosystems.openAndroid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "openAndroid";
  public static final int VERSION_CODE = 2021060700;
  public static final String VERSION_NAME = "2.4";
  // local file
  public static final String LOCAL_FILE_NAME = "openAndroid.dat";
  // version data
  public static final String EDITION = "AEPNA";
  // feature flags
  public static final boolean ENABLE_PRO = Boolean.parseBoolean("false");
  public static final int PHONE_NUMBER_LENGTH = Integer.parseInt("10");
  // debug logging
  public static final boolean SHOW_LOGS = Boolean.parseBoolean("false");
  public static final boolean ENABLE_DOUBLE_PHOTOS = Boolean.parseBoolean("true");
  public static final String BASE_URL = "https://portal.example";
  public static final boolean ENABLE_TOKEN_API = Boolean.parseBoolean("true");
  public static final boolean ENABLE_CONFIGURATION_API = Boolean.parseBoolean("true");
}
