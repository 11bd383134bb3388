package com.solretia.mobi2goprinter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.solretia.mobi2goprinter.v2";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 57;
    public static final String VERSION_NAME = "1.57";
}
