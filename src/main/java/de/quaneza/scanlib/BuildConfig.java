package de.quaneza.scanlib;

/**
 * Build constants of the scan library (the Android build generates this class; here it is written out):
 * a release build, so the library's debug log stays quiet.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "de.quaneza.scanlib";
  public static final String BUILD_TYPE = "release";
}
