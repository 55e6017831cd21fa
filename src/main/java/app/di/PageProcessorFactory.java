/*
 * Adapts SdkModule.providePageStorageProcessor into a Factory for the persistence PageProcessor.
 * The constructor or create() stores the module and five providers, and get() draws one value from
 * each. Those values pass through the static providePageProcessor, which invokes the module and
 * turns a null result into NullPointerException. The output feeds other factories in this set,
 * since PageDetectorFactory and PageManagerFactory both take a Provider of this same type.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.core.contourdetector.ContourDetector;
import io.gallero.sdk.persistence.DraftPageStorage;
import io.gallero.sdk.persistence.PageProcessor;
import io.gallero.sdk.persistence.PageStorage;
import io.gallero.sdk.persistence.PageStorageSettings;
import io.gallero.sdk.process.ImageFilterProcessor;
import javax.inject.Provider;

/**
 * Supplies io.gallero.sdk.persistence.PageProcessor, a different type from the
 * app.sdk.core.document.PageProcessor that ImageScannerFactory supplies. Swapping the import
 * changes which binding this factory serves.
 */
public final class PageProcessorFactory implements Factory<PageProcessor> {
  private final SdkModule module;
  private final Provider<ContourDetector> contourDetectorProvider;
  private final Provider<PageStorage> pageStorageProvider;
  private final Provider<DraftPageStorage> draftPageStorageProvider;
  private final Provider<PageStorageSettings> pageStorageSettingsProvider;
  /**
   * ImageFilterProcessor is the module's last argument, so its provider is resolved last. It is
   * never reached if an earlier provider throws.
   */
  private final Provider<ImageFilterProcessor> imageProcessorProvider;

  public PageProcessorFactory(SdkModule module,
      Provider<ContourDetector> contourDetectorProvider,
      Provider<PageStorage> pageStorageProvider,
      Provider<DraftPageStorage> draftPageStorageProvider,
      Provider<PageStorageSettings> pageStorageSettingsProvider,
      Provider<ImageFilterProcessor> imageProcessorProvider) {
    // The module is kept so get() can hand it to the static providePageProcessor.
    this.module = module;
    this.contourDetectorProvider = contourDetectorProvider;
    this.pageStorageProvider = pageStorageProvider;
    this.draftPageStorageProvider = draftPageStorageProvider;
    this.pageStorageSettingsProvider = pageStorageSettingsProvider;
    this.imageProcessorProvider = imageProcessorProvider;
  }

  public static PageProcessorFactory create(SdkModule module,
      Provider<ContourDetector> contourDetectorProvider,
      Provider<PageStorage> pageStorageProvider,
      Provider<DraftPageStorage> draftPageStorageProvider,
      Provider<PageStorageSettings> pageStorageSettingsProvider,
      Provider<ImageFilterProcessor> imageProcessorProvider) {
    // create() only wraps the constructor, and no provider is resolved until get().
    return new PageProcessorFactory(module, contourDetectorProvider, pageStorageProvider, draftPageStorageProvider, pageStorageSettingsProvider, imageProcessorProvider);
  }

  public static PageProcessor providePageProcessor(SdkModule instance,
      ContourDetector contourDetector, PageStorage pageStorage,
      DraftPageStorage draftPageStorage, PageStorageSettings pageStorageSettings,
      ImageFilterProcessor imageProcessor) {
    // Calls SdkModule.providePageStorageProcessor with ContourDetector, PageStorage,
    // DraftPageStorage, PageStorageSettings and ImageFilterProcessor, in that order. A null result
    // throws NullPointerException.
    return Preconditions.checkNotNull(instance.providePageStorageProcessor(contourDetector, pageStorage, draftPageStorage, pageStorageSettings, imageProcessor), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public PageProcessor get() {
    // Every get() resolves all five providers left to right, and nothing is kept between calls.
    return providePageProcessor(module, contourDetectorProvider.get(), pageStorageProvider.get(), draftPageStorageProvider.get(), pageStorageSettingsProvider.get(), imageProcessorProvider.get());
  }
}
