package com.cleversolutions.ads.android.optimal;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.cleversolutions.ads.android.optimal";
  public static final String BUILD_TYPE = "release";
}
