package sdk.core.nfc;

/** NFC utils. */
public final class NfcUtils {

  /**
   * The private constructor and the final class keep this type from being instantiated or
   * subclassed.
   */
  private NfcUtils() {}
}
