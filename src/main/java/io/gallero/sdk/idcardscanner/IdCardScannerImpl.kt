/*
 * Wraps a native ID card engine. Construction resolves the model file and the OCR data directory
 * from the blob downloader, then builds the native scanner. An IOException from either lookup
 * becomes a RuntimeException, so no instance exists without both. Each scan method forwards to the
 * matching native call and passes the native result through convert. The sharpness threshold is
 * cached locally and pushed to the native scanner whenever it is set.
 */
package io.gallero.sdk.idcardscanner

import android.graphics.Bitmap
import android.graphics.Rect
import app.blob.BlobDownloader
import io.gallero.idcardscanner.NativeIdCardScanner
import java.io.IOException

internal class IdCardScannerImpl(blobManager: BlobDownloader) : IdCardScanner {

    private val nativeScanner: NativeIdCardScanner

    init {
        // The models are looked up first, so when both are missing the error names the ID card
        // data.
        val modelsFolder = try {
            blobManager.getIdcardScannerModelsFile().path
        } catch (e: IOException) {
            throw RuntimeException("IdCard scanner trained data is not available.")
        }

        val tessDataPath = try {
            blobManager.getOcrBlobsDirectory().path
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
    ) = convert(nativeScanner.scanNv21(nv21, width, height, orientation, finderRect, shouldRecognize))

    /**
     * Backing store for acceptedSharpnessScore despite its name. The getter reports 0 until the
     * first assignment, whatever the native side starts with.
     */
    private var zoomLevel: Float = 0f

    override var acceptedSharpnessScore: Float
        get() = zoomLevel
        set(value) {
        zoomLevel = value
        nativeScanner.setAcceptedSharpnessScore(value)
    }

    override fun scanBitmap(bitmap: Bitmap, shouldRecognize: Boolean, orientation: Int) = convert(nativeScanner.scanBitmap(bitmap, shouldRecognize, orientation))

    override fun scanJpeg(jpeg: ByteArray, shouldRecognize: Boolean, orientation: Int) = convert(nativeScanner.scanJpeg(jpeg, shouldRecognize, orientation))

}
