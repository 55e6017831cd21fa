package de.quaneza.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.quaneza.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2129;
  public static final String VERSION_NAME = "1.44.4";
  public static final String FLAVOR = "example_app";
  public static final String CONTENT_REFERRAL = "content_referral";
  public static final String WEBSITE_HOST = "www.insurer.example";
}
