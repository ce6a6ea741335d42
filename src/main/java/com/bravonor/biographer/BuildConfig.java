package com.bravonor.biographer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.bravonor.biographer";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final String BACKEND_BASE_URL = "https://backend.example/api/";
  public static final boolean ENABLE_ANONYMOUS_AUTH = false;
}
