package app.di;

import app.sdk.core.di.SdkModule;

import android.app.Application;
import k.d.b.storage.NfcPassportStorage;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies NfcPassportStorage from SdkModule.provideAppFileHelper, which needs only the
 * Application. The module is called again on every get().
 */
public final class ApplicationServiceFactory2 implements Factory<NfcPassportStorage> {
  private final SdkModule module;
  private final Provider<Application> applicationProvider;

  public ApplicationServiceFactory2(SdkModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static ApplicationServiceFactory2 create(SdkModule module, Provider<Application> applicationProvider) {
    return new ApplicationServiceFactory2(module, applicationProvider);
  }

  public static NfcPassportStorage provideApplicationService(SdkModule instance,
      Application application) {
    // A null from the module method becomes a NullPointerException here.
    return Preconditions.checkNotNull(instance.provideAppFileHelper(application), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public NfcPassportStorage get() {
    return provideApplicationService(module, applicationProvider.get());
  }
}
