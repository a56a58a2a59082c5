package com.daldavel.storypick.android.google.global.normal.storypick12;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daldavel.storypick.android.google.global.normal.storypick12";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.6";
  public static final int VERSION_CODE = 97;
}
