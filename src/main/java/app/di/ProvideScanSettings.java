/*
 * Dagger factory whose only dependency is the module. Each get() returns the PassportNfcReader
 * that SdkModule.provideNoOpRecognizer yields, and throws a NullPointerException if that is null.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import app.passport.PassportNfcReader;

public final class ProvideScanSettings implements Factory<PassportNfcReader>  {
  private final SdkModule module;

  public ProvideScanSettings(SdkModule module) {

    this.module = module;
  }

  public static ProvideScanSettings create(SdkModule module) {
    return new ProvideScanSettings(module);
  }

  public static PassportNfcReader provideScanSettings(SdkModule instance) {
    return Preconditions.checkNotNull(instance.provideNoOpRecognizer(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public PassportNfcReader get() {
    return provideScanSettings(module);
  }
}
