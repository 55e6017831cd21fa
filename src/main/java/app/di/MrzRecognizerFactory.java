/*
 * Dagger factory for MrzRecognizer: get() resolves a SapManager and a BlobDownloader from its
 * providers and passes them to SdkModule.provideMrzRecognizer. It fails with a
 * NullPointerException if that method returns null. Nothing is cached, so every get() runs the
 * module method again.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.blob.BlobDownloader;
import app.scanner.mrz.MrzRecognizer;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import javax.inject.Provider;

public final class MrzRecognizerFactory implements Factory<MrzRecognizer> {
  private final SdkModule module;
  private final Provider<SapManager> sapManagerProvider;
  private final Provider<BlobDownloader> blobManagerProvider;

  public MrzRecognizerFactory(SdkModule module, Provider<SapManager> sapManagerProvider,
      Provider<BlobDownloader> blobManagerProvider) {
    this.module = module;
    this.sapManagerProvider = sapManagerProvider;
    this.blobManagerProvider = blobManagerProvider;
  }

  public static MrzRecognizerFactory create(SdkModule module,
      Provider<SapManager> sapManagerProvider, Provider<BlobDownloader> blobManagerProvider) {
    return new MrzRecognizerFactory(module, sapManagerProvider, blobManagerProvider);
  }

  public static MrzRecognizer provideMrzRecognizer(SdkModule instance, SapManager sapManager,
      BlobDownloader blobManager) {
    return Preconditions.checkNotNull(instance.provideMrzRecognizer(sapManager, blobManager), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public MrzRecognizer get() {
    // Both providers are resolved on each call, SapManager first and then BlobDownloader, matching
    // the parameter order of provideMrzRecognizer.
    return provideMrzRecognizer(module, sapManagerProvider.get(), blobManagerProvider.get());
  }
}
