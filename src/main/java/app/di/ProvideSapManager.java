/*
 * Dagger factory that gets a SapManager by passing the Application from its provider to
 * SdkModule.provideSapManager on each get(). A null result throws a NullPointerException.
 * ProvideOcrEngine, ProvidePayFormDetector and ProvideTextRecognizerFactory each take a
 * Provider<SapManager>, and this class fits that type.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import javax.inject.Provider;

public final class ProvideSapManager implements Factory<SapManager>  {
  private final SdkModule module;

  private final Provider<Application> applicationProvider;

  public ProvideSapManager(SdkModule module, Provider<Application> applicationProvider) {

    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static ProvideSapManager create(SdkModule module,
      Provider<Application> applicationProvider) {
    return new ProvideSapManager(module, applicationProvider);
  }

  public static SapManager provideSapManager(SdkModule instance, Application application) {
    return Preconditions.checkNotNull(instance.provideSapManager(application), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public SapManager get() {
    return provideSapManager(module, applicationProvider.get());
  }
}
