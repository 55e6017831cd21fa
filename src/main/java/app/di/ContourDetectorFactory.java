/*
 * Supplies ContourDetector instances by passing a BlobDownloader to
 * SdkModule.provideContourDetector. Nothing is cached here, so each get() returns a new detector.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.blob.BlobDownloader;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.core.contourdetector.ContourDetector;
import javax.inject.Provider;

public final class ContourDetectorFactory implements Factory<ContourDetector> {
  private final SdkModule module;

  private final Provider<BlobDownloader> blobManagerProvider;

  public ContourDetectorFactory(SdkModule module,
      Provider<BlobDownloader> blobManagerProvider) {
    this.module = module;
    this.blobManagerProvider = blobManagerProvider;
  }

  @Override
  public ContourDetector get() {
    // Resolves blobManagerProvider on every call; AppComponent supplies an unscoped one.
    return provideContourDetector(module, blobManagerProvider.get());
  }

  public static ContourDetectorFactory create(SdkModule module,
      Provider<BlobDownloader> blobManagerProvider) {
    return new ContourDetectorFactory(module, blobManagerProvider);
  }

  public static ContourDetector provideContourDetector(SdkModule instance,
      BlobDownloader blobManager) {
    // If the module returns null, this throws NullPointerException with the message below instead
    // of returning it.
    return Preconditions.checkNotNull(instance.provideContourDetector(blobManager), "Cannot return null from a non-@Nullable @Provides method");
  }
}
