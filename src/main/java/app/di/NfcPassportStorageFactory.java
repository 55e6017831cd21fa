/*
 * Dagger factory that gets an NfcPassportStorage from SdkModule.provideAppFileHelper, using the
 * Application from its only provider. Each get() calls the module again and rejects a null result.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.app.Application;
import k.d.b.storage.NfcPassportStorage;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class NfcPassportStorageFactory implements Factory<NfcPassportStorage> {
  private final SdkModule module;
  private final Provider<Application> applicationProvider;

  public NfcPassportStorageFactory(SdkModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static NfcPassportStorageFactory create(SdkModule module, Provider<Application> applicationProvider) {
    return new NfcPassportStorageFactory(module, applicationProvider);
  }

  public static NfcPassportStorage provideNfcPassportStorage(SdkModule instance,
      Application application) {
    // The module method called here is provideAppFileHelper. A null return makes checkNotNull
    // throw a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideAppFileHelper(application), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public NfcPassportStorage get() {
    return provideNfcPassportStorage(module, applicationProvider.get());
  }
}
