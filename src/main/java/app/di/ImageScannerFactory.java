/*
 * Dagger factory that builds an app.document.PageProcessor, the type named by the import, by
 * passing a Context, a PageManager, a ContourDetector and an ImageFilterProcessor to
 * SdkModule.providePageProcessor. The constructor or create stores the module and the four
 * providers. Each get() call pulls a value from every provider and hands them to the static
 * provideImageScanner, which rejects a null result. No instance is kept here, so each get()
 * returns whatever the module method returns on that call.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.content.Context;
import app.document.PageProcessor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.core.contourdetector.ContourDetector;
import io.gallero.sdk.persistence.PageManager;
import io.gallero.sdk.process.ImageFilterProcessor;
import javax.inject.Provider;

/**
 * Supplies app.sdk.core.document.PageProcessor, not the io.gallero.sdk.persistence type of the
 * same simple name that PageProcessorFactory supplies. The import decides which binding this is.
 */
public final class ImageScannerFactory implements Factory<PageProcessor> {
  private final SdkModule module;
  private final Provider<Context> contextProvider;
  private final Provider<PageManager> pageFileStorageProvider;
  private final Provider<ContourDetector> contourDetectorProvider;
  private final Provider<ImageFilterProcessor> imageProcessorProvider;

  public ImageScannerFactory(SdkModule module, Provider<Context> contextProvider,
      Provider<PageManager> pageFileStorageProvider,
      Provider<ContourDetector> contourDetectorProvider,
      Provider<ImageFilterProcessor> imageProcessorProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.pageFileStorageProvider = pageFileStorageProvider;
    this.contourDetectorProvider = contourDetectorProvider;
    this.imageProcessorProvider = imageProcessorProvider;
  }

  public static ImageScannerFactory create(SdkModule module, Provider<Context> contextProvider,
      Provider<PageManager> pageFileStorageProvider,
      Provider<ContourDetector> contourDetectorProvider,
      Provider<ImageFilterProcessor> imageProcessorProvider) {
    return new ImageScannerFactory(module, contextProvider, pageFileStorageProvider, contourDetectorProvider, imageProcessorProvider);
  }

  /**
   * Being static, this lets callers pass already resolved arguments and skip the providers.
   * Preconditions.checkNotNull throws a NullPointerException with the given message if
   * providePageProcessor returns null.
   */
  public static PageProcessor provideImageScanner(SdkModule instance, Context context,
      PageManager pageFileStorage, ContourDetector contourDetector,
      ImageFilterProcessor imageProcessor) {
    return Preconditions.checkNotNull(instance.providePageProcessor(context, pageFileStorage, contourDetector, imageProcessor), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public PageProcessor get() {
    // Java evaluates arguments left to right, so the providers are asked in this order: context,
    // page storage, contour detector, then image processor. If one of them throws, the later ones
    // are never asked.
    return provideImageScanner(module, contextProvider.get(), pageFileStorageProvider.get(), contourDetectorProvider.get(), imageProcessorProvider.get());
  }
}
