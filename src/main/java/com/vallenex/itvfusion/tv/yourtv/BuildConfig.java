package com.vallenex.itvfusion.tv.yourtv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dish.dishdigital";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dish_mvshubBitmovinAmazon";
  public static final int VERSION_CODE = 10324541;
  public static final String VERSION_NAME = "2.9.5-15536_e31dc049d6";
  // Fields from default config.
  public static final String ANDROID_TV_DEVICE_TYPE = "stationary";
  public static final String FLAVOR_store = "amazon";
  public static final String PLAYER_VERSION = "3.35.2";
  public static final String FLAVOR_player = "bitmovin";
  public static final String FLAVOR_branding = "dish_mvshub";
  public static final String PUSH_NOTIFICATIONS_ON_BACKGROUND_POLICY = "show_on_next_launch";
}
