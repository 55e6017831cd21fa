/*
 * Cannot be instantiated from outside: its only declared member is a private constructor.
 */
package sdk.core.ocr;

public final class OcrUtils {

  private OcrUtils() {}
}
