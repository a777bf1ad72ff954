package com.lenovo.FileBrowser;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lenovo.FileBrowser2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "moto";
  public static final int VERSION_CODE = 50000005;
  public static final String VERSION_NAME = "v5.0.05";
}
