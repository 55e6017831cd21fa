/*
 * Acts as the entry point to the SDK: constructing it ensures one process-wide dependency
 * component exists, and every accessor simply forwards to that component. The first construction
 * builds the component from the application context, and later constructions reuse it, so all
 * instances share the same scanners, storage and license state. Getters and properties read the
 * shared component on each call rather than caching results, and the component-backed ones use a
 * non-null assertion. So the component must have been built, and not cleared through the companion
 * setter, before they are called. Several deprecated members return the same objects as their
 * replacements.
 */
package app.constants

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import app.barcode.BarcodeDetector
import app.blob.BlobDownloader
import app.blob.BlobInventory
import k.d.b.cheque.ChequeScanner
import app.sdk.core.detector.DetectorProvider
import app.di.AndroidServicesModule
import app.di.PageStorageModule
import app.sdk.core.di.SdkModule
import app.di.SdkComponent
import app.di.AppComponent
import app.brireza.DcRecognizer
import app.document.PageProcessor
import app.healthcard.scanner.HealthCardScanner
import app.scanner.mrz.MrzRecognizer
import k.d.b.ocr.OcrEngine
import app.ocr.orientation.TextOrientationDetector
import app.ocr.pages.PageOcrProcessor
import app.passport.PassportNfcReader
import app.payform.PayFormDetector
import app.tiffwriter.TiffWriter
import io.gallero.multipleobjectsscanner.MultipleObjectsDetector
import io.gallero.sap.LicenseInfo
import io.gallero.sdk.core.contourdetector.ContourDetector
import io.gallero.sdk.generictext.GenericTextRecognizer
import io.gallero.sdk.idcardscanner.IdCardScanner
import io.gallero.sdk.persistence.BarcodeImageCache
import io.gallero.sdk.persistence.PageManager
import io.gallero.sdk.persistence.storage.DocumentStorage
import io.gallero.sdk.process.BlurEstimator
import io.gallero.sdk.process.ImageFilterProcessor
import io.gallero.sdk.process.PdfCreator

class GalleroSdk constructor(context: Context) {
    companion object {
        /**
         * Lives in the companion, so it is shared by all instances for the life of the process;
         * instances hold no component of their own.
         */
        private var sdkComponent: SdkComponent? = null

        protected fun getComponent(): SdkComponent? {
            return sdkComponent
        }

        protected fun setComponent(component: SdkComponent?) {
            sdkComponent = component
        }
    }

    /**
     * Only the first construction builds the component; when one is already present the context
     * passed here is used for nothing beyond this check.
     */
    init {
        if (sdkComponent == null) {
            // Taking the application context means the component holds the Application rather than
            // the Activity or Service passed in. The cast throws if the application context is not
            // an Application.
            val apContext = context.applicationContext as Application
            sdkComponent = AppComponent.builder()
                .androidModule(AndroidServicesModule(apContext))
                .sdkStorageModule(PageStorageModule(apContext))
                .galleroSdkModule(SdkModule())
                .build()
        }

        // Called only for its effect at construction; the returned manager is discarded here and
        // fetched again by the license properties.
        sdkComponent!!.getSapManager() // obtain the SAP manager once at startup
    }

    /**
     * These three constructors only widen their argument to Context and delegate, so Activity,
     * Application and Service callers all end up on the same init path.
     */
    constructor(activity: Activity) : this(activity as Context)
    constructor(application: Application) : this(application as Context)
    constructor(service: Service) : this(service as Context)

    /**
     * Like the accessors below, this throws a NullPointerException if the shared component has
     * been cleared to null after construction.
     */
    fun getBlobDownloader(): BlobDownloader = sdkComponent!!.getBlobDownloader()

    fun getChequeScanner(): ChequeScanner = sdkComponent!!.getChequeScanner()

    fun getDcRecognizer(): DcRecognizer = sdkComponent!!.getDcRecognizer()

    fun getBlurEstimator(): BlurEstimator = sdkComponent!!.getBlurEstimator()

    fun getBarcodeImageCache(): BarcodeImageCache = sdkComponent!!.getBarcodeImageCache()

    fun getTextOrientationDetector(): TextOrientationDetector = sdkComponent!!.getTextOrientationDetector()

    fun getPassportNfcReader(): PassportNfcReader = sdkComponent!!.getPassportNfcReader()

    fun getOcrEngine(): OcrEngine = sdkComponent!!.getOcrEngine()

    fun getPageOcrProcessor(): PageOcrProcessor = sdkComponent!!.getPageOcrProcessor()

    fun getContourDetector(): ContourDetector = sdkComponent!!.getContourDetector()

    fun getDocumentStore(): DocumentStorage = sdkComponent!!.getDocumentStorage()

    /**
     * This and the deprecated pageStorage property both return the component's page storage
     * controller, so switching between them does not change behavior.
     */
    fun pageFileStorage(): PageManager = sdkComponent!!.getPageStorageController()

    @Deprecated(
        message = "Use GalleroSDK.pageFileStorage()",
        replaceWith = ReplaceWith(expression = "pageFileStorage()")
    )
    val pageStorage: PageManager
        get() = sdkComponent!!.getPageStorageController()

    fun getImageFilterProcessor(): ImageFilterProcessor = sdkComponent!!.getImageFilterProcessor()

    fun getDetectorProvider(): DetectorProvider = sdkComponent!!.getDetectorProvider()

    fun getGenericTextScanner(): GenericTextRecognizer = sdkComponent!!.getGenericTextProcessor()

    fun getBarcodeDetector(): BarcodeDetector = sdkComponent!!.getBarcodeDetector()

    fun getMrzRecognizer(): MrzRecognizer = sdkComponent!!.getMrzRecognizer()

    fun getPdfCreator(): PdfCreator = sdkComponent!!.getPdfCreator()

    fun getHealthCardScanner(): HealthCardScanner = sdkComponent!!.getHealthCardScanner()

    /**
     * Read from the license manager on every access, so a change in license state shows up without
     * rebuilding the SDK.
     */
    val licenseInfo: LicenseInfo
        get() = sdkComponent!!.getSapManager().licenseStatus

    @Deprecated(
        message = "use [licenseInfo.isValid]",
        replaceWith = ReplaceWith(
            expression = "licenseInfo.isValid",
        ),
    )
    /**
     * Returns the same isLicenseActive value as isLicenseActive below; only the name differs.
     */
    val isLicenseValid: Boolean
        get() = sdkComponent!!.getSapManager().isLicenseActive

    fun getIdCardScanner(): IdCardScanner = sdkComponent!!.getIdCardScanner()

    @Deprecated(
        message = "use [licenseInfo.isValid]",
        replaceWith = ReplaceWith(
            expression = "licenseInfo.isValid",
        ),
    )
    val isLicenseActive: Boolean
        get() = sdkComponent!!.getSapManager().isLicenseActive

    fun getMultipleObjectsScanner(): MultipleObjectsDetector = sdkComponent!!.getMultipleObjectsScanner()

    fun getTiffWriter(): TiffWriter = sdkComponent!!.getTiffWriter()

    fun getPayFormDetector(): PayFormDetector = sdkComponent!!.getPayFormDetector()

    fun getBlobInventory(): BlobInventory = sdkComponent!!.getBlobInventory()

    fun getPageProcessor(): PageProcessor = sdkComponent!!.getDocumentPageProcessor()

    /**
     * Skips the non-null assertion, so callers can test whether a component currently exists
     * without risking an exception.
     */
    fun getNullableComponent(): SdkComponent? = sdkComponent

}
