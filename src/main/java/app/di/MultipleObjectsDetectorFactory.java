/*
 * Wraps SdkModule.provideMultipleObjectsDetector as a Provider of MultipleObjectsDetector. get()
 * resolves one SapManager and passes it with the module to the static
 * provideMultipleObjectsDetector. That static method is the single place in this class that calls
 * the module method and checks its result.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.multipleobjectsscanner.MultipleObjectsDetector;
import io.gallero.sap.SapManager;
import javax.inject.Provider;

/**
 * Supplies a MultipleObjectsDetector from SdkModule.provideMultipleObjectsDetector, asking
 * sapManagerProvider for a SapManager on each get().
 */
public final class MultipleObjectsDetectorFactory implements Factory<MultipleObjectsDetector> {
  private final SdkModule module;
  private final Provider<SapManager> sapManagerProvider;

  public MultipleObjectsDetectorFactory(SdkModule module, Provider<SapManager> sapManagerProvider) {
    this.module = module;
    this.sapManagerProvider = sapManagerProvider;
  }

  /**
   * Same as the constructor; neither argument is checked here.
   */
  public static MultipleObjectsDetectorFactory create(SdkModule module, Provider<SapManager> sapManagerProvider) {
    return new MultipleObjectsDetectorFactory(module, sapManagerProvider);
  }

  public static MultipleObjectsDetector provideMultipleObjectsDetector(SdkModule instance,
      SapManager sapManager) {
    // Throws NullPointerException if the module method returns null, so injectees never receive
    // null.
    return Preconditions.checkNotNull(instance.provideMultipleObjectsDetector(sapManager), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * No detector is cached here, so repeated calls go through the module each time.
   */
  @Override
  public MultipleObjectsDetector get() {
    return provideMultipleObjectsDetector(module, sapManagerProvider.get());
  }
}
