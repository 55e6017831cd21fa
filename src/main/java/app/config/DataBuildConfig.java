/*
 * Holds fixed release-build constants, with DEBUG false, as compile-time values.
 */
package app.config;

public final class DataBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.data";
  public static final String BUILD_TYPE = "release";
}
