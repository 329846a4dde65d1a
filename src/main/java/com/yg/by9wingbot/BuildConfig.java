package com.yg.by9wingbot;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.yg.by9wingbot";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "9WING.PRO V1";
    public static final int VERSION_CODE = 246;
}
