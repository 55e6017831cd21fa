/*
 * Cannot be instantiated from outside: its only declared member is a private constructor.
 */
package sdk.core.sap;

public final class SapUtils {

  private SapUtils() {}
}
