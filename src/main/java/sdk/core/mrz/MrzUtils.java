package sdk.core.mrz;

/** Mrz utils. */
public final class MrzUtils {

  /**
   * The private constructor and the final class keep this type from being instantiated or
   * subclassed.
   */
  private MrzUtils() {}
}
