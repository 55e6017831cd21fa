/*
 * Builds the SDK's Dagger object graph: it constructs storage, blob-download, image, OCR,
 * document-composition and recognizer objects and wires them together. Most recognizer providers
 * choose between a working implementation and a stub by two gates: whether an optional module
 * class is on the classpath, and whether the license manager allows the matching feature. Three
 * static companion fields let the host inject configuration. They are read only when a provider
 * runs, so they must be set before the graph first resolves them. Providers that need ML models
 * check the model location and trigger a blob download before building the object.
 */
package app.sdk.core.di

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import app.barcode.BarcodeDetector
import app.barcode.LicenseOnlyBarcodeDetector
import app.barcode.GalleroBarcodeDetector
import app.image.binarize.BinarizingProcessor
import app.blob.BlobDownloader
import app.blob.BlobInventory
import app.blob.BlobType
import k.d.b.cheque.ChequeScanner
import k.d.b.cheque.ChequeScannerImpl
import k.d.b.cheque.UnlicensedChequeScanner
import app.sdk.core.detector.DetectorProvider
import app.sdk.core.detector.EmptyDetectorProvider
import app.sdk.core.detector.NativeDetectorProvider
import app.brireza.DcRecognizer
import app.brireza.LicenseOnlyDcRecognizer
import app.brireza.NativeDcRecognizer
import app.document.DefaultDocumentProcessor
import app.document.DocumentMetadataUpdater
import app.document.DocumentProcessingResult
import app.document.DocumentProcessor
import app.document.ItemProcessor
import app.document.PageProcessor
import app.document.compose.ComposerFactory
import app.document.compose.ComposerSelector
import app.document.compose.JpegPageComposer
import app.document.compose.PdfComposer
import app.document.draft.DraftExtractor
import app.document.draft.DraftExtractorRouter
import app.document.draft.MultiDraftExtractor
import app.document.draft.SingleDraftExtractor
import app.healthcard.scanner.HealthCardRecognizer
import app.healthcard.scanner.HealthCardScanner
import app.healthcard.scanner.LicenseGuardScanner
import k.d.b.license.SapManagerProvider
import app.scanner.mrz.LicenseOnlyMrzRecognizer
import app.scanner.mrz.MrzRecognizer
import app.scanner.mrz.NativeMrzRecognizer
import k.d.b.ocr.DefaultOcrEngine
import k.d.b.ocr.OcrEngine
import k.d.b.ocr.tess.ConfiguredOcrFactory
import k.d.b.ocr.tess.EmptyOcrFactory
import k.d.b.ocr.tess.OcrSettings
import k.d.b.ocr.tess.TessOcrProcessor
import app.ocr.result.OcrEngine as OcrFactory
import app.ocr.engine.OcrEngine as DocumentOcrComposer
import app.ocr.orientation.SdkTextOrientationDetector
import app.ocr.orientation.TextOrientationDetector
import app.ocr.orientation.UnlicensedTextOrientationDetector
import app.ocr.pages.AutoRotatingPageOcrProcessor
import app.ocr.pages.EmptyPageOcrProcessor
import app.ocr.pages.PageOcrProcessor
import app.passport.PassportNfcReader
import app.payform.NativePayFormDetector
import app.payform.PayFormDetector
import app.payform.UnlicensedPayFormDetector
import app.ocr.blobs.OcrBlobLocation
import k.d.b.storage.IdCardStorage
import k.d.b.storage.NfcPassportStorage
import app.tiffwriter.TiffWriter
import app.bitmap.BitmapCache
import dagger.Lazy
import dagger.Module
import dagger.Provides
import io.gallero.multipleobjectsscanner.DefaultMultipleObjectsDetector
import io.gallero.sap.SapManager
import io.gallero.sdk.core.contourdetector.ContourDetector
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.DocumentDraft
import java.io.File
import java.io.IOException
import javax.inject.Singleton

@Module
class SdkModule {

    // Optional feature modules are detected by their presence on the classpath.
    private val hasP2Module: Boolean
        get() = try {
            // The property is a getter with no backing field, so every read repeats the lookup. If
            // found, Class.forName also initializes the class.
            Class.forName("io.gallero.sdk.P2Module")
            true
        } catch (e: ClassNotFoundException) {
            // Only ClassNotFoundException maps to false; any other loading error propagates out of
            // the provider that read the flag.
            false
        }

    /**
     * Gates the P3-dependent recognizers (health card, MRZ, pay form).
     */
    private val hasP3Module: Boolean
        get() = try {
            Class.forName("io.gallero.sdk.P3Module")
            true
        } catch (e: ClassNotFoundException) {
            false
        }

    /**
     * Gates the P4-dependent providers, including page OCR, cheques, detectors, multiple-objects
     * detection, generic text and ID cards.
     */
    private val hasP4Module: Boolean
        get() = try {
            Class.forName("io.gallero.sdk.P4Module")
            true
        } catch (e: ClassNotFoundException) {
            false
        }

    companion object {
        /**
         * Null means no ML model is loaded, and ContourDetector receives a null model path.
         */
        var contourDetectorConfig: io.gallero.sdk.core.contourdetector.ContourDetectorConfig? = null
        /**
         * When non-null, it replaces the default DraftExtractorRouter in provideDraftExtractor.
         */
        var draftExtractor: DraftExtractor? = null
        /**
         * Must be non-null before the ImageFilterProcessor is first requested, or that provider
         * throws IllegalStateException.
         */
        var imageProcessorConfig: io.gallero.sdk.process.ImageProcessorConfig? = null
        /**
         * Read once by the singleton OcrSettings provider; null falls back to the builder's
         * defaults.
         */
        var ocrSettings: OcrSettings? = null
    }

    /**
     * Builds the configured OCR factory. It is requested only through Lazy in
     * provideTextRecognitionFactory, so it is constructed only when P2 and the OCR license are
     * both present.
     */
    @Provides
    fun provideOcrScanner(
        sapManager: SapManager,
        pdfRenderer: TessOcrProcessor,
        documentStoreStrategy: io.gallero.sdk.persistence.DocumentFileStore,
        simpleComposer: PdfComposer,
        blobStoreStrategy: io.gallero.sdk.persistence.SdkFileDirectories,
        pageFileStorage: io.gallero.sdk.persistence.PageManager,
        ocrSettings: OcrSettings,
        bitmapBinarizer: TessOcrProcessor.BitmapBinarizer
    ): ConfiguredOcrFactory =
        ConfiguredOcrFactory(
            sapManager,
            pdfRenderer,
            documentStoreStrategy,
            simpleComposer,
            blobStoreStrategy,
            pageFileStorage,
            ocrSettings,
            bitmapBinarizer
        )

    /**
     * Wraps the Application in a new BarcodeImageCache on each injection, because this provider
     * has no scope.
     */
    @Provides
    fun provideStorageBridge(
        application: Application
    ): io.gallero.sdk.persistence.BarcodeImageCache =
        io.gallero.sdk.persistence.BarcodeImageCache(application)

    /**
     * Binds the concrete BinarizingProcessor to the binarizer interface that TessOcrProcessor and
     * the OCR factory depend on.
     */
    @Provides
    fun provideBitmapBinarizer(
        bitmapBinarizer: BinarizingProcessor

    ): TessOcrProcessor.BitmapBinarizer =
        bitmapBinarizer


    /**
     * The inventory combines the SDK directories, the preference-backed blob location and the
     * bundled assets. BlobDownloader uses it to resolve blob files.
     */
    @Provides
    fun provideBlobFactory(
        blobStoreStrategy: io.gallero.sdk.persistence.SdkFileDirectories,
        blobsStorage: OcrBlobLocation,
        assetManager: AssetManager
    ): BlobInventory =
        BlobInventory(blobStoreStrategy, blobsStorage, assetManager)


    /**
     * BlobDownloader is the shared dependency through which recognizers locate model files and
     * fetch missing ones with downloadBlobType.
     */
    @Provides
    fun provideBlobManager(
        blobStoreStrategy: io.gallero.sdk.persistence.SdkFileDirectories,
        assetManager: AssetManager,
        blobFactory: BlobInventory
    ): BlobDownloader =
        BlobDownloader(blobStoreStrategy, assetManager, blobFactory)

    /**
     * SDK directory resolution draws on both the Application and SharedPreferences.
     */
    @Provides
    fun provideBlobStoreStrategy(
        application: Application,
        preferences: SharedPreferences
    ): io.gallero.sdk.persistence.SdkFileDirectories =
        io.gallero.sdk.persistence.SdkFileDirectories(application, preferences)


    /**
     * The return type is inferred as OcrBlobLocation, which is what Dagger binds.
     */
    @Provides
    fun provideBlobsStorage(preferences: SharedPreferences) =
        OcrBlobLocation(preferences)


    /**
     * Uses the silent license check. If ImageProcessing is not licensed, a no-op analyzer is
     * cached for the component's lifetime in place of the blob-backed estimator.
     */
    @Provides
    @Singleton
    fun provideImageProcessor(
        sapManager: SapManager,
        blobManager: BlobDownloader
    ): io.gallero.sdk.process.BlurEstimator =
        if (sapManager.checkLicenseStatusSilently(io.gallero.sap.SdkFeature.ImageProcessing)) {
            io.gallero.sdk.process.BlobBlurEstimator(blobManager)
        } else {
            io.gallero.sdk.process.NoOpImageQualityAnalyzer()
        }


    /**
     * Only the P4 flag is checked here. The injected OcrEngine applies its own P2 and OCR-license
     * gate, so auto-rotation can run over an engine built with the empty factory.
     */
    @Provides
    @Singleton
    fun provideOcrPageReader(
        opticalCharacterRecognizer: OcrEngine,
        pageFileStorage: io.gallero.sdk.persistence.PageManager,
        pageProcessor: PageProcessor,
        textOrientationScanner: TextOrientationDetector
    ): PageOcrProcessor =
        if (hasP4Module) AutoRotatingPageOcrProcessor(
            opticalCharacterRecognizer,
            pageFileStorage,
            pageProcessor,
            textOrientationScanner
        )
        else EmptyPageOcrProcessor()


    /**
     * Both P4 and the Cheque license are needed. For example, P4 present but unlicensed yields
     * UnlicensedChequeScanner, which keeps the SapManager.
     */
    @Provides
    @Singleton
    fun provideChequeRecognizer(
        sapManager: SapManager,
        blobManager: BlobDownloader
    ): ChequeScanner =
        if (hasP4Module && sapManager.checkLicenseStatusSilently(io.gallero.sap.SdkFeature.Cheque)) {
            ChequeScannerImpl(blobManager)
        } else {
            UnlicensedChequeScanner(sapManager)
        }


    /**
     * Dagger Lazy defers construction until get(), so only the selected composer factory and its
     * dependency tree are ever built.
     */
    @Provides
    fun provideComposerFactory(
        sapManager: SapManager,
        baseComposerFactory: Lazy<ComposerSelector>,
        p2ComposerFactory: Lazy<io.gallero.sdk.process.composer.DocumentComposerSelector>
    ): ComposerFactory =
        if (hasP2Module && sapManager.checkLicenseStatusSilently(io.gallero.sap.SdkFeature.OCR)) {
            // The P2 selector is chosen only when P2 is present and OCR is licensed; otherwise the
            // plain PDF/JPEG ComposerSelector is used.
            p2ComposerFactory.get()
        } else {
            baseComposerFactory.get()
        }


    /**
     * Unscoped, so the config check and model-file check run on every injection of
     * ContourDetector.
     */
    @Provides
    fun provideContourDetector(
        blobManager: BlobDownloader
    ): ContourDetector {

        // A null config or a non-ML detector mode both leave the model path null.
        val detectorModelFile: String? = contourDetectorConfig?.let { config ->

            if (config.detectorType == ContourDetector.DetectorMode.ML_BASED) {
                // IOException from resolving or downloading the model is rethrown as an unchecked
                // RuntimeException, which fails graph provisioning at the injection site.
                try {
                    val filePath = blobManager.getDocDetectorModelFile().path
                    val file = File(
                        filePath
                    )
                    // Downloads only when the model file is absent; an existing file is used
                    // as-is, without further checks.
                    if (!file.exists()) {
                        blobManager.downloadBlobType(BlobType.DOC_DETECTOR_MODEL)
                    }
                    // The path is returned even after a download, so the detector gets the same
                    // location the download is expected to fill.
                    filePath
                } catch (e: IOException) {
                    // The message points to the ML doc-detector artifact, since missing assets are
                    // the expected cause.
                    throw RuntimeException("Can't get the document detector model. " +
                            "Please, check that you added dependency on io.gallero:sdk-ml-docdetector:VERSION")
                }
            } else {
                null
            }
        }

        return ContourDetector(detectorModelFile)
    }

    /**
     * Needs both P4 and the BrireZaRecognition license; otherwise it falls back to
     * LicenseOnlyDcRecognizer.
     */
    @Provides
    @Singleton
    fun provideBrireZaRecognizer(
        sapManager: SapManager,
        blobManager: BlobDownloader
    ): DcRecognizer =
        if (hasP4Module && sapManager.checkLicenseStatusSilently(io.gallero.sap.SdkFeature.BrireZaRecognition)) {
            NativeDcRecognizer(
                blobManager
            )
        } else {
            LicenseOnlyDcRecognizer(sapManager)
        }


    /**
     * A host-supplied companion draftExtractor takes priority. The router over single- and
     * multi-document extractors is only the default.
     */
    @Provides
    fun provideDraftExtractor(
        combinedDocumentDraftExtractor: SingleDraftExtractor,
        multipleDocumentsDraftExtractor: MultiDraftExtractor
    ): DraftExtractor =
        draftExtractor ?: DraftExtractorRouter(
            combinedDocumentDraftExtractor,
            multipleDocumentsDraftExtractor
        )


    /**
     * This is the one provider that calls checkLicenseStatus rather than
     * checkLicenseStatusSilently, with NoSdkFeature as the argument.
     */
    @Provides
    fun provideDocumentProcessor(
        sapManager: SapManager,
        documentStoreStrategy: io.gallero.sdk.persistence.DocumentFileStore,
        bitmapLruCache: BitmapCache,
        composerFactory: ComposerFactory,
        documentProcessorMonitor: ItemProcessor<@JvmSuppressWildcards Document>
    ): DocumentProcessor =
        if (sapManager.checkLicenseStatus(io.gallero.sap.SdkFeature.NoSdkFeature)) {
            // The full processor persists results via the file store, uses the bitmap cache and
            // composer factory, and reports each Document to the metadata updater.
            DefaultDocumentProcessor(
                documentStoreStrategy,
                bitmapLruCache,
                composerFactory,
                documentProcessorMonitor
            )
        } else {
            // The fallback returns null for every draft, so callers of DocumentProcessor must
            // handle a null result.
            EmptyDocumentProcessor()
        }


    @Provides
    fun provideDocumentProcessorMonitor(
        documentStoreStrategy: io.gallero.sdk.persistence.DocumentFileStore
    ): ItemProcessor<Document> =
        DocumentMetadataUpdater(documentStoreStrategy)


    /**
     * Adapts the persistence PageProcessor into a PageDetector.
     */
    @Provides
    fun providePageStorageAdapter(
        pageStorageProcessor: io.gallero.sdk.persistence.PageProcessor
    ): io.gallero.sdk.persistence.PageDetector =
        io.gallero.sdk.persistence.PageDetector(pageStorageProcessor)

    /**
     * Only the P4 flag decides here; sapManager is accepted but not consulted.
     */
    @Provides
    @Singleton
    fun provideDetectorProvider(
        sapManager: SapManager,
        blobManager: BlobDownloader
    ): DetectorProvider =
        if (hasP4Module) {
            NativeDetectorProvider(blobManager)
        } else {
            EmptyDetectorProvider()
        }


    /**
     * Nested gates: P3 must be present before the EHIC license is even checked.
     */
    @Provides
    @Singleton
    fun provideEhicRecognizer(
        sapManager: SapManager,
        blobManager: BlobDownloader
    ): HealthCardScanner =
        if (hasP3Module) {
            // For example, P3 present with the license yields HealthCardRecognizer, and P3 present
            // without it yields LicenseGuardScanner.
            if (sapManager.checkLicenseStatusSilently(io.gallero.sap.SdkFeature.EHICRecognition)) {
                HealthCardRecognizer(
                    blobManager
                )
            } else {
                LicenseGuardScanner(sapManager)
            }
        } else {
            // Without P3, the license is never queried and the guard scanner is returned.
            LicenseGuardScanner(sapManager)
        }


    /**
     * A new IdCardStorage is built from the Application on each injection.
     */
    @Provides
    fun provideApplicationHelper(
        application: Application
    ): IdCardStorage =
        IdCardStorage(application)


    /**
     * Singleton, so the model check and any download happen at most once per component.
     */
    @Provides
    @Singleton
    fun provideImageProcessorInstance(
        blobManager: BlobDownloader
    ): io.gallero.sdk.process.ImageFilterProcessor {
        // Throws IllegalStateException with no message when the host has not set
        // imageProcessorConfig.
        val config = imageProcessorConfig ?: throw IllegalStateException()

        // Only the ML mode needs the model directory; other modes skip straight to construction.
        if (config.type == io.gallero.sdk.process.ImageFilterProcessor.ProcessorMode.ML_BASED) {
            try {
                blobManager.getImageProcessorModelsFile().path.let { modelsPath ->
                    val modelsDirectory = File(modelsPath)

                    // Downloads only when the directory is missing. An existing but empty
                    // directory is not re-downloaded here, unlike the generic-text and ID-card
                    // providers.
                    if (!modelsDirectory.exists()) {
                        blobManager.downloadBlobType(BlobType.IMAGE_PROCESSOR_MODELS)
                    }
                }
            } catch (e: IOException) {
                throw RuntimeException("Can't get image processor models. " +
                        "Please, check that you added dependency on io.gallero:sdk-ml-imageprocessor-assets:VERSION")
            }
        }

        // The same config.type chosen above is passed to the processor, together with the blob
        // manager for loading models.
        return io.gallero.sdk.process.ImageFilterProcessor(
            config.type,
            blobManager
        )
    }

    /**
     * Same two-level gate as health cards: P3 first, then the MRZRecognition license. Both failure
     * paths return LicenseOnlyMrzRecognizer.
     */
    @Provides
    @Singleton
    fun provideMrzRecognizer(
        sapManager: SapManager,
        blobManager: BlobDownloader
    ): MrzRecognizer =
        if (hasP3Module) {
            if (sapManager.checkLicenseStatusSilently(io.gallero.sap.SdkFeature.MRZRecognition)) {
                NativeMrzRecognizer(
                    blobManager
                )
            } else {
                LicenseOnlyMrzRecognizer(sapManager)
            }
        } else {
            LicenseOnlyMrzRecognizer(sapManager)
        }


    /**
     * Needs P4 and the MultipleObjectsDetection license; otherwise an empty detector is cached.
     */
    @Provides
    @Singleton
    fun provideMultipleObjectsDetector(
        sapManager: SapManager
    ): io.gallero.multipleobjectsscanner.MultipleObjectsDetector =
        if (hasP4Module && sapManager.checkLicenseStatusSilently(io.gallero.sap.SdkFeature.MultipleObjectsDetection)) {
            DefaultMultipleObjectsDetector()
        } else {
            io.gallero.multipleobjectsscanner.EmptyMultipleObjectsDetector()
        }


    /**
     * A new NfcPassportStorage is built from the Application on each injection.
     */
    @Provides
    fun provideAppFileHelper(
        application: Application
    ): NfcPassportStorage =
        NfcPassportStorage(application)


    /**
     * The page processor combines the contour detector and image filter processor, so its
     * construction can trigger both model checks.
     */
    @Provides
    fun providePageProcessor(
        context: Context,
        pageFileStorage: io.gallero.sdk.persistence.PageManager,
        contourDetector: ContourDetector,
        imageProcessor: io.gallero.sdk.process.ImageFilterProcessor
    ): PageProcessor =
        PageProcessor(
            context,
            pageFileStorage,
            contourDetector,
            imageProcessor
        )

    /**
     * The persistence-layer PageProcessor, distinct from the document-package PageProcessor above.
     * It drives page and draft-page storage under PageStorageSettings.
     */
    @Provides
    fun providePageStorageProcessor(
        contourDetector: ContourDetector,
        pageStorage: io.gallero.sdk.persistence.PageStorage,
        draftPageStorage: io.gallero.sdk.persistence.DraftPageStorage,
        pageStorageSettings: io.gallero.sdk.persistence.PageStorageSettings,
        imageProcessor: io.gallero.sdk.process.ImageFilterProcessor
    ): io.gallero.sdk.persistence.PageProcessor =
        io.gallero.sdk.persistence.PageProcessor(
            contourDetector,
            pageStorage,
            draftPageStorage,
            pageStorageSettings,
            imageProcessor
        )


    /**
     * Cached single PassportNfcReader with no feature or license gate.
     */
    @Provides
    @Singleton
    fun provideNoOpRecognizer(): PassportNfcReader =
        PassportNfcReader()


    /**
     * Requires P3 and the PayformDetection license.
     */
    @Provides
    @Singleton
    fun providePayformRecognizer(
        sapManager: SapManager,
        blobManager: BlobDownloader
    ): PayFormDetector =
        if (hasP3Module && sapManager.checkLicenseStatusSilently(io.gallero.sap.SdkFeature.PayformDetection)) {
            NativePayFormDetector(
                blobManager
            )
        } else {
            UnlicensedPayFormDetector(sapManager)
        }


    /**
     * Singleton, so every license check in the graph queries the same SapManager obtained from
     * SapManagerProvider.
     */
    @Provides
    @Singleton
    fun provideSapManager(
        application: Application
    ): SapManager =
        SapManagerProvider(application).get()


    /**
     * OcrFactory is an import alias for app.ocr.result.OcrEngine. Lazy keeps ConfiguredOcrFactory
     * unbuilt unless P2 and OCR are both available.
     */
    @Provides
    fun provideTextRecognitionFactory(
        sapManager: SapManager,
        textRecognizerFactory: Lazy<ConfiguredOcrFactory>
    ): OcrFactory =
        if (hasP2Module && sapManager.checkLicenseStatusSilently(io.gallero.sap.SdkFeature.OCR)) {
            textRecognizerFactory.get()
        } else {
            EmptyOcrFactory(sapManager)
        }


    /**
     * Returns a fresh TiffWriter per injection, with no dependencies.
     */
    @Provides
    fun provideScannerConfig(): TiffWriter =
        TiffWriter()


    /**
     * Needs only the Barcode license and no optional module.
     */
    @Provides
    @Singleton
    fun provideBarcodeScanner(
        sapManager: SapManager
    ): BarcodeDetector =
        if (sapManager.checkLicenseStatusSilently(io.gallero.sap.SdkFeature.Barcode)) {
            GalleroBarcodeDetector()
        } else {
            LicenseOnlyBarcodeDetector(sapManager)
        }


    /**
     * Needs P2 and the TextOrientationDetection license. It feeds AutoRotatingPageOcrProcessor.
     */
    @Provides
    @Singleton
    fun provideTextOrientationScanner(
        sapManager: SapManager,
        blobManager: BlobDownloader
    ): TextOrientationDetector =
        if (hasP2Module && sapManager.checkLicenseStatusSilently(io.gallero.sap.SdkFeature.TextOrientationDetection)) {
            SdkTextOrientationDetector(
                blobManager
            )
        } else {
            UnlicensedTextOrientationDetector(sapManager)
        }


    /**
     * Both branches build DefaultOcrEngine; they differ only in the factory passed in. The
     * injected OcrFactory is used when P2 and OCR are present.
     */
    @Provides
    fun provideOpticalCharacterRecognizer(
        context: Context,
        sapManager: SapManager,
        textRecognition: OcrFactory,
        blobManager: BlobDownloader,
        pageFileStorage: io.gallero.sdk.persistence.PageManager
    ): OcrEngine =
        if (hasP2Module && sapManager.checkLicenseStatusSilently(io.gallero.sap.SdkFeature.OCR)) {
            DefaultOcrEngine(
                context,
                textRecognition,
                blobManager,
                pageFileStorage
            )
        } else {
            // The fallback factory is built here with no arguments, unlike the SapManager-taking
            // EmptyOcrFactory in provideTextRecognitionFactory.
            DefaultOcrEngine(
                context,
                EmptyOcrFactory(),
                blobManager,
                pageFileStorage
            )
        }


    /**
     * Assembles the PDF pipeline. The draft extractor, document processor, page storage and
     * cleanup storage are all resolved through the providers above.
     */
    @Provides
    fun provideDocumentProcessingPipeline(
        context: Context,
        documentDraftExtractor: DraftExtractor,
        documentProcessor: DocumentProcessor,
        pageFileStorage: io.gallero.sdk.persistence.PageManager,
        cleaner: io.gallero.sdk.persistence.storage.DocumentStorage,
        sapManager: SapManager
    ): io.gallero.sdk.process.PdfCreator =
        io.gallero.sdk.process.DocumentPdfCreator(
            context,
            documentDraftExtractor,
            documentProcessor,
            pageFileStorage,
            cleaner,
            sapManager
        )


    /**
     * The default composer selector chooses between the PDF and JPEG composers.
     */
    @Provides
    fun provideCompositeComposer(
        simpleComposer: PdfComposer,
        jpegComposer: JpegPageComposer
    ): ComposerSelector =
        ComposerSelector(simpleComposer, jpegComposer)


    /**
     * Singleton so all consumers share one bitmap cache; it is given the ActivityManager.
     */
    @Provides
    @Singleton
    fun provideBitmapLruCache(manager: ActivityManager): BitmapCache =
        BitmapCache(manager)


    /**
     * DocumentStorage pairs the file store with the persistence page processor.
     */
    @Provides
    fun provideCleaner(
        documentStoreStrategy: io.gallero.sdk.persistence.DocumentFileStore,
        pageStorageProcessor: io.gallero.sdk.persistence.PageProcessor
    ): io.gallero.sdk.persistence.storage.DocumentStorage =
        io.gallero.sdk.persistence.storage.DocumentStorage(documentStoreStrategy, pageStorageProcessor)


    /**
     * The single-document extractor reads the file store and SharedPreferences.
     */
    @Provides
    fun provideDocumentDraftStorage(
        documentStoreStrategy: io.gallero.sdk.persistence.DocumentFileStore,
        sharedPreferences: SharedPreferences
    ): SingleDraftExtractor =
        SingleDraftExtractor(documentStoreStrategy, sharedPreferences)


    /**
     * Unscoped, so each consumer here receives a separately constructed DocumentFileStore.
     */
    @Provides
    fun provideDocumentStoreStrategy(
        context: Context,
        preferences: SharedPreferences
    ): io.gallero.sdk.persistence.DocumentFileStore =
        io.gallero.sdk.persistence.DocumentFileStore(context, preferences)


    /**
     * Both gates, P4 and then the TextLineRecognition license, must pass before any model check
     * happens.
     */
    @Provides
    fun provideGenericTextRecognizer(
        sapManager: SapManager,
        blobManager: BlobDownloader
    ): io.gallero.sdk.generictext.GenericTextRecognizer {
        if (hasP4Module) {
            if (sapManager.checkLicenseStatusSilently(io.gallero.sap.SdkFeature.TextLineRecognition)) {
                try {
                    blobManager.getGenericTextRecognizerModelsFile().let { modelsDirectory ->
                        val assetFiles = modelsDirectory.list()
                        // File.list() returns null when the path is not a readable directory.
                        // Missing, unreadable and empty directories therefore all trigger a
                        // download.
                        if (!modelsDirectory.exists() || assetFiles == null || assetFiles.isEmpty()) {
                            blobManager.downloadBlobType(BlobType.GENERIC_TEXT_RECOGNIZER_MODELS)
                        }
                    }
                } catch (e: IOException) {
                    throw RuntimeException("Could not fetch Genenric text recognizer model blobs! " +
                            "Please, check that you added dependency on io.gallero:sdk-generictext-assets:VERSION")
                }

                // Reached only after the check or download succeeded without an IOException.
                return io.gallero.sdk.generictext.GenericTextRecognizerImpl(blobManager)

            } else {
                return io.gallero.sdk.generictext.EmptyGenericTextRecognizer()
            }
        } else {
            return io.gallero.sdk.generictext.EmptyGenericTextRecognizer()
        }
    }


    /**
     * Singleton version of the generic-text pattern: P4, then the IdCardScanning license, then a
     * model-directory check.
     */
    @Provides
    @Singleton
    fun provideIdCardScanner(
        sapManager: SapManager,
        blobManager: BlobDownloader
    ): io.gallero.sdk.idcardscanner.IdCardScanner {
        if (hasP4Module) {
            if (sapManager.checkLicenseStatusSilently(io.gallero.sap.SdkFeature.IdCardScanning)) {
                try {
                    blobManager.getIdcardScannerModelsFile().let { modelsDirectory ->
                        val assetFiles = modelsDirectory.list()

                        // As above, a null or empty listing forces a download of the ID-card
                        // models.
                        if (!modelsDirectory.exists() || assetFiles == null || assetFiles.isEmpty()) {
                            blobManager.downloadBlobType(BlobType.IDCARD_SCANNER_MODELS)
                        }
                    }
                } catch (e: IOException) {
                    throw RuntimeException("Could not fetch IdCard Scanner Model blobs! " +
                            "Please, check that you added dependency on io.gallero:sdk-idcard-assets:VERSION")
                }

                return io.gallero.sdk.idcardscanner.IdCardScannerImpl(blobManager)

            } else {
                return io.gallero.sdk.idcardscanner.StubIdCardScanner()
            }
        } else {
            return io.gallero.sdk.idcardscanner.StubIdCardScanner()
        }
    }

    /**
     * The JPEG composer writes through the file store and page manager.
     */
    @Provides
    fun provideJpegComposer(
        documentStoreStrategy: io.gallero.sdk.persistence.DocumentFileStore,
        pageFileStorage: io.gallero.sdk.persistence.PageManager
    ): JpegPageComposer =
        JpegPageComposer(documentStoreStrategy, pageFileStorage)


    /**
     * The return type is inferred as MultiDraftExtractor, the second input of the default router.
     */
    @Provides
    fun provideDraftExtractorPrefs(sharedPreferences: SharedPreferences) =
        MultiDraftExtractor(sharedPreferences)


    /**
     * DocumentOcrComposer is an import alias for app.ocr.engine.OcrEngine; the return type is
     * inferred from that constructor.
     */
    @Provides
    fun provideOcrDocumentComposer(
        documentStoreStrategy: io.gallero.sdk.persistence.DocumentFileStore,
        blobManager: BlobDownloader,
        pdfRenderer: TessOcrProcessor,
        simpleComposer: PdfComposer,
        sapManager: SapManager,
        ocrSettings: OcrSettings
    ) =
        DocumentOcrComposer(
            documentStoreStrategy,
            blobManager,
            pdfRenderer,
            simpleComposer,
            sapManager,
            ocrSettings
        )


    /**
     * TessOcrProcessor is shared by the configured OCR factory and the document OCR composer; each
     * injection gets a new instance.
     */
    @Provides
    fun provideBitmapPdfRenderer(
        context: Context,
        documentStoreStrategy: io.gallero.sdk.persistence.DocumentFileStore,
        blobStoreStrategy: io.gallero.sdk.persistence.SdkFileDirectories,
        pageFileStorage: io.gallero.sdk.persistence.PageManager,
        bitmapBinarizer: TessOcrProcessor.BitmapBinarizer
    ): TessOcrProcessor =
        TessOcrProcessor(
            context,
            documentStoreStrategy,
            pageFileStorage,
            blobStoreStrategy,
            bitmapBinarizer
        )


    /**
     * Singleton, so the companion ocrSettings is read once; assignments made after first
     * resolution are ignored.
     */
    @Provides
    @Singleton
    fun provideDefaultOcrSettings(): OcrSettings =
        ocrSettings ?: OcrSettings.OcrSettingsBuilder().build()


    /**
     * Plain PDF composer, used by both ComposerSelector and the OCR components.
     */
    @Provides
    fun provideSimpleComposer(
        documentStoreStrategy: io.gallero.sdk.persistence.DocumentFileStore,
        pageFileStorage: io.gallero.sdk.persistence.PageManager
    ): PdfComposer =
        PdfComposer(documentStoreStrategy, pageFileStorage)


    /**
     * Stub used when the license check in provideDocumentProcessor fails; it does no processing at
     * all.
     */
    private class EmptyDocumentProcessor : DocumentProcessor {

        // Always null, whatever the draft, and no document is written.
        override fun process(documentDraft: DocumentDraft): DocumentProcessingResult? {
            return null
        }
    }
}
