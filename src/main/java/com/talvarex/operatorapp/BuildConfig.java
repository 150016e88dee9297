package com.talvarex.operatorapp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.talvarex.operatorapp";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 97;
    public static final String VERSION_NAME = "1.0.59";
}
