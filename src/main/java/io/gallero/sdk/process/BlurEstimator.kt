/*
 * Common contract for scoring blur from NV21, BGR or JPEG bytes, or from a Bitmap, each returning
 * a Float.
 */
package io.gallero.sdk.process

import android.graphics.Bitmap

interface BlurEstimator {
  fun estimateNv21Blur(nv21: ByteArray, width: Int, height: Int, orientation: Int): Float

  fun estimateBgrBlur(bgr: ByteArray, width: Int, height: Int, orientation: Int): Float

  fun estimateJpegBlur(jpeg: ByteArray, width: Int, height: Int, orientation: Int): Float

  fun estimateBitmapBlur(bitmap: Bitmap, orientation: Int): Float
}
