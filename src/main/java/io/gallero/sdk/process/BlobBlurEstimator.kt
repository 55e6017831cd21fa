/*
 * Adapts the native blur estimator to the BlurEstimator interface, building it from a model file
 * fetched through BlobDownloader. Every estimate call forwards unchanged to that one
 * NativeBlurEstimator.
 */
package io.gallero.sdk.process

import android.graphics.Bitmap
import app.blob.BlobDownloader
import java.io.IOException

internal class BlobBlurEstimator(blobManager: BlobDownloader) : BlurEstimator {

  var estimator: NativeBlurEstimator

  init {
    // An IOException while getting the model file is rethrown as a RuntimeException, so the
    // constructor fails rather than leaving the estimator unset.
    val modelFilePath = try {
      blobManager.getBlurEstimatorModelFile().path
    } catch (ex: IOException) {
      throw RuntimeException("Blur Estimator blob is not available.")
    }
    estimator = NativeBlurEstimator(modelFilePath)
  }

  override fun estimateNv21Blur(nv21: ByteArray, width: Int, height: Int, orientation: Int) =
          estimator.estimateNv21Blur(nv21, width, height, orientation)

  override fun estimateBgrBlur(bgr: ByteArray, width: Int, height: Int, orientation: Int) =
          estimator.estimateBgrBlur(bgr, width, height, orientation)

  override fun estimateJpegBlur(jpeg: ByteArray, width: Int, height: Int, orientation: Int) =
          estimator.estimateJpegBlur(jpeg, width, height, orientation)


  override fun estimateBitmapBlur(bitmap: Bitmap, orientation: Int) =
          estimator.estimateBitmapBlur(bitmap, orientation)
}
