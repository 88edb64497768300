package com.torbedor.tv.mts;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torbedor.tv.mts";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tv5MtsNoVigoProd";
  public static final int VERSION_CODE = 21446;
  public static final String VERSION_NAME = "@string/mtstv_app_version";
  // Field from product flavor: tv5Mts
  public static final String FLAVOR_customization = "tv5Mts";
  // Field from product flavor: noVigo
  public static final String FLAVOR_analytics = "noVigo";
  // Field from product flavor: prod
  public static final String FLAVOR_environment = "prod";
}
