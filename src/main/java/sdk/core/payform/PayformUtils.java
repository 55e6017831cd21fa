/*
 * Cannot be instantiated from outside: its only declared member is a private constructor.
 */
package sdk.core.payform;

public final class PayformUtils {

  private PayformUtils() {}
}
