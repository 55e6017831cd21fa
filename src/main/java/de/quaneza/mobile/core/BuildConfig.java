package de.quaneza.mobile.core;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "de.example.mobile.data";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
}
