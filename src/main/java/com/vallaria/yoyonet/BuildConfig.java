package com.vallaria.yoyonet;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.vallaria.yoyonet";
  @Deprecated
  public static final String APPLICATION_ID = "com.vallaria.yoyonet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3503;
  public static final String VERSION_NAME = "3.5.0.3";

  public static final int debugUrl = 2;

}
