/*
 * Holds release-build constants, DEBUG false and version code 1, which javac copies into any class
 * reading them.
 */
package io.gallero.nfcscanner;

public final class NfcBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.gallero.nfcscanner";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
