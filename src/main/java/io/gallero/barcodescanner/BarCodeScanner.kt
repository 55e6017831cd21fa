package io.gallero.barcodescanner

import android.graphics.Bitmap
import android.graphics.Rect
import io.gallero.barcodescanner.model.BarCodeScannerResult
import io.gallero.barcodescanner.model.BarCodeType

/**
 * BarCodeScanner give you the possibility to scan barcodes of a picture.
 */
class BarCodeScanner(barcodeTypes: List<BarCodeType>, enableHighSensitivityMode: Boolean) {

    /**
     * Native setup for this instance; init calls it once, so every instance has it before any scan
     * or setter call.
     */
    private external fun ctor(barcodeFormats: IntArray, enableHighSensitivityMode: Boolean)

    // Barcode types:
    // 0   kCodeFormatAztec
    // 1   kCodeFormatCodabar
    // 2   kCodeFormatCode39
    // 3   kCodeFormatCode93
    // 4   kCodeFormatCode128
    // 5   kCodeFormatDataMatrix
    // 6   kCodeFormatEAN8
    // 7   kCodeFormatEAN13
    // 8   kCodeFormatITF
    // 10  kCodeFormatPDF417
    // 11  kCodeFormatQRCode
    // 12  kCodeFormatRSS14
    // 13  kCodeFormatRSSExpanded
    // 14  kCodeFormatUPCA
    // 15  kCodeFormatUPCE
    // 17  kCodeFormatMSIPlessey
    // 18  unknown
    private fun toNativeFormat(barCodeType: BarCodeType): Int =
        when (barCodeType) {
            // These numbers must match the table in BarCodeItem.toBarCodeType; 9 and 16 are
            // skipped on both sides.
            BarCodeType.AZTEC -> 0
            BarCodeType.CODABAR -> 1
            BarCodeType.CODE_39 -> 2
            BarCodeType.CODE_93 -> 3
            BarCodeType.CODE_128 -> 4
            BarCodeType.DATA_MATRIX -> 5
            BarCodeType.EAN_8 -> 6
            BarCodeType.EAN_13 -> 7
            BarCodeType.ITF -> 8
            BarCodeType.PDF_417 -> 10
            BarCodeType.QR_CODE -> 11
            BarCodeType.RSS_14 -> 12
            BarCodeType.RSS_EXPANDED -> 13
            BarCodeType.UPC_A -> 14
            BarCodeType.UPC_E -> 15
            BarCodeType.MSI_PLESSEY -> 17
            BarCodeType.UNKNOWN -> 18
        }

    init {
        // toNativeFormat reads no instance state, so calling it from init is fine. The list order
        // is kept as given.
        ctor(toNativeFormats(barcodeTypes), enableHighSensitivityMode)
    }

    /**
     * Scan barcodes inside a YUV image and you get the scan result back.
     *
     * @param nv21   YUV Image data
     * @param width  Image width
     * @param height Image height
     * @return A [BarCodeScannerResult] with the barcodes that have been found, or null.
     */
    fun scanNV21(
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): BarCodeScannerResult? {
        // The native call is declared non-null, so callers only see null if that declaration is
        // wrong.
        return recognize(nv21, width, height, orientation)
    }

    /**
     * Scan barcodes inside a RGBA image and you get the scan result back.
     *
     * @param img    RGBA image data
     * @param width  Image width
     * @param height Image height
     * @return A [BarCodeScannerResult] with the barcodes that have been found, or null.
     */
    fun scanRGBA(
        img: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): BarCodeScannerResult? {
        return recognizeRGBA(img, width, height, orientation)
    }

    /**
     * Scan barcodes inside a BGR image and you get the scan result back.
     *
     * @param bgr    BGR image data
     * @param width  Image width
     * @param height Image height
     * @return A [BarCodeScannerResult] with the barcodes that have been found, or null.
     */
    fun scanBGR(
        bgr: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): BarCodeScannerResult? {
        return recognizeBGR(bgr, width, height, orientation)
    }

    /**
     * Scan barcodes inside a JPEG image and you get the scan result back.
     * @param jpeg     JPEG image data
     * @param width    Image width
     * @param height   Image height
     * @return A [BarCodeScannerResult] with the barcodes that have been found, or null.
     */
    fun scanJPEG(
        jpeg: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): BarCodeScannerResult? {
        return recognizeJPEG(jpeg, width, height, orientation)
    }

    /**
     * Scan barcodes inside a Bitmap and you get the scan result back.
     *
     * @param bitmap Bitmap image
     * @return A [BarCodeScannerResult] with the barcodes that have been found, or null.
     */
    fun scanBitmap(bitmap: Bitmap, orientation: Int): BarCodeScannerResult? {
        return recognizeBitmap(bitmap, orientation)
    }

    /**
     * Scan barcodes inside a YUV image and you get the scan result back.
     *
     * @param areaRect region, where the scanner looks for barcodes
     * @param nv21     YUV Image data
     * @return A [BarCodeScannerResult] with the barcodes that have been found, or null.
     */
    fun scanInArea(
        nv21: ByteArray,
        areaRect: Rect,
        width: Int,
        height: Int,
        orientation: Int
    ): BarCodeScannerResult? {
        // The Rect is passed as an origin plus a size. For example, Rect(100, 50, 300, 250)
        // becomes left 100, top 50, width 200, height 200. The crop values come before
        // orientation, after the full image size.
        return recognizeInArea(
            nv21,
            width,
            height,
            areaRect.left,
            areaRect.top,
            areaRect.width(),
            areaRect.height(),
            orientation
        )
    }

    /**
     * Set enable or disable the high sensitivity mode.
     */
    fun setHighSensitivityMode(enableHighSensitivityMode: Boolean) {
        // Can be toggled after construction; it takes the same flag that was given to ctor.
        turnOnHighSensitivityMode(enableHighSensitivityMode)
    }

    /**
     * One entry per list element, in the same order, with duplicates kept. An empty list gives an
     * empty array.
     */
    private fun toNativeFormats(barcodeFormats: List<BarCodeType>): IntArray {
        val result = IntArray(barcodeFormats.size)
        for (i in barcodeFormats.indices) {
            result[i] = toNativeFormat(barcodeFormats[i])
        }
        return result
    }

    /**
     * Set the barcode formats that the barcode scanner should look for.
     */
    fun setBarcodeFormats(barcodeFormats: List<BarCodeType>) {
        // Uses the same mapping as the constructor, so the numbers given at setup and here agree.
        setBarcodeFormatsFilter(toNativeFormats(barcodeFormats))
    }

    /**
     * Disables mlDetector locally.
     */
    fun setMlDetectorDisabled(disableMlDetector: Boolean) {
        setMlDetectorDisabledNative(disableMlDetector)
    }

    /**
     * Argument order differs from scanInArea: the image size comes first, then the crop.
     */
    private external fun recognizeInArea(
        image: ByteArray,
        imageWidth: Int,
        imageHeight: Int,
        cropLeft: Int,
        cropTop: Int,
        cropWidth: Int,
        cropHeight: Int,
        orientation: Int
    ): BarCodeScannerResult

    private external fun turnOnHighSensitivityMode(enableHighSensitivityMode: Boolean)

    private external fun setBarcodeFormatsFilter(barcodeFormats: IntArray)

    private external fun setMlDetectorDisabledNative(disableMlDetector: Boolean)

    private external fun recognizeJPEG(
        image: ByteArray,
        imageWidth: Int,
        imageHeight: Int,
        orientation: Int
    ): BarCodeScannerResult

    private external fun recognize(
        image: ByteArray,
        imageWidth: Int,
        imageHeight: Int,
        orientation: Int
    ): BarCodeScannerResult

    private external fun recognizeRGBA(
        image: ByteArray,
        imageWidth: Int,
        imageHeight: Int,
        orientation: Int
    ): BarCodeScannerResult

    private external fun recognizeBGR(
        image: ByteArray,
        imageWidth: Int,
        imageHeight: Int,
        orientation: Int
    ): BarCodeScannerResult

    private external fun recognizeBitmap(image: Bitmap, orientation: Int): BarCodeScannerResult
}
