package com.github.valbezo;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "online.isara.android.preview";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 54;
    public static final String VERSION_NAME = "0.3.0-beta.54";
    public static final String PACK_SHA256 = "6bff40c7809b223a66fad9eee026734da64955da2a95b8795cb765865ea1473c";
    public static final String QA_SIGNER_SHA256 = "be9470111eea483926b1905a58bd7cb509aec59305dfba2fb997a31682618d9f";
}
