package com.obnomex.epaper;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.newscope.epaper.az";
  public static final String FLAVOR = "AZ";
  public static final int VERSION_CODE = 499;
  public static final String VERSION_NAME = "3.1.10";
  public static final boolean CMP_ENABLED = true;
}
