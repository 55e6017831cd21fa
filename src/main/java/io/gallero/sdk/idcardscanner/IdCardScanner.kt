/*
 * Declares a camera-free contract for detecting and reading identity documents from NV21 frames,
 * JPEG bytes or bitmaps, each returning a result or null.
 */
package io.gallero.sdk.idcardscanner

import android.graphics.Bitmap
import android.graphics.Rect

interface IdCardScanner {
    var acceptedSharpnessScore: Float
    fun scanNv21(nv21: ByteArray, width: Int, height: Int, orientation: Int = 0, finderRect: Rect? = null, shouldRecognize: Boolean = true): IdScanResult?
    fun scanJpeg(jpeg: ByteArray, shouldRecognize: Boolean = true, orientation: Int = 0): IdScanResult?
    fun scanBitmap(bitmap: Bitmap, shouldRecognize: Boolean = true, orientation: Int = 0): IdScanResult?
}
