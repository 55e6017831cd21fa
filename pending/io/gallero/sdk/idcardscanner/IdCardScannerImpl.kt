package io.gallero.sdk.idcardscanner

import android.graphics.Bitmap
import android.graphics.Rect
import app.blob.BlobDownloader
import io.gallero.idcardscanner.NativeIdCardScanner
import java.io.IOException

internal class IdCardScannerImpl(blobManager: BlobDownloader) : IdCardScanner {

    private val nativeScanner: NativeIdCardScanner

    /**
     * Both data paths are resolved before the native engine is built. If either is unavailable,
     * the IOException becomes an unchecked exception and construction fails.
     */
    init {
        val modelsFolder = try {
            blobManager.idCardScannerModelsFolderFile.path
        } catch (e: IOException) {
            throw RuntimeException("IdCard scanner trained data is not available.")
        }

        val tessDataPath = try {
            blobManager.ocrBlobsDirectory.path
        } catch (e: IOException) {
            throw RuntimeException("OCR trained data is not available.")
        }

            // engine constructor
        nativeScanner = NativeIdCardScanner(modelsFolder, tessDataPath) 
        
    }

    override fun scanNv21(
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int,
        finderRect: Rect?,
        shouldRecognize: Boolean
    ) = nativeScanner.scanNv21(nv21, width, height, orientation, finderRect, shouldRecognize).convert()

    /**
     * This holds the accepted sharpness score. The getter returns this cached value, which stays 0
     * until the setter is called.
     */
    private var zoomLevel: Float = 0f

    override fun getAcceptedSharpnessScore(): Float = zoomLevel

    override fun setAcceptedSharpnessScore(value: Float) {
        zoomLevel = value
        nativeScanner.setAcceptedSharpnessScore(value)
    }

    override fun scanBitmap(bitmap: Bitmap, shouldRecognize: Boolean, orientation: Int) = nativeScanner.scanBitmap(bitmap, shouldRecognize, orientation).convert()

    override fun scanJpeg(jpeg: ByteArray, shouldRecognize: Boolean, orientation: Int) = nativeScanner.scanJpeg(jpeg, shouldRecognize, orientation).convert()

}
