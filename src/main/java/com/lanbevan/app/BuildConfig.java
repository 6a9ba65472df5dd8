package com.lanbevan.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.lanbevan.app";
  public static final String APP_ID = "com.lanbevan.app";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.1.0";
  public static final String DEFAULT_SERVER = "https://recorder.example";
}
