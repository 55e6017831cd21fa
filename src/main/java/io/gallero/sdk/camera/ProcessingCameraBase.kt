package io.gallero.sdk.camera

import android.graphics.Bitmap
import android.graphics.PointF
import io.gallero.sdk.process.CropOperation
import io.gallero.sdk.process.ImageFilterProcessor
import io.gallero.sdk.process.Operation
import io.gallero.sdk.process.RotateOperation

/**
 * Picture callback that rotates and crops the taken picture before handing it on.
 */
abstract class ProcessingCameraBase(val imageProcessor: ImageFilterProcessor)
  : PictureCallback {

  /**
   * Called with the processed image.
   */
  abstract fun onBitmapProcessed(image: Bitmap?)

  override fun onPictureTaken(image: ByteArray, imageOrientation: Int, finderRect: List<PointF>) {
    val processingOperations = ArrayList<Operation>().apply {
      // rotate operation is performed before cropping
      this += RotateOperation(imageOrientation)
      // An empty finder list skips cropping, so the whole rotated image is returned.
      if (finderRect.isNotEmpty()) {
        this += CropOperation(finderRect)
      }
    }

    // The result may be null and is passed on unchanged, so subclasses must handle a null bitmap.
    val bitmap = imageProcessor.processJpeg(image, processingOperations, true)
    onBitmapProcessed(bitmap)
  }
}
