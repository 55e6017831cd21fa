package app.barcode

import android.graphics.Bitmap
import android.graphics.Rect
import io.gallero.sdk.barcode.entity.BarcodeFormat
import io.gallero.sdk.barcode.entity.BarcodeScanningResult

/**
 * Every detect method returns a nullable result, so any call may produce null and each caller path
 * has to handle it.
 */
interface BarcodeDetector {

    /** Set to true if you want to save a camera preview frame after successful barcode recognition. */
    fun setSaveCameraPreviewFrame(saveCameraPreviewFrame: Boolean)

    /**
     * Kept for older callers. The replacement takes the same arguments and scans the whole frame.
     */
    @Deprecated("Use [detectFromNv21] instead", ReplaceWith("detectFromNv21(nv21, width, height, frameOrientation)"))
    fun detectFromNv21Legacy(nv21: ByteArray, width: Int, height: Int, frameOrientation: Int): BarcodeScanningResult?

    fun setScanMode(type: DetectorMode)
    fun setHighSensitivityMode(highSensitivityModeEnabled: Boolean)

    /**
     * Sets the list of allowed barcode formats for all detecting operations.
     */
    fun setBarcodeFormats(barcodeFormats: List<BarcodeFormat>)

    /**
     * Unlike the replacement, finderRect here is non-null, so a scan area is always given.
     */
    @Deprecated("Use [detectFromNv21] instead", ReplaceWith("detectFromNv21(nv21, width, height, frameOrientation, finderRect)"))
    fun detectFromNv21WithRectLegacy(nv21: ByteArray, width: Int, height: Int, frameOrientation: Int, finderRect: Rect): BarcodeScanningResult?

    /** Detects barcodes from the given NV21 byte array. */
    fun detectFromNv21(nv21: ByteArray, width: Int, height: Int, frameOrientation: Int, finderRect: Rect?): BarcodeScanningResult?

    /** Detects barcodes from the given NV21 byte array. */
    fun detectFromNv21(nv21: ByteArray, width: Int, height: Int, frameOrientation: Int): BarcodeScanningResult?

    /** Detects barcodes from the given JPEG image byte array. */
    fun detectFromJpeg(jpeg: ByteArray, width: Int, height: Int, frameOrientation: Int): BarcodeScanningResult?

    fun setBarcodeScanEnabled(barcodeScanEnabled: Boolean)

    /** Detects barcodes from the given Bitmap image. */
    fun detectFromBitmap(bitmap: Bitmap, frameOrientation: Int): BarcodeScanningResult?

    /** Detects barcodes from the given raw ARGB pixel byte array. */
    fun detectFromArgbImage(img: ByteArray, width: Int, height: Int, frameOrientation: Int): BarcodeScanningResult?

}
