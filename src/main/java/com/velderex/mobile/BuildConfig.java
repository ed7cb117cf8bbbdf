package com.velderex.mobile;

/**
 * Build constants: a release build of the "prod" flavor.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prod";
}
