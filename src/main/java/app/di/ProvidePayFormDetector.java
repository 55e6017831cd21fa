/*
 * Dagger factory for PayFormDetector. Each get() resolves a SapManager and then a BlobDownloader
 * from their providers and passes both to SdkModule.providePayformRecognizer. A null from the
 * module throws a NullPointerException with a fixed message.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import javax.inject.Provider;
import app.blob.BlobDownloader;
import app.payform.PayFormDetector;

public final class ProvidePayFormDetector implements Factory<PayFormDetector>  {
  private final SdkModule module;

  private final Provider<SapManager> sapManagerProvider;

  private final Provider<BlobDownloader> blobManagerProvider;

  public ProvidePayFormDetector(SdkModule module,
      Provider<SapManager> sapManagerProvider, Provider<BlobDownloader> blobManagerProvider) {

    this.module = module;
    this.sapManagerProvider = sapManagerProvider;
    this.blobManagerProvider = blobManagerProvider;
  }

  public static ProvidePayFormDetector create(SdkModule module,
      Provider<SapManager> sapManagerProvider, Provider<BlobDownloader> blobManagerProvider) {
    return new ProvidePayFormDetector(module, sapManagerProvider, blobManagerProvider);
  }

  /**
   * Static form that takes dependencies already resolved; get() is exactly this call, fed from the
   * two providers.
   */
  public static PayFormDetector providePayFormDetector(SdkModule instance,
      SapManager sapManager, BlobDownloader blobManager) {
    return Preconditions.checkNotNull(instance.providePayformRecognizer(sapManager, blobManager), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public PayFormDetector get() {
    return providePayFormDetector(module, sapManagerProvider.get(), blobManagerProvider.get());
  }
}
