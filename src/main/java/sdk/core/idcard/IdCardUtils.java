package sdk.core.idcard;

/** Id Card utils. */
public final class IdCardUtils {

  /**
   * The private constructor and the final class keep this type from being instantiated or
   * subclassed.
   */
  private IdCardUtils() {}
}
