package com.pelrafen.camera;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.pelrafen.camera";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1.0 (14)";
    // Fields from default config.
    public static final String BUILD_TIME = "2021-04-23T06:46Z";
    public static final String VCS_IDS = "4ab58af";
    public static final String VCS_IDN = "32";
    public static final String VCS_BRANCH = "master";
    public static final int VERSION_CODE = 320423;
}
