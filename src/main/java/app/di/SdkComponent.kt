/*
 * Declares the application's singleton Dagger component, which gathers bindings from the Android
 * services, SDK and page storage modules and hands out ready-built SDK services through its
 * accessor methods. Dagger generates the implementation. Every returned type must be bound by one
 * of these modules or by an injectable constructor, or the build fails. Callers get one component
 * instance and call getters on it, and scoped bindings are then shared between all callers of that
 * instance.
 */
package app.di

import app.sdk.core.di.SdkModule

import android.app.Application
import android.content.Context
import app.barcode.BarcodeDetector
import app.blob.BlobDownloader
import app.blob.BlobInventory
import app.document.PageProcessor as DocumentPageProcessor
import app.document.DocumentProcessor
import app.healthcard.scanner.HealthCardScanner
import app.passport.PassportNfcReader
import app.brireza.DcRecognizer
import app.payform.PayFormDetector
import app.ocr.pages.PageOcrProcessor
import app.ocr.orientation.TextOrientationDetector
import app.scanner.mrz.MrzRecognizer
import k.d.b.ocr.OcrEngine
import app.tiffwriter.TiffWriter
import k.d.b.cheque.ChequeScanner
import app.sdk.core.detector.DetectorProvider
import k.d.b.storage.IdCardStorage
import k.d.b.storage.NfcPassportStorage
import io.gallero.multipleobjectsscanner.MultipleObjectsDetector
import io.gallero.sap.SapManager
import io.gallero.sdk.core.contourdetector.ContourDetector
import io.gallero.sdk.generictext.GenericTextRecognizer
import io.gallero.sdk.idcardscanner.IdCardScanner
import io.gallero.sdk.persistence.BarcodeImageCache
import io.gallero.sdk.persistence.DraftPageStorage
import io.gallero.sdk.persistence.PageDetector
import io.gallero.sdk.persistence.PageManager
import io.gallero.sdk.persistence.PageProcessor
import io.gallero.sdk.persistence.PageStorage
import io.gallero.sdk.persistence.PageStorageSettings
import io.gallero.sdk.persistence.storage.DocumentStorage
import io.gallero.sdk.process.BlurEstimator
import io.gallero.sdk.process.ImageFilterProcessor
import io.gallero.sdk.process.PdfCreator
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [
    AndroidServicesModule::class,
    SdkModule::class,
    PageStorageModule::class
])
interface SdkComponent {
    /**
     * Both return the same Application object, as bound in AndroidServicesModule.
     */
    fun getApplication(): Application
    fun getContext(): Context

    fun getDcRecognizer(): DcRecognizer
    fun getMultipleObjectsScanner(): MultipleObjectsDetector
    fun getImageFilterProcessor(): ImageFilterProcessor
    fun getHealthCardScanner(): HealthCardScanner
    fun getBarcodeDetector(): BarcodeDetector
    fun getTextOrientationDetector(): TextOrientationDetector
    fun getBlobInventory(): BlobInventory
    fun getMrzRecognizer(): MrzRecognizer

    /**
     * These four come from PageStorageModule. The accessor names differ from the provider names;
     * for example, getPageStorageProcessor returns the DraftPageStorage built by
     * createPageStorageProcessor.
     */
    fun getPageStorageSettings(): PageStorageSettings
    fun getPageStorage(): PageStorage
    fun getPageStorageController(): PageManager
    fun getPageStorageProcessor(): DraftPageStorage

    fun getDocumentProcessor(): DocumentProcessor
    /**
     * This is app.document.PageProcessor under an import alias, a different type from the
     * persistence PageProcessor returned by getPageProcessor.
     */
    fun getDocumentPageProcessor(): DocumentPageProcessor
    fun getBarcodeImageCache(): BarcodeImageCache
    fun getPageProcessor(): PageProcessor
    fun getPageDetector(): PageDetector

    fun getDetectorProvider(): DetectorProvider
    fun getPageOcrProcessor(): PageOcrProcessor
    fun getPassportNfcReader(): PassportNfcReader
    fun getTiffWriter(): TiffWriter
    fun getDocumentStorage(): DocumentStorage
    fun getPdfCreator(): PdfCreator
    fun getOcrEngine(): OcrEngine
    fun getSapManager(): SapManager
    fun getChequeScanner(): ChequeScanner
    fun getPayFormDetector(): PayFormDetector
    fun getNfcPassportStorage(): NfcPassportStorage

    fun getBlobDownloader(): BlobDownloader
    fun getContourDetector(): ContourDetector
    fun getBlurEstimator(): BlurEstimator
    fun getIdCardScanner(): IdCardScanner
    fun getIdCardStorage(): IdCardStorage
    fun getGenericTextProcessor(): GenericTextRecognizer
}
