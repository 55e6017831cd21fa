/*
 * Holds one int constant in a nested, non-instantiable class.
 */
package app.crypto;

public final class ResourceIds {
  private ResourceIds() {
  }

  public static final class StyleIds {
    public final static int styleId = 2131886831;

    private StyleIds() {
    }
  }
}
