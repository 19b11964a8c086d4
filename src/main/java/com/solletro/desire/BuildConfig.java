package com.solletro.desire;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solletro.desire";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 761;
  public static final String VERSION_NAME = "7.61";
}
