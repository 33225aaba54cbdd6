package com.garronia.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.garronia.app";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 2;

    public static final String VERSION_NAME = "1.1.0";

    public static final String WEB_BUNDLE_MANIFEST_URL = "https://shop-vendor.example/app-bundle/manifest.json";
}
