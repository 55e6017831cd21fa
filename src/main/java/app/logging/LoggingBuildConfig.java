/*
 * Holds release-build constants for a library package, with DEBUG false.
 */
package app.logging;

public final class LoggingBuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.example.logging";
  public static final String BUILD_TYPE = "release";
}
