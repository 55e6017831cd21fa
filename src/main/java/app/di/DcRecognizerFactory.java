/*
 * Wraps SdkModule.provideBrireZaRecognizer as a Provider of DcRecognizer. get() pulls a
 * SapManager, then a BlobDownloader, from the stored providers and hands them to
 * provideDcRecognizer, which returns the module's result after its null check.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.blob.BlobDownloader;
import app.brireza.DcRecognizer;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import javax.inject.Provider;

/**
 * Binding for DcRecognizer, built by provideBrireZaRecognizer. Unscoped here, but the
 * component wraps it in DoubleCheck, giving one recognizer per component.
 */
public final class DcRecognizerFactory implements Factory<DcRecognizer> {
  private final SdkModule module;

  private final Provider<SapManager> sapManagerProvider;

  private final Provider<BlobDownloader> blobManagerProvider;

  public DcRecognizerFactory(SdkModule module, Provider<SapManager> sapManagerProvider,
      Provider<BlobDownloader> blobManagerProvider) {
    this.module = module;
    this.sapManagerProvider = sapManagerProvider;
    this.blobManagerProvider = blobManagerProvider;
  }

  /**
   * Each call resolves both providers again and reaches the module again; this class keeps no
   * result between calls.
   */
  @Override
  public DcRecognizer get() {
    return provideDcRecognizer(module, sapManagerProvider.get(), blobManagerProvider.get());
  }

  /**
   * Same as the constructor; the provider arguments are stored unchecked and are only invoked when
   * get() runs.
   */
  public static DcRecognizerFactory create(SdkModule module,
      Provider<SapManager> sapManagerProvider, Provider<BlobDownloader> blobManagerProvider) {
    return new DcRecognizerFactory(module, sapManagerProvider, blobManagerProvider);
  }

  public static DcRecognizer provideDcRecognizer(SdkModule instance,
      SapManager sapManager, BlobDownloader blobManager) {
    // A null recognizer from the module throws NullPointerException.
    return Preconditions.checkNotNull(instance.provideBrireZaRecognizer(sapManager, blobManager), "Cannot return null from a non-@Nullable @Provides method");
  }
}
