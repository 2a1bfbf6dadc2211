package com.dalvanex.dalvanex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalvanex.dalvanex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodFlavor";
  public static final int VERSION_CODE = 203;
  public static final String VERSION_NAME = "3.38";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
}
