package com.drabeza.playkids.pkxd;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.drabeza.playkids.pkxd";
	public static final String BUILD_TYPE = "release";
	public static final String VERSION_NAME = "1.85.5";
	public static final int VERSION_CODE = 14284;
}
