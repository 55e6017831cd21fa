/*
 * Checks the recognisers in three ways. Without a licence, each scanner entry point returns null,
 * an empty result or not-recognized. The MRZ frame handler passes a failure to its listener, the
 * passport reader reports an I/O error, and the licence listener collects the refused features.
 * Model constructors are fed raw codes and JSON as native results would be, and parcelable results
 * are round-tripped. An auto-rotating OCR processor, given a fixed engine and a detector that
 * always reports upside-down text, turns the page 180 degrees and returns the engine's result.
 */
package app.sdk

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import app.camera.contour.ContourDetectorFrameHandler
import app.constants.LicenseException
import app.ocr.orientation.TextOrientationDetector
import app.ocr.pages.AutoRotatingPageOcrProcessor
import app.ocr.result.OcrResult
import app.passport.PassportNfcKey
import app.scanner.mrz.MrzFrameHandler
import io.gallero.barcodescanner.model.BarCodeItem
import io.gallero.barcodescanner.model.BarCodeType
import io.gallero.barcodescanner.model.IDCardPDF417.IDCardPDF417Document
import io.gallero.chequescanner.model.ChequeField
import io.gallero.chequescanner.model.ChequeFieldType
import io.gallero.dcscanner.model.DCPatientInfoField
import io.gallero.dcscanner.model.DCPatientInfoFieldType
import io.gallero.dcscanner.model.DateRecord
import io.gallero.dcscanner.model.DateRecordType
import io.gallero.hicscanner.model.HealthInsuranceCardDetectionStatus
import io.gallero.hicscanner.model.HealthInsuranceCardField
import io.gallero.hicscanner.model.HealthInsuranceCardFieldType
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult
import io.gallero.mrzscanner.model.MRZField
import io.gallero.mrzscanner.model.MRZFieldName
import io.gallero.mrzscanner.model.MRZRecognitionResult
import io.gallero.nfcscanner.passport.NFCDatagroupDG1FieldName
import io.gallero.nfcscanner.passport.PassportNfcData
import io.gallero.nfcscanner.passport.PassportNfcDg1DataItem
import io.gallero.nfcscanner.passport.PassportNfcLoadCallback
import io.gallero.nfcscanner.passport.PassportNfcLoadErrorType
import io.gallero.sap.LicenseErrorListener
import io.gallero.sap.SdkFeature
import io.gallero.sdk.camera.PreviewFrameHandler.PreviewFrame
import io.gallero.sdk.camera.Result2
import io.gallero.sdk.core.contourdetector.DetectionResult
import io.gallero.sdk.entity.OcrLanguage
import io.gallero.sdk.idcardscanner.convert
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.process.PageSize
import io.gallero.textorientation.model.TextOrientation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowIsoDep
import java.io.File
import java.util.Date
import io.gallero.idcardscanner.IdScanResult as NativeIdScanResult
import io.gallero.sdk.idcardscanner.IdScanResult

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecognizersTest {

    @Test
    fun withoutALicenceEveryRecogniserRefuses() {
        val refused = mutableListOf<SdkFeature>()
        // The licence listener records each refused feature; the features are compared as a set
        // after the main looper runs.
        val sdk = startSdk { withLicenseErrorHandler(LicenseErrorListener { _, feature -> refused += feature }) }
        // A 40×30 NV21 frame needs 1800 bytes: 1200 of luma plus 600 of interleaved chroma. The
        // bytes are all zero, because the content doesn't matter once the licence refuses.
        val nv21 = ByteArray(40 * 30 * 3 / 2)
        assertNull(sdk.getBarcodeDetector().detectFromNv21(nv21, 40, 30, 0))
        assertNull(sdk.getMrzRecognizer().recognizeNv21(nv21, 40, 30, 0))
        assertNull(sdk.getHealthCardScanner().recognizeBytes(nv21, 40, 30, 0))
        assertNull(sdk.getDcRecognizer().recognizeNv21(nv21, 40, 30, 0))
        assertNull(sdk.getChequeScanner().recognizeNv21(nv21, 40, 30, 0))
        assertNull(sdk.getPayFormDetector().recognizeNv21(nv21, 40, 30, 0))
        assertNull(sdk.getIdCardScanner().scanNv21(nv21, 40, 30))
        assertNull(sdk.getGenericTextScanner().scanNv21(nv21, 40, 30))
        // This scanner refuses with an empty list rather than null, and the OCR engine with no
        // pages.
        assertTrue(sdk.getMultipleObjectsScanner().detectNv21(nv21, 40, 30, 0).isEmpty())
        assertTrue(sdk.getOcrEngine().recognizeBitmap(testPicture(), emptySet()).ocrPages.isEmpty())
        assertEquals(TextOrientation.TEXT_ORIENTATION_NOTRECOGNIZED, sdk.getTextOrientationDetector().detectOrientation(testPicture(), 0f))

        // a camera frame handler hands the refusal to its listeners
        val frameResults = mutableListOf<Result2<MRZRecognitionResult, LicenseException>>()
        val mrzFrames = MrzFrameHandler(sdk.getMrzRecognizer())
        mrzFrames.addHandler(object : MrzFrameHandler.MrzResultHandler {
            override fun onResult(result: Result2<MRZRecognitionResult, LicenseException>): Boolean = frameResults.add(result)
        })
        // handleFrame must report false, and the listener must receive exactly one result, which
        // is a Failure.
        assertEquals(false, mrzFrames.handleFrame(PreviewFrame(nv21, 40, 30, 0, Rect(0, 0, 40, 30), null, 0, 0)))
        assertTrue(frameResults.single() is Result2.Failure)

        // the passport chip can't be read
        var nfcError: PassportNfcLoadErrorType? = null
        // The test expects reading from a fresh shadow IsoDep to end in IO_ERROR. onSuccess throws
        // so the test fails if it is ever called, and the error is checked right after, so the
        // callback must run before readPassport returns.
        sdk.getPassportNfcReader().readPassport(ShadowIsoDep.newInstance(), PassportNfcKey("C01X00T47", Date(0), Date(0)), object : PassportNfcLoadCallback {
            override fun onSuccess(data: PassportNfcData) = throw AssertionError()
            override fun onError(nfcLoadErrorType: PassportNfcLoadErrorType) { nfcError = nfcLoadErrorType }
        })
        assertEquals(PassportNfcLoadErrorType.IO_ERROR, nfcError)

        shadowOf(Looper.getMainLooper()).idle()
        // The features are compared as sets, because MRZ is refused by both the recognizer and the
        // frame handler. Equality also means no call may report a feature outside these seven.
        assertEquals(
            setOf(SdkFeature.Barcode, SdkFeature.MRZRecognition, SdkFeature.EHICRecognition, SdkFeature.BrireZaRecognition,
                SdkFeature.Cheque, SdkFeature.PayformDetection, SdkFeature.OCR),
            refused.toSet()
        )
    }

    @Test
    fun nativeResultsAreMappedIntoTheModels() {
        // the native side builds these from codes and JSON; the models map them
        val barcode = BarCodeItem("123", """{"documentFormat":"IDCardPDF417","fields":[]}""", byteArrayOf(1), 11, null)
        assertEquals(BarCodeType.QR_CODE, barcode.type)
        assertTrue(barcode.formattedResult is IDCardPDF417Document)
        assertEquals(BarCodeType.UNKNOWN, BarCodeItem("", "", byteArrayOf(), 9, null).type)
        assertNull(BarCodeItem("", """{"documentFormat":"Other"}""", byteArrayOf(), 0, null).formattedResult)

        // Field code 5 maps to LastName and 15 to Unknown; the field must come back equal to
        // itself after a parcel round trip.
        val mrz = MRZField(5, "DOE", 0.75)
        assertEquals(MRZFieldName.LastName, mrz.name)
        assertEquals(mrz, roundTrip(mrz, MRZField.CREATOR))
        assertEquals(MRZFieldName.Unknown, MRZField(15, "", 0.0).name)

        // Status code 2 maps to FAILED_VALIDATION, and field code 6 to CARD_NUMBER.
        val card = HealthInsuranceCardRecognitionResult(listOf(HealthInsuranceCardField(6, "80276001", 0.9)), 2, null)
        assertEquals(HealthInsuranceCardDetectionStatus.FAILED_VALIDATION, card.status)
        assertEquals(HealthInsuranceCardFieldType.CARD_NUMBER, card.fields.single().type)
        assertEquals(card, roundTrip(card, HealthInsuranceCardRecognitionResult.CREATOR))

        // Each model turns its integer code into an enum: 1 is FirstName, 3 the document date, 2
        // the routing number and 13 the holder's name.
        assertEquals(DCPatientInfoFieldType.FirstName, DCPatientInfoField(1, "Max", 0.8).patientInfoFieldType)
        assertEquals(DateRecordType.DateRecordDocumentDate, DateRecord("01.02.2020", 3, 1.0, 1.0).type)
        assertEquals(ChequeFieldType.RoutingNumber, ChequeField(2, "021000021", 1.0).type)
        assertEquals(NFCDatagroupDG1FieldName.NameOfDocumentHolder, PassportNfcDg1DataItem(13, "DOE").key)

        // convert maps the native ID result onto the SDK's own type with the same status, and
        // passes null through as null.
        val id = convert(NativeIdScanResult(NativeIdScanResult.RecognitionStatus.SuccessFound, NativeIdScanResult.DocumentType.DePassport, emptyList(), null))!!
        assertEquals(IdScanResult.Status.SuccessFound, id.status)
        assertNull(convert(null))
    }

    @Test
    fun aPageIsTurnedUprightAndReadBehindTheLicenceCheck() {
        val sdk = startSdk()
        val pages = sdk.pageFileStorage()
        // A full-frame polygon with zero turns, so the rotation checked below comes from the
        // auto-rotation step.
        val polygon = listOf(android.graphics.PointF(0f, 0f), android.graphics.PointF(1f, 0f), android.graphics.PointF(1f, 1f), android.graphics.PointF(0f, 1f))
        val page = sdk.getPageProcessor().cropAndRotate(Page(pages.createPageId(testPicture())), 0, polygon)
        val read = OcrResult(ocrPages = listOf(OcrResult.OCRPage("Versichertenkarte", emptyList(), emptyList(), emptyList())))
        // Every recognition method returns the same prepared result, so the assertSame below shows
        // the processor hands that instance through.
        val ocr = object : k.d.b.ocr.OcrEngine {
            override val availableLanguages = setOf(OcrLanguage.DEU)
            override fun recognizeBitmap(bitmap: Bitmap, languages: Set<OcrLanguage>) = read
            override fun recognizeUris(imageFileUris: List<Uri>, languages: Set<OcrLanguage>) = read
            override fun recognizePages(pages: List<Page>, languages: Set<OcrLanguage>) = read
            override fun recognizePagesWithSize(pages: List<Page>, pageSize: PageSize, languages: Set<OcrLanguage>) = read
            override fun recognizeUrisWithSize(imageFileUris: List<Uri>, pageSize: PageSize, languages: Set<OcrLanguage>) = read
            override val outputFile = File("")
        }
        // Both overloads report the text as upside down, whichever input form the processor uses.
        val upsideDown = object : TextOrientationDetector {
            override fun detectOrientation(jpeg: ByteArray, width: Int, height: Int, requestedConfidence: Float) = TextOrientation.TEXT_ORIENTATION_ROTATED180
            override fun detectOrientation(bitmap: Bitmap, requestedConfidence: Float) = TextOrientation.TEXT_ORIENTATION_ROTATED180
        }
        // With OCR and auto-rotation both on, one page in must give exactly one result, as
        // single() requires.
        val result = AutoRotatingPageOcrProcessor(ocr, pages, sdk.getPageProcessor(), upsideDown)
            .processPages(listOf(page), setOf(OcrLanguage.DEU), performOCR = true, performAutoRotation = true)
            .single()
        assertSame(read, result.ocrResult)
        app.device.PolygonUtils.rotatePolygon(polygon, 180f).forEachIndexed { i, p -> // turned half way round
            assertEquals(p.x, result.page.polygon[i].x, 1e-4f)
            assertEquals(p.y, result.page.polygon[i].y, 1e-4f)
        }
        // trim allows for whitespace around the joined page text.
        assertEquals("Versichertenkarte", result.ocrResult!!.getText().trim())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Writes the value into a Parcel, rewinds to position 0 so the creator reads from the start,
     * and recycles the parcel after reading.
     */
    private fun <T : android.os.Parcelable> roundTrip(value: T, creator: android.os.Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }
}
