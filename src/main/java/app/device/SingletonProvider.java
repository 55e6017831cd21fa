/*
 * Dagger factory with no dependencies: one shared factory instance, created lazily, hands out a
 * fresh CameraCapabilities on each get().
 */
package app.device;

import dagger.internal.Factory;

public final class SingletonProvider implements Factory<CameraCapabilities> {

  /**
   * Holder idiom: INSTANCE is created only when getInstance() first touches this class, and JVM
   * class initialization makes that creation thread-safe.
   */
  private static final class SingletonHolder {
    private static final SingletonProvider INSTANCE = new SingletonProvider();
  }

  public static SingletonProvider getInstance() {
    return SingletonHolder.INSTANCE;
  }

  public static CameraCapabilities createNew() {
    return new CameraCapabilities();
  }

  @Override
  public CameraCapabilities get() {
    return createNew();
  }
}
