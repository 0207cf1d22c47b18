package com.sina.vdun;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.sina.vdun";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "C8";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "2.8.0";
}
