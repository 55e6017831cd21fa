package sdk.core.tiff;

/** Tiff utils. */
public final class TiffUtils {

  /**
   * The private constructor and the final class keep this type from being instantiated or
   * subclassed.
   */
  private TiffUtils() {}
}
