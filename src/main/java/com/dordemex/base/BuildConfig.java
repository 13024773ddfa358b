package com.dordemex.base;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dordemex.football.player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "footballplayer";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  public static final String SDK_ID = "YOUR_SDK_ID";
  public static final String LIST_URL = "http://localhost:8765/apps.json";
  public static final String LAUNCHER_PACKAGE = "YOUR_LAUNCHER_PACKAGE";
}
