package com.vallenex.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_DATE_TIME = "2024-03-26 16:32:06";
    public static final int BUILD_TIME_SECONDS = 1711470726;
    public static final String LIBRARY_PACKAGE_NAME = "com.vallenex.android";
}
