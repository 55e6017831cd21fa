/*
 * Dagger factory that assembles a ConfiguredOcrFactory from eight dependencies: a SapManager, a
 * TessOcrProcessor, document, directory and page storage, a PdfComposer, OCR settings and a bitmap
 * binarizer. Each get() resolves every provider once, in constructor order, and forwards the
 * values to SdkModule.provideOcrScanner. A null result throws a NullPointerException. This class
 * stores no result, so whether calls share objects depends on the module and the injected
 * providers. ProvideOcrEngine receives this type through a Lazy, which delays construction until
 * first use.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import io.gallero.sdk.persistence.DocumentFileStore;
import io.gallero.sdk.persistence.PageManager;
import io.gallero.sdk.persistence.SdkFileDirectories;
import javax.inject.Provider;
import app.document.compose.PdfComposer;
import k.d.b.ocr.tess.ConfiguredOcrFactory;
import k.d.b.ocr.tess.OcrSettings;
import k.d.b.ocr.tess.TessOcrProcessor;

public final class ProvideTextRecognizerFactory implements Factory<ConfiguredOcrFactory>  {
  private final SdkModule module;

  private final Provider<SapManager> sapManagerProvider;

  /**
   * Supplies the TessOcrProcessor that reaches provideOcrScanner as its second argument.
   */
  private final Provider<TessOcrProcessor> pdfRendererProvider;

  private final Provider<DocumentFileStore> documentStoreStrategyProvider;

  private final Provider<PdfComposer> simpleComposerProvider;

  private final Provider<SdkFileDirectories> blobStoreStrategyProvider;

  private final Provider<PageManager> pageFileStorageProvider;

  private final Provider<OcrSettings> ocrSettingsProvider;

  /**
   * ProvideBitmapBinarizer produces exactly this type and can serve as this provider.
   */
  private final Provider<TessOcrProcessor.BitmapBinarizer> bitmapBinarizerProvider;

  /**
   * The nine parameters are positional and must match the order used by create() and
   * provideTextRecognizerFactory. The storage dependencies all have distinct types, so an
   * accidental swap fails to compile instead of mixing them up.
   */
  public ProvideTextRecognizerFactory(SdkModule module,
      Provider<SapManager> sapManagerProvider, Provider<TessOcrProcessor> pdfRendererProvider,
      Provider<DocumentFileStore> documentStoreStrategyProvider,
      Provider<PdfComposer> simpleComposerProvider,
      Provider<SdkFileDirectories> blobStoreStrategyProvider,
      Provider<PageManager> pageFileStorageProvider, Provider<OcrSettings> ocrSettingsProvider,
      Provider<TessOcrProcessor.BitmapBinarizer> bitmapBinarizerProvider) {
    this.module = module;
    this.sapManagerProvider = sapManagerProvider;
    this.pdfRendererProvider = pdfRendererProvider;
    this.documentStoreStrategyProvider = documentStoreStrategyProvider;
    this.simpleComposerProvider = simpleComposerProvider;
    this.blobStoreStrategyProvider = blobStoreStrategyProvider;
    this.pageFileStorageProvider = pageFileStorageProvider;
    this.ocrSettingsProvider = ocrSettingsProvider;
    this.bitmapBinarizerProvider = bitmapBinarizerProvider;
  }

  public static ProvideTextRecognizerFactory create(SdkModule module,
      Provider<SapManager> sapManagerProvider, Provider<TessOcrProcessor> pdfRendererProvider,
      Provider<DocumentFileStore> documentStoreStrategyProvider,
      Provider<PdfComposer> simpleComposerProvider,
      Provider<SdkFileDirectories> blobStoreStrategyProvider,
      Provider<PageManager> pageFileStorageProvider, Provider<OcrSettings> ocrSettingsProvider,
      Provider<TessOcrProcessor.BitmapBinarizer> bitmapBinarizerProvider) {
    return new ProvideTextRecognizerFactory(module, sapManagerProvider, pdfRendererProvider, documentStoreStrategyProvider, simpleComposerProvider, blobStoreStrategyProvider, pageFileStorageProvider, ocrSettingsProvider, bitmapBinarizerProvider);
  }

  /**
   * Parameter order mirrors the argument list passed to provideOcrScanner. This static form lets a
   * caller with resolved values skip the providers.
   */
  public static ConfiguredOcrFactory provideTextRecognizerFactory(SdkModule instance,
      SapManager sapManager, TessOcrProcessor pdfRenderer, DocumentFileStore documentStoreStrategy,
      PdfComposer simpleComposer, SdkFileDirectories blobStoreStrategy,
      PageManager pageFileStorage, OcrSettings ocrSettings, TessOcrProcessor.BitmapBinarizer bitmapBinarizer) {
    return Preconditions.checkNotNull(instance.provideOcrScanner(sapManager, pdfRenderer, documentStoreStrategy, simpleComposer, blobStoreStrategy, pageFileStorage, ocrSettings, bitmapBinarizer), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public ConfiguredOcrFactory get() {
    // Every provider's get() runs here in declaration order on each call, so any expensive
    // construction behind an unscoped provider is repeated every time.
    return provideTextRecognizerFactory(module, sapManagerProvider.get(), pdfRendererProvider.get(), documentStoreStrategyProvider.get(), simpleComposerProvider.get(), blobStoreStrategyProvider.get(), pageFileStorageProvider.get(), ocrSettingsProvider.get(), bitmapBinarizerProvider.get());
  }
}
