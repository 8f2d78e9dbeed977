package com.zenterel.keyboard;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.bkey";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "lite";
    public static final int VERSION_CODE = 322;
    public static final String VERSION_NAME = "322.0";
    public static final boolean OTP_FEATURES_ENABLED = false;
    public static final String KLIPY_API_KEY = "";
}
