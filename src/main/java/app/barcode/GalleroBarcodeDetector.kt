/*
 * Adapts a barcode scanning engine to the BarcodeDetector interface. Each detect method first
 * checks the shared enable flag, then asks the license manager about the Barcode feature, then
 * passes the image to the matching engine call: NV21 for the whole frame or a finder area, JPEG,
 * Bitmap or RGBA. toScanningResult turns the engine result into SDK items. The format enums are
 * mapped in both directions, and UNKNOWN is the fallback. The setters change the enable flag, the
 * preview flag or the engine's settings, and those changes apply to every later scan.
 */
package app.barcode

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import k.d.b.license.SapManagerHolder
import app.device.logging.Logger
import app.device.logging.LoggerFactory
import io.gallero.barcodescanner.BarCodeScanner
import io.gallero.barcodescanner.model.BarCodeScannerResult
import io.gallero.barcodescanner.model.BarCodeType
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature
import io.gallero.sdk.barcode.entity.BarcodeFormat
import io.gallero.sdk.barcode.entity.BarcodeItem
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.ui.camera.preview.YuvImageConverter
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

class GalleroBarcodeDetector : BarcodeDetector {

    private val resources: Logger = LoggerFactory.getLogger()
    private val scanner: BarCodeScanner
    /**
     * Read by each detect method and changed only through setBarcodeScanEnabled; it starts as
     * true, so scanning works before any setter is called.
     */
    private val barcodeScanEnabled = AtomicBoolean(true)
    /**
     * When true, a successful scan that finds at least one barcode also carries a bitmap of the
     * scanned image.
     */
    private val saveCameraPreviewFrame = AtomicBoolean(false)
    private val sapManager: SapManager = SapManagerHolder.getInstance()

    init {
        // The engine starts with the default format list until setBarcodeFormats replaces it.
        scanner = BarCodeScanner(BarcodeFormat.DEFAULT_FORMATS.map { it.toBarCodeType() }, false)
    }

    /**
     * Any format not listed here maps to BarCodeType.UNKNOWN, including BarcodeFormat.UNKNOWN
     * itself, so the engine is still passed a value for every requested format.
     */
    private fun BarcodeFormat.toBarCodeType() =
        when (this) {
            BarcodeFormat.AZTEC -> BarCodeType.AZTEC
            BarcodeFormat.CODABAR -> BarCodeType.CODABAR
            BarcodeFormat.CODE_39 -> BarCodeType.CODE_39
            BarcodeFormat.CODE_93 -> BarCodeType.CODE_93
            BarcodeFormat.CODE_128 -> BarCodeType.CODE_128
            BarcodeFormat.DATA_MATRIX -> BarCodeType.DATA_MATRIX
            BarcodeFormat.EAN_8 -> BarCodeType.EAN_8
            BarcodeFormat.EAN_13 -> BarCodeType.EAN_13
            BarcodeFormat.ITF -> BarCodeType.ITF
            BarcodeFormat.PDF_417 -> BarCodeType.PDF_417
            BarcodeFormat.QR_CODE -> BarCodeType.QR_CODE
            BarcodeFormat.RSS_14 -> BarCodeType.RSS_14
            BarcodeFormat.RSS_EXPANDED -> BarCodeType.RSS_EXPANDED
            BarcodeFormat.UPC_A -> BarCodeType.UPC_A
            BarcodeFormat.UPC_E -> BarCodeType.UPC_E
            BarcodeFormat.MSI_PLESSEY -> BarCodeType.MSI_PLESSEY
            else -> BarCodeType.UNKNOWN
        }

    /**
     * A null engine type and any unlisted engine type both come back as BarcodeFormat.UNKNOWN, so
     * callers never get a null format.
     */
    private fun BarCodeType?.toBarcodeFormat(): BarcodeFormat {
        if (this == null) {
            return BarcodeFormat.UNKNOWN
        }
        return when (this) {
            BarCodeType.AZTEC -> BarcodeFormat.AZTEC
            BarCodeType.CODABAR -> BarcodeFormat.CODABAR
            BarCodeType.CODE_39 -> BarcodeFormat.CODE_39
            BarCodeType.CODE_93 -> BarcodeFormat.CODE_93
            BarCodeType.CODE_128 -> BarcodeFormat.CODE_128
            BarCodeType.DATA_MATRIX -> BarcodeFormat.DATA_MATRIX
            BarCodeType.EAN_8 -> BarcodeFormat.EAN_8
            BarCodeType.EAN_13 -> BarcodeFormat.EAN_13
            BarCodeType.ITF -> BarcodeFormat.ITF
            BarCodeType.PDF_417 -> BarcodeFormat.PDF_417
            BarCodeType.QR_CODE -> BarcodeFormat.QR_CODE
            BarCodeType.RSS_14 -> BarcodeFormat.RSS_14
            BarCodeType.RSS_EXPANDED -> BarcodeFormat.RSS_EXPANDED
            BarCodeType.UPC_A -> BarcodeFormat.UPC_A
            BarCodeType.UPC_E -> BarcodeFormat.UPC_E
            BarCodeType.MSI_PLESSEY -> BarcodeFormat.MSI_PLESSEY
            else -> BarcodeFormat.UNKNOWN
        }

    }

    /**
     * Failure and a null engine result both give null. A success that finds zero barcodes still
     * gives a result with an empty list and no preview.
     */
    private fun BarCodeScannerResult?.toScanningResult(createPreview: () -> Bitmap): BarcodeScanningResult? {
        if (this == null || !success) {
            return null
        }

        val itemEntities = detectedBarCodes.map {
            BarcodeItem(
                    it.rawString ?: "",
                    it.rawBytes,
                    null,
                    it.type.toBarcodeFormat(),
                    it.formattedResult,
                    null,
                    it.image)
        }
        // createPreview runs only on this branch, so the cost of building a bitmap is paid only
        // when a barcode was found and the preview flag is on.
        return if (saveCameraPreviewFrame.get() && itemEntities.isNotEmpty()) {
            BarcodeScanningResult(itemEntities, previewFrame = createPreview())
        } else BarcodeScanningResult(itemEntities)

    }

    override fun setSaveCameraPreviewFrame(saveCameraPreviewFrame: Boolean) {
        this.saveCameraPreviewFrame.set(saveCameraPreviewFrame)
    }

    @Synchronized
    override fun detectFromNv21Legacy(nv21: ByteArray, width: Int, height: Int, frameOrientation: Int): BarcodeScanningResult? {
        return detectFromNv21(nv21, width, height, frameOrientation)
    }
    override fun setScanMode(type: DetectorMode){
        // PLAIN turns the ML detector off; every other mode turns it back on.
        scanner.setMlDetectorDisabled(type == DetectorMode.PLAIN)
    }

    override fun setHighSensitivityMode(highSensitivityModeEnabled: Boolean) {
        scanner.setHighSensitivityMode(highSensitivityModeEnabled)
    }

    @Synchronized
    override fun setBarcodeFormats(barcodeFormats: List<BarcodeFormat>) {
        scanner.setBarcodeFormats(barcodeFormats.map { it.toBarCodeType() })
    }

    @Synchronized
    override fun detectFromNv21WithRectLegacy(nv21: ByteArray, width: Int, height: Int, frameOrientation: Int, finderRect: Rect): BarcodeScanningResult? {
        return detectFromNv21(nv21, width, height, frameOrientation, finderRect)
    }

    /** Detects barcodes from the given NV21 byte array. */
    override fun detectFromNv21(nv21: ByteArray, width: Int, height: Int, frameOrientation: Int, finderRect: Rect?): BarcodeScanningResult? {
        // compareAndSet(false, false) succeeds only while the flag is false and leaves it
        // unchanged. This check comes before the license query, so a disabled detector returns
        // without consulting the license manager.
        if (barcodeScanEnabled.compareAndSet(false, false)) {
            return null
        }

        // An unlicensed call returns the same null as a frame with no barcode, so a caller cannot
        // tell the two apart from the return value.
        if (!sapManager.checkLicenseStatus(SdkFeature.Barcode)) {
            return null
        }

        return if (finderRect != null) {
            scanner.scanInArea(
                    nv21, finderRect,
                    width, height, frameOrientation)
                    .toScanningResult {
                        // The preview is decoded from the full NV21 frame, not just the finder
                        // area.
                        YuvImageConverter.nv21ToBitmap(nv21, width, height, frameOrientation)
                    }
        } else {
            scanner.scanNV21(
                    nv21, width, height, frameOrientation)
                    .toScanningResult {
                        YuvImageConverter.nv21ToBitmap(nv21, width, height, frameOrientation)
                    }
        }
    }

    /** Detects barcodes from the given NV21 byte array. */
    override fun detectFromNv21(nv21: ByteArray, width: Int, height: Int, frameOrientation: Int): BarcodeScanningResult? {
        // A null finderRect selects the whole-frame scanNV21 path.
        return detectFromNv21(nv21, width, height, frameOrientation, null)
    }

    /** Detects barcodes from the given JPEG image byte array. */
    override fun detectFromJpeg(jpeg: ByteArray, width: Int, height: Int, frameOrientation: Int): BarcodeScanningResult? {
        if (barcodeScanEnabled.compareAndSet(false, false)) {
            return null
        }

        if (!sapManager.checkLicenseStatus(SdkFeature.Barcode)) {
            return null
        }

        return scanner.scanJPEG(jpeg, width, height, frameOrientation)
                .toScanningResult {
                    // The preview is decoded from the original JPEG bytes, without the engine's
                    // orientation handling.
                    BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
                }
    }

    override fun setBarcodeScanEnabled(barcodeScanEnabled: Boolean) {
        this.barcodeScanEnabled.set(barcodeScanEnabled)
    }

    /** Detects barcodes from the given Bitmap image. */
    override fun detectFromBitmap(bitmap: Bitmap, frameOrientation: Int): BarcodeScanningResult? {
        if (barcodeScanEnabled.compareAndSet(false, false)) {
            return null
        }

        if (!sapManager.checkLicenseStatus(SdkFeature.Barcode)) {
            return null
        }

        return scanner.scanBitmap(bitmap, frameOrientation)
                .toScanningResult {
                    // The preview is the caller's own Bitmap instance.
                    bitmap
                }
    }

    /** Detects barcodes from the given raw ARGB pixel byte array. */
    override fun detectFromArgbImage(img: ByteArray, width: Int, height: Int, frameOrientation: Int): BarcodeScanningResult? {
        if (barcodeScanEnabled.compareAndSet(false, false)) {
            return null
        }

        if (!sapManager.checkLicenseStatus(SdkFeature.Barcode)) {
            return null
        }

        return scanner.scanRGBA(img, width, height, frameOrientation)
                .toScanningResult {
                    // copyPixelsFromBuffer needs at least width × height × 4 bytes for ARGB_8888.
                    // For example, 640 × 480 needs 1,228,800 bytes, and a shorter array throws.
                    // This lambda runs only when a preview is requested.
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                        it.copyPixelsFromBuffer(ByteBuffer.wrap(img))
                    }
                }
    }
}
