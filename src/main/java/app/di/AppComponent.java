/*
 * Holds the SDK's dependency graph. Builder collects the Android, SDK and page-storage modules,
 * and the private constructor stores the SDK module and then calls initialize(), which links the
 * Provider fields in dependency order. Scoped bindings sit behind DoubleCheck.provider, so their
 * getters hand out one shared instance per component. The other getters call static factory
 * methods directly and build a fresh object graph on each call, often through the private create*
 * helpers that several of them share. A Provider field passed as an argument in initialize() has
 * to be assigned already, either on an earlier line or inline in the same expression.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import app.battery.BatteryStatus;
import app.bitmap.BitmapCache;
import app.barcode.BarcodeDetector;
import app.blob.BlobDownloader;
import app.blob.BlobInventory;
import k.d.b.cheque.ChequeScanner;
import app.sdk.core.detector.DetectorProvider;
import app.brireza.DcRecognizer;
import app.document.DocumentProcessor;
import app.document.ItemProcessor;
import app.document.PageProcessor;
import app.document.compose.ComposerSelector;
import app.document.compose.JpegPageComposer;
import app.document.compose.PdfComposer;
import app.document.draft.DraftExtractor;
import app.document.draft.MultiDraftExtractor;
import app.document.draft.SingleDraftExtractor;
import app.healthcard.scanner.HealthCardScanner;
import app.image.binarize.BinarizingProcessor;
import app.image.binarize.BinarizingProcessorFactory;
import app.ocr.orientation.TextOrientationDetector;
import app.ocr.pages.PageOcrProcessor;
import app.ocr.result.OcrEngine;
import k.d.b.ocr.tess.ConfiguredOcrFactory;
import k.d.b.ocr.tess.OcrSettings;
import k.d.b.ocr.tess.TessOcrProcessor;
import app.passport.PassportNfcReader;
import app.payform.PayFormDetector;
import app.ocr.blobs.OcrBlobLocation;
import app.scanner.mrz.MrzRecognizer;
import k.d.b.storage.IdCardStorage;
import k.d.b.storage.NfcPassportStorage;
import app.tiffwriter.TiffWriter;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import io.gallero.sdk.core.contourdetector.ContourDetector;
import io.gallero.sdk.entity.Document;
import javax.inject.Provider;

public final class AppComponent implements SdkComponent {
  /**
   * Not wrapped in DoubleCheck. It takes the context, document file store, SDK directories, the
   * scoped page manager and the bitmap binarizer provider.
   */
  private Provider<TessOcrProcessor> tessOcrProcessorProvider;

  /**
   * Scoped, so the Tess processor, the scan pipeline and the configured OCR factory all resolve
   * the same settings object.
   */
  private Provider<OcrSettings> ocrSettingsProvider;

  /**
   * Built by ScanPipelineFactory; within this class it is read only as an input to
   * p2ComposerFactoryProvider.
   */
  private Provider<app.ocr.engine.OcrEngine> documentDetectorProvider;

  /**
   * Unscoped; createComposer() wraps it in a new DoubleCheck.lazy on every call, so each composer
   * factory memoizes its own selector.
   */
  private Provider<io.gallero.sdk.process.composer.DocumentComposerSelector> p2ComposerFactoryProvider;

  /**
   * Unscoped; createTextRecognizer() defers it behind a Lazy, and textRecognitionProvider receives
   * it as a provider.
   */
  private Provider<ConfiguredOcrFactory> configuredOcrFactoryProvider;

  private Provider<PayFormDetector> payFormDetectorProvider;

  private Provider<io.gallero.sdk.process.BlurEstimator> blurEstimatorProvider;

  /**
   * Built from the SapManager alone, with no blob downloader, the same as multiObjectProvider.
   */
  private Provider<BarcodeDetector> barcodeDetectorProvider;

  /**
   * Scoped like the other recognizers wired from sapManagerProvider and blobDownloaderProvider:
   * the first get() builds it, and later calls return that instance.
   */
  private Provider<MrzRecognizer> mrzRecognizerProvider;

  private Provider<TextOrientationDetector> textOrientationDetectorProvider;

  private Provider<DcRecognizer> dcRecognizerProvider;

  private Provider<ChequeScanner> chequeScannerProvider;

  private Provider<HealthCardScanner> healthCardScannerProvider;

  private Provider<DetectorProvider> detectorProvider;

  private Provider<io.gallero.multipleobjectsscanner.MultipleObjectsDetector> multiObjectProvider;

  /**
   * Unscoped and read only by textProcessorProvider. getOcrEngine() builds its engine through
   * createTextRecognizer() instead.
   */
  private Provider<OcrEngine> textRecognitionProvider;

  /**
   * Unscoped; its only consumer is pageOcrProcessorProvider.
   */
  private Provider<k.d.b.ocr.OcrEngine> textProcessorProvider;

  /**
   * ImageScannerFactory output that feeds pageOcrProcessorProvider. getDocumentPageProcessor()
   * builds its own scanner rather than reading this field.
   */
  private Provider<PageProcessor> pageProcessorProvider;

  private Provider<PageOcrProcessor> pageOcrProcessorProvider;

  private Provider<io.gallero.sdk.idcardscanner.IdCardScanner> idCardProvider;

  private Provider<PassportNfcReader> passportReaderProvider;

  /**
   * Assigned inline inside the sapManagerProvider expression in initialize(), so it is set before
   * ProvideSapManager.create reads it.
   */
  private Provider<Application> applicationProvider;

  /**
   * Scoped and handed to most recognizers and composers, so they all share one SapManager per
   * component.
   */
  private Provider<SapManager> sapManagerProvider;

  private Provider<Context> contextProvider;

  /**
   * Scoped SharedPreferences source shared by the file store, blob location, SDK directories and
   * both draft extractors.
   */
  private Provider<SharedPreferences> applicationSettingsProvider;

  /**
   * Read only once, as the input of bitmapCacheProvider, which assigns it inline.
   */
  private Provider<ActivityManager> activityManagerProvider;

  /**
   * Scoped, so every processor from getDocumentProcessor() receives the same cache.
   */
  private Provider<BitmapCache> bitmapCacheProvider;

  /**
   * Unscoped provider for the bindings wired in initialize(). The getters instead call
   * createDocumentFileStore(), which reaches the same module method directly.
   */
  private Provider<io.gallero.sdk.persistence.DocumentFileStore> documentFileStoreProvider;

  /**
   * Unscoped; it feeds the blob inventory, blob downloader, Tess processor and configured OCR
   * factory providers.
   */
  private Provider<io.gallero.sdk.persistence.SdkFileDirectories> sdkFileDirectoriesProvider;

  private Provider<AssetManager> assetManagerProvider;

  /**
   * Used only inside initialize() for blobInventoryProvider. The getters build their own location
   * with createSettingsStore().
   */
  private Provider<OcrBlobLocation> ocrBlobLocationProvider;

  private Provider<BlobInventory> blobInventoryProvider;

  /**
   * getBlobDownloader() never reads this field; it rebuilds the chain through createBlobStore()
   * and getBlobInventory().
   */
  private Provider<BlobDownloader> blobDownloaderProvider;

  /**
   * Unscoped input to providesPageStorageProvider and pageProcessorProvider.
   */
  private Provider<ContourDetector> contourDetectorProvider;

  /**
   * Scoped and assigned inline in the pageStorageProvider expression. The draft storage and page
   * processor bindings then reuse it.
   */
  private Provider<io.gallero.sdk.persistence.PageStorageSettings> pageStorageSettingsProvider;

  private Provider<io.gallero.sdk.persistence.PageStorage> pageStorageProvider;

  private Provider<io.gallero.sdk.persistence.DraftPageStorage> draftPageStorageProvider;

  private Provider<io.gallero.sdk.process.ImageFilterProcessor> imageFilterProcessorProvider;

  private Provider<io.gallero.sdk.persistence.PageProcessor> providesPageStorageProvider;

  /**
   * Scoped controller shared by the composers, the OCR processors, the image scanner and
   * getPageStorageController().
   */
  private Provider<io.gallero.sdk.persistence.PageManager> pageManagerProvider;

  private Provider<PdfComposer> pdfComposerProvider;

  private Provider<JpegPageComposer> jpegPageComposerProvider;

  /**
   * Combines the PDF and JPEG composer providers and is resolved lazily by createComposer().
   */
  private Provider<ComposerSelector> composerSelectorProvider;

  /**
   * Unscoped; its only consumer is p2ComposerFactoryProvider.
   */
  private Provider<BatteryStatus> batteryStatusProvider;

  private Provider<BinarizingProcessor> binarizingProcessorProvider;

  /**
   * Unscoped and shared as a provider by tessOcrProcessorProvider and
   * configuredOcrFactoryProvider.
   */
  private Provider<TessOcrProcessor.BitmapBinarizer> bitmapBinarizerProvider;

  /**
   * The same module object that initialize() receives. The getters and create* helpers that call
   * static provide methods read it, so the constructor sets it first.
   */
  private final SdkModule sdkModule;

  /**
   * The extractor gets its document store from its own module call through
   * createDocumentFileStore(), not from documentFileStoreProvider.
   */
  private SingleDraftExtractor createPageStorageSettings() {
    // Its only caller is createProcessor(), so every extractor built here gets its own new file
    // store.
    return SingleDraftExtractorFactory.provideSingleDraftExtractor(sdkModule, createDocumentFileStore(), this.applicationSettingsProvider.get());
  }

  private MultiDraftExtractor createPageStorageCache() {
    // New per call, built only from the SharedPreferences, unlike createPageStorageSettings(),
    // which also takes a document file store.
    return MultiDraftExtractorFactory.provideMultiDraftExtractor(sdkModule, this.applicationSettingsProvider.get());
  }

  private io.gallero.sdk.persistence.DocumentFileStore createDocumentFileStore() {
    // Each call makes a new store. getDocumentProcessor(), getDocumentStorage(),
    // createDocumentStore() and createPageStorageSettings() all come through here rather than
    // through documentFileStoreProvider.
    return DocumentFileStoreFactory.provideDocumentFileStore(sdkModule, this.contextProvider.get(), this.applicationSettingsProvider.get());
  }

  private app.document.compose.ComposerFactory createComposer() {
    // Both selector providers get new DoubleCheck.lazy wrappers, so neither selector is resolved
    // here. Each is created at most once, on the first get() of its own Lazy.
    return SapComposerFactory.provideComposer(sdkModule, this.sapManagerProvider.get(), DoubleCheck.lazy(this.composerSelectorProvider), DoubleCheck.lazy(this.p2ComposerFactoryProvider));
  }

  @Override
  public DocumentProcessor getDocumentProcessor() {
    // A new processor per call. For example, one call creates two document file stores, one passed
    // directly and one inside createDocumentStore(), plus a new composer factory. The SapManager
    // and bitmap cache are the scoped shared ones.
    return DocumentProcessorFactory.provideDocumentProcessor(sdkModule, this.sapManagerProvider.get(), createDocumentFileStore(), this.bitmapCacheProvider.get(), createComposer(), createDocumentStore());
  }

  private DraftExtractor createProcessor() {
    // Joins a new single extractor and a new multi extractor. One call makes one file-store module
    // call, through createPageStorageSettings().
    return DraftExtractorFactory.provideDraftExtractor(sdkModule, createPageStorageSettings(), createPageStorageCache());
  }

  private OcrBlobLocation createSettingsStore() {
    // New per call, from the SharedPreferences; getBlobInventory() reads one for each inventory it
    // builds.
    return OcrBlobLocationFactory.proxyProvideOcrBlobLocation(sdkModule, this.applicationSettingsProvider.get());
  }

  private io.gallero.sdk.persistence.SdkFileDirectories createBlobStore() {
    // New per call, from the Application and the SharedPreferences.
    return SdkFileDirectoriesFactory.proxyProvideSdkFileDirectories(sdkModule, this.applicationProvider.get(), this.applicationSettingsProvider.get());
  }

  private ItemProcessor<Document> createDocumentStore() {
    // Wraps a new document file store; getDocumentProcessor() is the only caller.
    return ProcessorMonitorFactory.provideProcessorMonitor(sdkModule, createDocumentFileStore());
  }

  private OcrEngine createTextRecognizer() {
    // configuredOcrFactoryProvider is unscoped and gets a new Lazy here on each call. The OCR
    // factory is built only when the engine calls get(), and at most once per engine.
    return ProvideOcrEngine.provideOcrEngine(sdkModule, this.sapManagerProvider.get(), DoubleCheck.lazy(this.configuredOcrFactoryProvider));
  }

  @Override
  public io.gallero.sdk.persistence.BarcodeImageCache getBarcodeImageCache() {
    // Not scoped: each call asks the module for a new cache built from the Application.
    return ProvideBarcodeImageCache.provideBarcodeImageCache(sdkModule, this.applicationProvider.get());
  }

  @Override
  public io.gallero.sdk.persistence.storage.DocumentStorage getDocumentStorage() {
    // The page storage object comes from getPageProcessor(), a module call separate from the one
    // made inside pageManagerProvider.
    return DocumentStorageFactory.provideDocumentStorage(sdkModule, createDocumentFileStore(), getPageProcessor());
  }

  @Override
  public k.d.b.ocr.OcrEngine getOcrEngine() {
    // Builds a new recognizer and OCR engine per call, unlike the recognizer that the scoped
    // pageOcrProcessorProvider resolves once.
    return OpticalCharacterRecognizerFactory.provideOpticalCharacterRecognizer(sdkModule, this.contextProvider.get(), this.sapManagerProvider.get(), createTextRecognizer(), getBlobDownloader(), this.pageManagerProvider.get());
  }

  @Override
  public BlobInventory getBlobInventory() {
    // Each call builds new SDK directories and a new blob location before asking the module for
    // the inventory; only the AssetManager is the scoped shared one.
    return ProvideBlobInventory.provideBlobInventory(sdkModule, createBlobStore(), createSettingsStore(), this.assetManagerProvider.get());
  }

  @Override
  public Application getApplication() {
    // Scoped; every call returns the instance created on the first call.
    return this.applicationProvider.get();
  }

  @Override
  public BarcodeDetector getBarcodeDetector() {
    return this.barcodeDetectorProvider.get();
  }

  @Override
  public io.gallero.sdk.process.PdfCreator getPdfCreator() {
    // Builds the whole pipeline per call. One call reaches
    // DocumentFileStoreFactory.provideDocumentStore four times: via createProcessor(),
    // getDocumentProcessor(), createDocumentStore() and getDocumentStorage().
    return PdfCreatorFactory.providePdfCreator(sdkModule, this.contextProvider.get(), createProcessor(), getDocumentProcessor(), this.pageManagerProvider.get(), getDocumentStorage(), this.sapManagerProvider.get());
  }

  @Override
  public HealthCardScanner getHealthCardScanner() {
    return this.healthCardScannerProvider.get();
  }

  @Override
  public PassportNfcReader getPassportNfcReader() {
    return this.passportReaderProvider.get();
  }

  @Override
  public DcRecognizer getDcRecognizer() {
    return this.dcRecognizerProvider.get();
  }

  @Override
  public io.gallero.sdk.persistence.PageStorageSettings getPageStorageSettings() {
    return this.pageStorageSettingsProvider.get();
  }

  @Override
  public SapManager getSapManager() {
    // The same instance that the recognizers and composers were wired with in initialize().
    return this.sapManagerProvider.get();
  }

  @Override
  public ChequeScanner getChequeScanner() {
    return this.chequeScannerProvider.get();
  }

  @Override
  public io.gallero.multipleobjectsscanner.MultipleObjectsDetector getMultipleObjectsScanner() {
    return this.multiObjectProvider.get();
  }

  @Override
  public io.gallero.sdk.persistence.PageStorage getPageStorage() {
    // Scoped; the same PageStorage is given to the page storage controller and to each processor
    // from getPageProcessor().
    return this.pageStorageProvider.get();
  }

  @Override
  public BlobDownloader getBlobDownloader() {
    // getBlobInventory() calls createBlobStore() itself, so one call here makes two blob-store
    // module calls.
    return BlobDownloaderFactory.proxyProvideBlobDownloader(sdkModule, createBlobStore(), this.assetManagerProvider.get(), getBlobInventory());
  }

  @Override
  public PageProcessor getDocumentPageProcessor() {
    // A new scanner per call, built on a new contour detector. It does not use
    // pageProcessorProvider, the scanner that feeds the OCR processor.
    return ImageScannerFactory.provideImageScanner(sdkModule, this.contextProvider.get(), this.pageManagerProvider.get(), getContourDetector(), this.imageFilterProcessorProvider.get());
  }

  @Override
  public Context getContext() {
    return this.contextProvider.get();
  }

  @Override
  public io.gallero.sdk.persistence.DraftPageStorage getPageStorageProcessor() {
    return this.draftPageStorageProvider.get();
  }

  @Override
  public ContourDetector getContourDetector() {
    // getBlobDownloader() is unscoped, so each detector is built on a newly created blob downloader
    // chain.
    return ContourDetectorFactory.provideContourDetector(sdkModule, getBlobDownloader());
  }

  @Override
  public io.gallero.sdk.process.ImageFilterProcessor getImageFilterProcessor() {
    return this.imageFilterProcessorProvider.get();
  }

  @Override
  public io.gallero.sdk.persistence.PageProcessor getPageProcessor() {
    // A new processor per call with a new contour detector. The page storage, draft storage,
    // settings and filter processor are the scoped instances, so all processors built here share
    // those objects.
    return PageProcessorFactory.providePageProcessor(sdkModule, getContourDetector(), this.pageStorageProvider.get(), this.draftPageStorageProvider.get(), this.pageStorageSettingsProvider.get(), this.imageFilterProcessorProvider.get());
  }

  @Override
  public PageOcrProcessor getPageOcrProcessor() {
    // Scoped, so this returns one processor for the component's lifetime.
    return this.pageOcrProcessorProvider.get();
  }

  @Override
  public TextOrientationDetector getTextOrientationDetector() {
    return this.textOrientationDetectorProvider.get();
  }

  @Override
  public DetectorProvider getDetectorProvider() {
    return this.detectorProvider.get();
  }

  @Override
  public MrzRecognizer getMrzRecognizer() {
    return this.mrzRecognizerProvider.get();
  }

  @Override
  public PayFormDetector getPayFormDetector() {
    return this.payFormDetectorProvider.get();
  }

  @Override
  public IdCardStorage getIdCardStorage() {
    // New per call, built from the Application.
    return IdCardStorageFactory.provideIdCardStorage(sdkModule, this.applicationProvider.get());
  }

  @Override
  public TiffWriter getTiffWriter() {
    // Takes nothing beyond the module and returns a new writer on each call.
    return TiffWriterFactory.provideTiffWriter(sdkModule);
  }

  @Override
  public io.gallero.sdk.persistence.PageManager getPageStorageController() {
    // The scoped controller that the composers and OCR processors were built with.
    return this.pageManagerProvider.get();
  }

  @Override
  public io.gallero.sdk.idcardscanner.IdCardScanner getIdCardScanner() {
    return this.idCardProvider.get();
  }

  @Override
  public io.gallero.sdk.generictext.GenericTextRecognizer getGenericTextProcessor() {
    // Each call gives the recognizer a new blob-downloader chain while sharing the scoped
    // SapManager.
    return GenericTextFactory.provideGenericText(sdkModule, this.sapManagerProvider.get(), getBlobDownloader());
  }

  @Override
  public NfcPassportStorage getNfcPassportStorage() {
    // New per call, built from the Application.
    return NfcPassportStorageFactory.provideNfcPassportStorage(sdkModule, this.applicationProvider.get());
  }

  @Override
  public io.gallero.sdk.persistence.PageDetector getPageDetector() {
    // Each call builds a full new page processor, and with it a new contour detector and
    // blob-downloader chain.
    return PageDetectorFactory.providePageDetector(sdkModule, getPageProcessor());
  }

  @Override
  public io.gallero.sdk.process.BlurEstimator getBlurEstimator() {
    return this.blurEstimatorProvider.get();
  }

  // Wires the provider graph; scoped bindings are wrapped in DoubleCheck.
  private void initialize(final AndroidServicesModule androidModuleParam,
      final SdkModule galleroSdkModuleParam, final PageStorageModule sdkStorageModuleParam) {
    // applicationProvider is assigned inside the argument list, so it holds its value before
    // ProvideSapManager.create runs and before any later line reads it.
    this.sapManagerProvider = DoubleCheck.provider(ProvideSapManager.create(galleroSdkModuleParam, this.applicationProvider = DoubleCheck.provider(ProvideApplication.create(androidModuleParam))));
    this.contextProvider = DoubleCheck.provider(ContextFactory.create(androidModuleParam));
    this.applicationSettingsProvider = DoubleCheck.provider(SharedPreferencesFactory.create(androidModuleParam));
    // activityManagerProvider is assigned inline in the same way; no other binding reads it.
    this.bitmapCacheProvider = DoubleCheck.provider(BitmapLruCacheFactory.create(galleroSdkModuleParam, this.activityManagerProvider = DoubleCheck.provider(ProvideActivityManager.create(androidModuleParam))));
    // Left unscoped. It needs contextProvider and applicationSettingsProvider from the lines
    // above.
    this.documentFileStoreProvider = DocumentFileStoreFactory.create(galleroSdkModuleParam, this.contextProvider, this.applicationSettingsProvider);
    this.sdkFileDirectoriesProvider = SdkFileDirectoriesFactory.create(galleroSdkModuleParam, this.applicationProvider, this.applicationSettingsProvider);
    this.assetManagerProvider = DoubleCheck.provider(ProvideAssetManager.create(androidModuleParam));
    this.ocrBlobLocationProvider = OcrBlobLocationFactory.create(galleroSdkModuleParam, this.applicationSettingsProvider);
    // Reads sdkFileDirectoriesProvider, ocrBlobLocationProvider and assetManagerProvider, so all
    // three must be assigned before this line.
    this.blobInventoryProvider = ProvideBlobInventory.create(galleroSdkModuleParam, this.sdkFileDirectoriesProvider, this.ocrBlobLocationProvider, this.assetManagerProvider);
    // blobDownloaderProvider is unscoped and set here. The process provider and every recognizer
    // below need it assigned first.
    this.contourDetectorProvider = ContourDetectorFactory.create(galleroSdkModuleParam, this.blobDownloaderProvider = BlobDownloaderFactory.create(galleroSdkModuleParam, this.sdkFileDirectoriesProvider, this.assetManagerProvider, this.blobInventoryProvider));
    // pageStorageSettingsProvider is assigned inline here, and the draft storage and page
    // processor bindings below reuse it.
    this.pageStorageProvider = DoubleCheck.provider(PageStorageFactory.create(sdkStorageModuleParam, this.pageStorageSettingsProvider = DoubleCheck.provider(PageStorageSettingsFactory.create(sdkStorageModuleParam))));
    this.draftPageStorageProvider = DoubleCheck.provider(DraftPageStorageFactory.create(sdkStorageModuleParam, this.pageStorageSettingsProvider));
    // Scoped even though blobDownloaderProvider is not, so there is one filter processor per
    // component.
    this.imageFilterProcessorProvider = DoubleCheck.provider(ImageFilterProcessorFactory.create(galleroSdkModuleParam, this.blobDownloaderProvider));
    // providesPageStorageProvider is unscoped, but here it feeds only the scoped controller, so
    // that controller is built once with a single PageProcessor.
    this.pageManagerProvider = DoubleCheck.provider(PageManagerFactory.create(sdkStorageModuleParam, this.providesPageStorageProvider = PageProcessorFactory.create(galleroSdkModuleParam, this.contourDetectorProvider, this.pageStorageProvider, this.draftPageStorageProvider, this.pageStorageSettingsProvider, this.imageFilterProcessorProvider), this.pageStorageProvider));
    this.pdfComposerProvider = PdfComposerFactory.create(galleroSdkModuleParam, this.documentFileStoreProvider, this.pageManagerProvider);
    this.jpegPageComposerProvider = JpegComposerFactory.create(galleroSdkModuleParam, this.documentFileStoreProvider, this.pageManagerProvider);
    // Takes both composer providers, so it must come after the PDF and JPEG assignments.
    this.composerSelectorProvider = ComposerSelectorFactory.create(galleroSdkModuleParam, this.pdfComposerProvider, this.jpegPageComposerProvider);
    // Fully qualified because app.battery.ContextFactory is a different class from the app.di
    // ContextFactory that builds contextProvider.
    this.batteryStatusProvider = app.battery.ContextFactory.create(this.contextProvider);
    // binarizingProcessorProvider is assigned inline. It and bitmapBinarizerProvider are both
    // unscoped.
    this.bitmapBinarizerProvider = ProvideBitmapBinarizer.create(galleroSdkModuleParam, this.binarizingProcessorProvider = BinarizingProcessorFactory.create(this.imageFilterProcessorProvider));
    // Needs bitmapBinarizerProvider and pageManagerProvider, both assigned above.
    this.tessOcrProcessorProvider = TessOcrProcessorFactory.create(galleroSdkModuleParam, this.contextProvider, this.documentFileStoreProvider, this.sdkFileDirectoriesProvider, this.pageManagerProvider, this.bitmapBinarizerProvider);
    this.ocrSettingsProvider = DoubleCheck.provider(OcrSettingsFactory.create(galleroSdkModuleParam));
    // Uses ocrSettingsProvider, so the settings must be assigned on the line before.
    this.documentDetectorProvider = ScanPipelineFactory.create(galleroSdkModuleParam, this.documentFileStoreProvider, this.blobDownloaderProvider, this.tessOcrProcessorProvider, this.pdfComposerProvider, this.sapManagerProvider, this.ocrSettingsProvider);
    // This DocumentProcessorFactory differs from the unqualified one that getDocumentProcessor()
    // calls.
    this.p2ComposerFactoryProvider = io.gallero.sdk.process.composer.DocumentProcessorFactory.create(this.batteryStatusProvider, this.documentDetectorProvider, this.pdfComposerProvider, this.jpegPageComposerProvider);
    // Must be assigned before textRecognitionProvider, which takes it on a later line.
    this.configuredOcrFactoryProvider = ProvideTextRecognizerFactory.create(galleroSdkModuleParam, this.sapManagerProvider, this.tessOcrProcessorProvider, this.documentFileStoreProvider, this.pdfComposerProvider, this.sdkFileDirectoriesProvider, this.pageManagerProvider, this.ocrSettingsProvider, this.bitmapBinarizerProvider);
    this.payFormDetectorProvider = DoubleCheck.provider(ProvidePayFormDetector.create(galleroSdkModuleParam, this.sapManagerProvider, this.blobDownloaderProvider));
    this.blurEstimatorProvider = DoubleCheck.provider(BlurEstimatorFactory.create(galleroSdkModuleParam, this.sapManagerProvider, this.blobDownloaderProvider));
    this.barcodeDetectorProvider = DoubleCheck.provider(BarcodeDetectorFactory.create(galleroSdkModuleParam, this.sapManagerProvider));
    this.mrzRecognizerProvider = DoubleCheck.provider(MrzRecognizerFactory.create(galleroSdkModuleParam, this.sapManagerProvider, this.blobDownloaderProvider));
    this.textOrientationDetectorProvider = DoubleCheck.provider(TextOrientationDetectorFactory.create(galleroSdkModuleParam, this.sapManagerProvider, this.blobDownloaderProvider));
    this.dcRecognizerProvider = DoubleCheck.provider(DcRecognizerFactory.create(galleroSdkModuleParam, this.sapManagerProvider, this.blobDownloaderProvider));
    this.chequeScannerProvider = DoubleCheck.provider(ChequeScannerFactory.create(galleroSdkModuleParam, this.sapManagerProvider, this.blobDownloaderProvider));
    this.healthCardScannerProvider = DoubleCheck.provider(HealthCardScannerFactory.create(galleroSdkModuleParam, this.sapManagerProvider, this.blobDownloaderProvider));
    this.detectorProvider = DoubleCheck.provider(DetectorProviderFactory.create(galleroSdkModuleParam, this.sapManagerProvider, this.blobDownloaderProvider));
    this.multiObjectProvider = DoubleCheck.provider(MultipleObjectsDetectorFactory.create(galleroSdkModuleParam, this.sapManagerProvider));
    // Order matters here: this must precede textProcessorProvider, which must precede
    // pageOcrProcessorProvider.
    this.textRecognitionProvider = ProvideOcrEngine.create(galleroSdkModuleParam, this.sapManagerProvider, this.configuredOcrFactoryProvider);
    this.textProcessorProvider = OpticalCharacterRecognizerFactory.create(galleroSdkModuleParam, this.contextProvider, this.sapManagerProvider, this.textRecognitionProvider, this.blobDownloaderProvider, this.pageManagerProvider);
    // Must be set before pageOcrProcessorProvider reads it. It also needs contourDetectorProvider
    // and imageFilterProcessorProvider from above.
    this.pageProcessorProvider = ImageScannerFactory.create(galleroSdkModuleParam, this.contextProvider, this.pageManagerProvider, this.contourDetectorProvider, this.imageFilterProcessorProvider);
    // The scoped processor resolves textProcessorProvider once, so it keeps one recognizer while
    // getOcrEngine() makes new ones.
    this.pageOcrProcessorProvider = DoubleCheck.provider(PageOcrProcessorFactory.create(galleroSdkModuleParam, this.textProcessorProvider, this.pageManagerProvider, this.pageProcessorProvider, this.textOrientationDetectorProvider));
    this.idCardProvider = DoubleCheck.provider(IdCardScannerFactory.create(galleroSdkModuleParam, this.sapManagerProvider, this.blobDownloaderProvider));
    // Built from the module alone, with no other provider.
    this.passportReaderProvider = DoubleCheck.provider(PassportNfcReaderFactory.create(galleroSdkModuleParam));
  }

  public static Builder builder() {
    // Returns a new Builder each call, so builders are never shared.
    return new Builder();
  }

  private AppComponent(AndroidServicesModule androidModuleParam, SdkModule galleroSdkModuleParam,
      PageStorageModule sdkStorageModuleParam) {
    // Stored before initialize() runs so the getters' direct module calls have it; initialize()
    // receives the same object as a parameter.
    this.sdkModule = galleroSdkModuleParam;

    initialize(androidModuleParam, galleroSdkModuleParam, sdkStorageModuleParam);
  }

  /**
   * androidModule and sdkStorageModule are required. galleroSdkModule is optional and defaults in
   * build().
   */
  public static final class Builder {
    /**
     * Required; build() throws if it is still unset.
     */
    private AndroidServicesModule androidModule;

    /**
     * Optional; build() fills it with a new SdkModule when it is unset.
     */
    private SdkModule galleroSdkModule;

    /**
     * Required; build() throws if it is still unset.
     */
    private PageStorageModule sdkStorageModule;

    private Builder() {
    }

    public Builder androidModule(AndroidServicesModule androidModule) {
      // checkNotNull throws NullPointerException on null, so a setter can never reset a module to
      // unset.
      this.androidModule = Preconditions.checkNotNull(androidModule);
      return this;
    }

    public Builder galleroSdkModule(SdkModule galleroSdkModule) {
      this.galleroSdkModule = Preconditions.checkNotNull(galleroSdkModule);
      return this;
    }

    public Builder sdkStorageModule(PageStorageModule sdkStorageModule) {
      this.sdkStorageModule = Preconditions.checkNotNull(sdkStorageModule);
      return this;
    }

    public SdkComponent build() {
      // A missing android or storage module throws IllegalStateException. Only the gallero module
      // has a default.
      Preconditions.checkBuilderRequirement(androidModule, AndroidServicesModule.class);
      // The default is stored on the builder, so a second build() reuses the same SdkModule.
      if (galleroSdkModule == null) {
        this.galleroSdkModule = new SdkModule();
      }
      // Checked only after the default is stored. For example, with the storage module missing,
      // build() throws, but galleroSdkModule stays set on this builder.
      Preconditions.checkBuilderRequirement(sdkStorageModule, PageStorageModule.class);
      // Each build() makes a new component with its own scoped instances, even when the modules
      // are the same objects.
      return new AppComponent(androidModule, galleroSdkModule, sdkStorageModule);
    }
  }
}
