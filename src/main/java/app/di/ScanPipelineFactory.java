/*
 * Dagger factory that yields an OcrEngine from SdkModule.provideOcrDocumentComposer, which takes
 * six dependencies: a DocumentFileStore, a BlobDownloader, a TessOcrProcessor, a PdfComposer, a
 * SapManager and OcrSettings. Every get() resolves all six providers in that order and passes them
 * through the static provideScanPipeline. That method throws a NullPointerException if the module
 * returns null. This class keeps no instance, so each get() runs the module method again.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.blob.BlobDownloader;
import app.document.compose.PdfComposer;
import app.ocr.engine.OcrEngine;
import k.d.b.ocr.tess.OcrSettings;
import k.d.b.ocr.tess.TessOcrProcessor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import io.gallero.sdk.persistence.DocumentFileStore;
import javax.inject.Provider;

public final class ScanPipelineFactory implements Factory<OcrEngine> {
  private final SdkModule module;
  private final Provider<DocumentFileStore> documentStoreStrategyProvider;
  private final Provider<BlobDownloader> blobManagerProvider;
  /**
   * Supplies the TessOcrProcessor passed as the third argument of provideOcrDocumentComposer.
   */
  private final Provider<TessOcrProcessor> pdfRendererProvider;
  /**
   * Supplies the PdfComposer passed as the fourth argument.
   */
  private final Provider<PdfComposer> simpleComposerProvider;
  private final Provider<SapManager> sapManagerProvider;
  private final Provider<OcrSettings> ocrSettingsProvider;

  public ScanPipelineFactory(SdkModule module,
      Provider<DocumentFileStore> documentStoreStrategyProvider,
      Provider<BlobDownloader> blobManagerProvider, Provider<TessOcrProcessor> pdfRendererProvider,
      Provider<PdfComposer> simpleComposerProvider, Provider<SapManager> sapManagerProvider,
      Provider<OcrSettings> ocrSettingsProvider) {
    this.module = module;
    this.documentStoreStrategyProvider = documentStoreStrategyProvider;
    this.blobManagerProvider = blobManagerProvider;
    this.pdfRendererProvider = pdfRendererProvider;
    this.simpleComposerProvider = simpleComposerProvider;
    this.sapManagerProvider = sapManagerProvider;
    this.ocrSettingsProvider = ocrSettingsProvider;
  }

  public static ScanPipelineFactory create(SdkModule module,
      Provider<DocumentFileStore> documentStoreStrategyProvider,
      Provider<BlobDownloader> blobManagerProvider, Provider<TessOcrProcessor> pdfRendererProvider,
      Provider<PdfComposer> simpleComposerProvider, Provider<SapManager> sapManagerProvider,
      Provider<OcrSettings> ocrSettingsProvider) {
    return new ScanPipelineFactory(module, documentStoreStrategyProvider, blobManagerProvider, pdfRendererProvider, simpleComposerProvider, sapManagerProvider, ocrSettingsProvider);
  }

  public static OcrEngine provideScanPipeline(SdkModule instance,
      DocumentFileStore documentStoreStrategy, BlobDownloader blobManager,
      TessOcrProcessor pdfRenderer, PdfComposer simpleComposer, SapManager sapManager,
      OcrSettings ocrSettings) {
    return Preconditions.checkNotNull(instance.provideOcrDocumentComposer(documentStoreStrategy, blobManager, pdfRenderer, simpleComposer, sapManager, ocrSettings), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public OcrEngine get() {
    // All six providers are queried on every call, left to right. If one throws, the later ones
    // are not asked and the module method is never reached.
    return provideScanPipeline(module, documentStoreStrategyProvider.get(), blobManagerProvider.get(), pdfRendererProvider.get(), simpleComposerProvider.get(), sapManagerProvider.get(), ocrSettingsProvider.get());
  }
}
