/*
 * Dagger factory for BarcodeImageCache: each get() takes the current Application from its provider
 * and passes it to SdkModule.provideStorageBridge. A null result throws a NullPointerException.
 * This class stores no result, so whether calls share one cache depends on the module and on any
 * scoping applied around this factory.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.persistence.BarcodeImageCache;
import javax.inject.Provider;

public final class ProvideBarcodeImageCache implements Factory<BarcodeImageCache>  {
  private final SdkModule module;

  private final Provider<Application> applicationProvider;

  public ProvideBarcodeImageCache(SdkModule module, Provider<Application> applicationProvider) {

    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static ProvideBarcodeImageCache create(SdkModule module,
      Provider<Application> applicationProvider) {
    return new ProvideBarcodeImageCache(module, applicationProvider);
  }

  /**
   * Static form for a caller that has already resolved the Application; get() is this call fed
   * from the provider.
   */
  public static BarcodeImageCache provideBarcodeImageCache(SdkModule instance,
      Application application) {
    return Preconditions.checkNotNull(instance.provideStorageBridge(application), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public BarcodeImageCache get() {
    return provideBarcodeImageCache(module, applicationProvider.get());
  }
}
