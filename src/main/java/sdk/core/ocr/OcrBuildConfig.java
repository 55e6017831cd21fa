/*
 * Compile-time build constants for the OCR module; readers inline these values, so changes need
 * those readers recompiled.
 */
package sdk.core.ocr;

public final class OcrBuildConfig {
  public static final boolean DEBUG = false;

  public static final String MODULE_NAME = "io.gallero.sdk.core.ocr";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "1.0";
}
