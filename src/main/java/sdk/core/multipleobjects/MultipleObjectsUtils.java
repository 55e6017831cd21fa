/*
 * Cannot be instantiated from outside: its only declared member is a private constructor.
 */
package sdk.core.multipleobjects;

public final class MultipleObjectsUtils {

  private MultipleObjectsUtils() {}
}
