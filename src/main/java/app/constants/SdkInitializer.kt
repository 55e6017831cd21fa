/*
 * Collects SDK start-up options through chained with* calls, and initialize then applies them in
 * one pass. A few setters write to shared preferences or a global module at once. The rest only
 * set fields on this instance for initialize to read. initialize picks the logger, loads native
 * libraries, sets up the license manager, sets the process-wide flag, starts an asynchronous blob
 * task and then writes detector, processor, OCR and extractor settings into SdkModule. The
 * background task downloads the blob groups chosen by the switches, and it reads some of them from
 * this instance while it runs, so all setters belong before initialize.
 */
package app.constants

import android.annotation.SuppressLint
import android.app.Application
import android.os.AsyncTask
import android.preference.PreferenceManager
import android.util.Log
import app.blob.BlobDownloader
import app.blob.BlobInventory
import app.blob.BlobType
import app.device.logging.AndroidLogger
import app.device.logging.Logger
import app.device.logging.LoggerFactory
import app.device.logging.NoOpLogger
import app.di.PageStorageModule
import app.sdk.core.di.SdkModule
import app.document.draft.DraftExtractor
import k.d.b.license.SapManagerHolder
import k.d.b.ocr.tess.OcrSettings
import io.gallero.sdk.core.contourdetector.ContourDetector
import io.gallero.sdk.persistence.PageStorageSettings
import org.apache.commons.io.FileUtils
import java.io.File
import java.io.IOException

class SdkInitializer {
    companion object {
        /**
         * Lives in the companion, so every SdkInitializer in the process shares it; initialize
         * sets it to true and nothing here resets it.
         */
        private var isInitialized = false

        //JvmStatic annotation allows to invoke this method from Java
        @JvmStatic
        fun isInitialized(): Boolean {
            return isInitialized
        }
    }

    /**
     * Set only by withLicenseKey; while it is still false, initialize deletes any license key
     * stored earlier in preferences.
     */
    private var licenseKeySet = false
    /**
     * Blob group switches, all off by default; PrepareBlobsTask downloads a group only when its
     * switch is on.
     */
    private var prepareOcrLanguages = false
    private var prepareMrz = false
    private var prepareCheque = false
    private var preparePayForm = false
    private var prepareBlurEstimator = false
    /**
     * Unlike most switches, this one and prepareDcScanner are not passed to PrepareBlobsTask's
     * constructor; the task reads them from this instance when it runs.
     */
    private var prepareFilterPrediction = false
    private var prepareDcScanner = false
    private var prepareIdCardScanner = false
    private var prepareGenericTextRecognizer = false
    private var licenseErrorHandler: io.gallero.sap.LicenseErrorListener? = null
    private var extractor: DraftExtractor? = null
    /**
     * PrepareBlobsTask also reads this field: ML_BASED makes the task require and download the
     * document detector model.
     */
    private var contourDetectorType = ContourDetector.DetectorMode.EDGE_BASED
    /**
     * ML_BASED makes PrepareBlobsTask require and download the image processor models.
     */
    private var processingMode = io.gallero.sdk.process.ImageFilterProcessor.ProcessorMode.BASE
    private var ocrSettings = OcrSettings.OcrSettingsBuilder().build()
    /**
     * initialize consults this only when no logger has been set; true then selects AndroidLogger,
     * and false selects NoOpLogger.
     */
    protected var isLoggingEnabled = false
    /**
     * When non-null, initialize uses this logger whatever isLoggingEnabled says.
     */
    protected var logger: Logger? = null

    /**
     * Loads the libraries in this fixed order; System.loadLibrary throws UnsatisfiedLinkError when
     * one is missing, which stops initialize before the license manager is set up.
     */
    private fun loadNativeLibraries() {
        System.loadLibrary("jpgt")
        System.loadLibrary("lept")
        System.loadLibrary("tess")
        System.loadLibrary("tflite")
        System.loadLibrary("scanbotsdk")
    }

    private fun startBlobPreparation(application: Application) {
        // The constructor copies the switches by value at this moment; SERIAL_EXECUTOR runs this
        // task after any earlier task queued on the same executor and never in parallel with it.
        PrepareBlobsTask(
            application, prepareOcrLanguages, prepareMrz, prepareCheque,
            preparePayForm, prepareBlurEstimator, prepareIdCardScanner, prepareGenericTextRecognizer
        ).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    fun withFilterPredictionBlobs(prepareFilterPredictionBlobs: Boolean): SdkInitializer = apply {
        prepareFilterPrediction = prepareFilterPredictionBlobs
    }

    fun withGenericTextRecognizerBlobs(prepareGenericTextRecognizerBlobs: Boolean): SdkInitializer =
        apply { prepareGenericTextRecognizer = prepareGenericTextRecognizerBlobs }

    fun withIdCardScannerBlobs(prepareIdCardScannerBlobs: Boolean): SdkInitializer =
        apply { prepareIdCardScanner = prepareIdCardScannerBlobs }

    fun withMrzBlobs(prepareMRZBlobs: Boolean): SdkInitializer =
        apply { prepareMrz = prepareMRZBlobs }

    fun withOcrLanguagesBlobs(prepareOCRLanguagesBlobs: Boolean): SdkInitializer =
        apply { prepareOcrLanguages = prepareOCRLanguagesBlobs }

    fun withPayFormBlobs(preparePayFormBlobs: Boolean): SdkInitializer =
        apply { preparePayForm = preparePayFormBlobs }

    /**
     * Writes the path to preferences right away with apply rather than at initialize, so it is
     * stored even if initialize is never called on this instance.
     */
    fun withSdkFilesDirectory(application: Application, sdkFilesDirectory: File): SdkInitializer {
        PreferenceManager.getDefaultSharedPreferences(application)
            .edit()
            .putString(
                "CUSTOM_SDK_FILES_PATH",
                sdkFilesDirectory.path
            )
            .apply()
        return this
    }

    fun withOcrSettings(ocrSettings: OcrSettings): SdkInitializer =
        apply { this.ocrSettings = ocrSettings }

    /**
     * Pushes the settings into PageStorageModule's global state immediately rather than at
     * initialize.
     */
    fun withPageStorageSettings(pageStorageSettings: PageStorageSettings): SdkInitializer {
        PageStorageModule.setPageStorageSettings(pageStorageSettings)
        return this
    }

    /**
     * Order matters: false puts a NoOpLogger in the logger field and replaces any logger set
     * earlier by withLogger. A later withLogging(true) leaves that NoOpLogger in place, and only a
     * later withLogger call replaces it. The warning is printed on every call with true.
     */
    fun withLogging(useLog: Boolean): SdkInitializer {
        if (useLog) {
            Log.w("Gallero SDK", "Logging enabled in non-debug build, consider switching it off")
        }
        this.isLoggingEnabled = useLog
        if (!useLog) {
            logger = NoOpLogger()
        }
        return this
    }

    fun withContourDetectorType(type: ContourDetector.DetectorMode): SdkInitializer {
        contourDetectorType = type
        return this
    }

    fun withFeatureExtractor(extractor: DraftExtractor): SdkInitializer {
        this.extractor = extractor
        return this
    }

    fun withProcessingMode(type: io.gallero.sdk.process.ImageFilterProcessor.ProcessorMode): SdkInitializer {
        processingMode = type
        return this
    }

    /**
     * Returns the status read from the license manager after blob preparation has started; by then
     * the process-wide flag is already true, whatever the status is.
     */
    fun initialize(application: Application): io.gallero.sap.LicenseInfo {
        var logger = this.logger
        if (logger == null) {
            logger = if (isLoggingEnabled) AndroidLogger(application) else NoOpLogger()
        }
        // Set before anything else, so the status log below and the background task, which calls
        // LoggerFactory.getLogger, both use this logger.
        LoggerFactory.setLogger(logger)
        // Example: an earlier launch called withLicenseKey but this one did not; the stale key is
        // removed before the license manager initializes.
        if (!licenseKeySet) {
            PreferenceManager.getDefaultSharedPreferences(application).edit()
                .remove("GALLERO_SDK_LICENSE_KEY").apply()
        }

        loadNativeLibraries()
        SapManagerHolder.initialize(application)
        val manager = SapManagerHolder.getInstance()
        // The handler is attached only if withLicenseErrorHandler was called before initialize.
        licenseErrorHandler?.let { manager.setLicenceErrorHandler(it) }
        isInitialized = true

        // Blob preparation is asynchronous. The SdkModule configuration below is written while
        // the task may already be running.
        startBlobPreparation(application)
        val licenseStatus = manager.licenseStatus
        LoggerFactory.getLogger()
            .info("GalleroSDKInitializer", "GalleroSDK license status : ${licenseStatus.status.name}")

        // These companion properties are global, so each call to initialize overwrites them with
        // the calling instance's values.
        SdkModule.Companion.apply {
            draftExtractor = extractor
            this.ocrSettings = this@SdkInitializer.ocrSettings
            contourDetectorConfig = io.gallero.sdk.core.contourdetector.ContourDetectorConfig.Builder()
                .setDetectorType(contourDetectorType)
                .build()
            imageProcessorConfig = io.gallero.sdk.process.ImageProcessorConfig.ImageProcessorConfigBuilder()
                .setType(processingMode)
                .build()
        }
        return licenseStatus
    }

    fun withLicenseErrorHandler(licenseErrorHandler: io.gallero.sap.LicenseErrorListener): SdkInitializer {
        this.licenseErrorHandler = licenseErrorHandler
        return this
    }

    /**
     * Stores the key in preferences at once and marks it as set, so initialize keeps it instead of
     * removing it.
     */
    fun withLicenseKey(application: Application, license: String): SdkInitializer {
        PreferenceManager.getDefaultSharedPreferences(application).edit()
            .putString("GALLERO_SDK_LICENSE_KEY", license).apply()
        licenseKeySet = true
        return this
    }

    fun withLogger(logger: Logger): SdkInitializer {
        this.logger = logger
        return this
    }

    fun withOcrBlobsPath(application: Application, ocrBlobsPath: String): SdkInitializer {
        PreferenceManager.getDefaultSharedPreferences(application).edit()
            .putString("GALLERO_SDK_OCR_BLOBS_PATH", ocrBlobsPath).apply()
        return this
    }

    fun withBlurEstimatorBlobs(prepareBlurEstimatorBlobs: Boolean): SdkInitializer =
        apply { prepareBlurEstimator = prepareBlurEstimatorBlobs }

    fun withChequeBlobs(prepareChequeBlobs: Boolean): SdkInitializer =
        apply { prepareCheque = prepareChequeBlobs }

    fun withDcScannerBlobs(prepareDcScannerBlobs: Boolean): SdkInitializer =
        apply { prepareDcScanner = prepareDcScannerBlobs }

    /**
     * As an inner class it holds the outer SdkInitializer and reads prepareFilterPrediction,
     * prepareDcScanner, contourDetectorType and processingMode from it at run time; it also keeps
     * the Application reference for the task's lifetime.
     */
    @SuppressLint("StaticFieldLeak")
    inner class PrepareBlobsTask internal constructor(
        val application: Application,
        val isOcrLanguagesPrepared: Boolean, val isMrzPrepared: Boolean,
        val isChequePrepared: Boolean, val isPayFormPrepared: Boolean,
        val isBlurEstimatorPrepared: Boolean, val isIdCardPrepared: Boolean,
        val isGenericTextPrepared: Boolean
    ) : AsyncTask<Void, Void?, Void?>() {

        /**
         * Runs last. FileUtils.forceDelete throws an IOException subclass when a file is absent,
         * so a missing file is skipped silently and one failure does not stop the other deletion.
         */
        private fun deleteBlobFiles(blobManager: BlobDownloader) {
            try {
                FileUtils.forceDelete(blobManager.getBarcodeBinarizationModelFile())
            } catch (ignored: IOException) {
            }
            try {
                FileUtils.forceDelete(blobManager.getBarcodeDetectionModelFile())
            } catch (ignored: IOException) {
            }
        }

        private fun downloadBlobs(
            blobs: Collection<io.gallero.sdk.entity.Blob>,
            blobManager: BlobDownloader, logger: Logger
        ) {
            val tag = PrepareBlobsTask::class.java.simpleName
            // A failed download is logged and the loop moves on to the next blob, so one bad blob
            // does not stop the rest.
            for (blob in blobs) {
                try {
                    blobManager.downloadBlob(blob)
                } catch (ex: IOException) {
                    logger.logException(ex)
                    logger.debug(
                        tag,
                        "Could not fetch blob! /n Blob local path: " + blob.localPath + " /n" +
                                " Blob remote path: " + blob.remotePath
                    )
                }
            }
        }

        private fun collectBlobs(
            types: List<BlobType>, blobFactory: BlobInventory,
            blobManager: BlobDownloader, logger: Logger
        ) {
            // Blobs from all requested types are gathered first, then downloaded in one pass. A
            // type whose listing fails is logged and skipped; if every type fails, the list stays
            // empty and nothing is downloaded.
            val blobs = mutableListOf<io.gallero.sdk.entity.Blob>()
            for (type in types) {
                try {
                    blobs.addAll(blobFactory.listBlobs(type))
                } catch (ex: IOException) {
                    logger.logException(ex)
                    val tag = PrepareBlobsTask::class.java.simpleName
                    logger.debug(tag, "Could not fetch $type blobs!")
                }
            }
            downloadBlobs(blobs, blobManager, logger)
        }

        /**
         * Handles the groups in this fixed order. Example: with only MRZ and cheque switched on,
         * collectBlobs runs with MRZ_CASCADE and MRZ_TRAINEDDATA, then with
         * CHEQUE_DIGIT_RECOGNITION_MODEL, and the barcode files are deleted afterwards.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            val sdk = GalleroSdk(application)
            val blobDownloader = sdk.getBlobDownloader()
            val blobInventory = sdk.getBlobInventory()
            val logger = LoggerFactory.getLogger()
            if (isOcrLanguagesPrepared) {
                collectBlobs(
                    listOf(
                        BlobType.OCR_BLOBS,
                        BlobType.PDF_FONT
                    ), blobInventory, blobDownloader, logger
                )
            }
            if (isMrzPrepared) {
                collectBlobs(
                    listOf(
                        BlobType.MRZ_CASCADE,
                        BlobType.MRZ_TRAINEDDATA
                    ), blobInventory, blobDownloader, logger
                )
            }
            if (isChequePrepared) {
                collectBlobs(
                    listOf(
                        BlobType.CHEQUE_DIGIT_RECOGNITION_MODEL
                    ), blobInventory, blobDownloader, logger
                )
            }
            if (isPayFormPrepared) {
                collectBlobs(
                    listOf(
                        BlobType.BANKS_DATA
                    ), blobInventory, blobDownloader, logger
                )
            }
            if (isBlurEstimatorPrepared) {
                collectBlobs(
                    listOf(
                        BlobType.BLUR_ESTIMATOR_MODEL
                    ), blobInventory, blobDownloader, logger
                )
            }
            if (prepareFilterPrediction) {
                collectBlobs(
                    listOf(
                        BlobType.FILTER_PREDICTION_MODEL
                    ), blobInventory, blobDownloader, logger
                )
            }
            if (prepareDcScanner) {
                collectBlobs(
                    listOf(
                        BlobType.DC_FORM_MODELS
                    ), blobInventory, blobDownloader, logger
                )
            }
            if (isIdCardPrepared) {
                // Unlike the groups above, this group is checked for availability first; the
                // exception ends doInBackground, so later groups and deleteBlobFiles do not run.
                if (!blobInventory.isBlobAvailable(BlobType.IDCARD_SCANNER_MODELS))
                    throw RuntimeException("Could not fetch IdCard Scanner Model blobs! Please, check that you added dependency on io.gallero:sdk-idcard-assets:VERSION")
                collectBlobs(
                    listOf(
                        BlobType.IDCARD_SCANNER_MODELS
                    ), blobInventory, blobDownloader, logger
                )
            }
            if (isGenericTextPrepared) {
                if (!blobInventory.isBlobAvailable(BlobType.GENERIC_TEXT_RECOGNIZER_MODELS))
                    throw RuntimeException("Could not fetch Generic text recognizer model blobs! Please, check that you added dependency on io.gallero:sdk-generictext-assets:VERSION")
                collectBlobs(
                    listOf(
                        BlobType.GENERIC_TEXT_RECOGNIZER_MODELS
                    ), blobInventory, blobDownloader, logger
                )
            }
            // Read from the outer instance when the task runs, not from a copy made in the
            // constructor.
            if (contourDetectorType == ContourDetector.DetectorMode.ML_BASED) {
                if (!blobInventory.isBlobAvailable(BlobType.DOC_DETECTOR_MODEL))
                    throw RuntimeException("Could not fetch document detector Model blobs! Please, check that you added dependency on io.gallero:sdk-ml-docdetector:VERSION")
                collectBlobs(
                    listOf(
                        BlobType.DOC_DETECTOR_MODEL
                    ), blobInventory, blobDownloader, logger
                )
            }
            if (processingMode == io.gallero.sdk.process.ImageFilterProcessor.ProcessorMode.ML_BASED) {
                if (!blobInventory.isBlobAvailable(BlobType.IMAGE_PROCESSOR_MODELS))
                    throw RuntimeException("Could not fetch document detector Model blobs! Please, check that you added dependency on io.gallero:sdk-ml-imageprocessor-assets:VERSION")
                collectBlobs(
                    listOf(
                        BlobType.IMAGE_PROCESSOR_MODELS
                    ), blobInventory, blobDownloader, logger
                )
            }
            // Reached only when none of the availability checks above threw.
            deleteBlobFiles(blobDownloader)
            return null
        }

    }
}
