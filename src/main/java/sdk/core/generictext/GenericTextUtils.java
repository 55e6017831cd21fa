package sdk.core.generictext;

/** Generic Text utils. */
public final class GenericTextUtils {

  /**
   * The private constructor and the final class keep this type from being instantiated or
   * subclassed.
   */
  private GenericTextUtils() {}
}
