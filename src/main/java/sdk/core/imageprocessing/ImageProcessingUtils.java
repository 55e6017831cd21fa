package sdk.core.imageprocessing;

/** Image Processing utils. */
public final class ImageProcessingUtils {

  // Prevent instantiation
  private ImageProcessingUtils() {}
}
