package io.gallero.hicscanner

import android.graphics.Bitmap
import android.graphics.Rect
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult

/**
 * Wraps a native recognizer that is set up once, with a Tesseract data path and a validation mode.
 * Every public method forwards to a native call, and a null result from native is returned
 * unchanged.
 */
class HICRecognizer(tessDataPath: String, validationType: ValidationType) {

  private external fun ctor(tessData: String, detectionType: Int)

  /**
   * The JPEG variants take width and height alongside the encoded bytes, so callers must supply
   * the dimensions themselves.
   */
  private external fun detectAndRecognizeJPEG(jpegData: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult?

  private external fun detectAndRecognize(yuData: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult?

  private external fun detectAndRecognizeInArea(yuData: ByteArray, width: Int, height: Int, areaLeft: Int, areaTop: Int, areaWidth: Int, areaHeight: Int, orientation: Int): HealthInsuranceCardRecognitionResult?

  private external fun detectAndRecognizeBitmap(image: Bitmap, orientation: Int): HealthInsuranceCardRecognitionResult?

  private external fun recognizeJPEG(jpegData: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult?

  private external fun recognize(yuData: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult?

  private external fun recognizeInArea(yuData: ByteArray, width: Int, height: Int, areaLeft: Int, areaTop: Int, areaWidth: Int, areaHeight: Int, orientation: Int): HealthInsuranceCardRecognitionResult?

  private external fun recognizeBitmap(image: Bitmap, orientation: Int): HealthInsuranceCardRecognitionResult?

  init {
    // Runs in init so the native side is set up before any public method can call it. Only the
    // integer code of the validation type is passed across.
    ctor(tessDataPath, validationType.code)
  }

  // Detect Health Insurance Card on the image (jpeg format) and run recognition on it
  fun detectJpeg(jpeg: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult? {
    return detectAndRecognizeJPEG(jpeg, width, height, orientation)
  }

  // Detect Health Insurance Card on the image (nv21 format) and run recognition on it
  fun detectNv21(nv21: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult? {
    return detectAndRecognize(nv21, width, height, orientation)
  }

  // Detect Health Insurance Card on the image (nv21 format) and run recognition on it's area
  fun detectNv21InArea(nv21: ByteArray, width: Int, height: Int, areaRect: Rect, orientation: Int): HealthInsuranceCardRecognitionResult? {
    // Rect bounds are sent as origin plus size. For example, Rect(10, 20, 110, 70) becomes left
    // 10, top 20, width 100, height 50.
    return detectAndRecognizeInArea(nv21, width, height, areaRect.left, areaRect.top, areaRect.width(), areaRect.height(), orientation)
  }

  // Detect Health Insurance Card on the image (bitmap format) and run recognition on it
  fun detectImage(image: Bitmap, orientation: Int): HealthInsuranceCardRecognitionResult? {
    return detectAndRecognizeBitmap(image, orientation)
  }

  // Run recognition on the Health Insurance Card image (jpeg format)
  fun recognizeJpegBytes(image: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult? {
    return recognizeJPEG(image, width, height, orientation)
  }

  // Run recognition on the Health Insurance Card image (nv21 format)
  fun recognizeNv21(nv21: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult? {
    return recognize(nv21, width, height, orientation)
  }

  // Run recognition on the Health Insurance Card image (nv21 format) in specific area rect
  fun recognizeNv21InArea(nv21: ByteArray, width: Int, height: Int, areaRect: Rect, orientation: Int): HealthInsuranceCardRecognitionResult? {
    // Same Rect conversion as detectNv21InArea, but no card detection is run first.
    return recognizeInArea(nv21, width, height, areaRect.left, areaRect.top, areaRect.width(), areaRect.height(), orientation)
  }

  // Run recognition on the Health Insurance Card image (bitmap format)
  fun recognizeImage(image: Bitmap, orientation: Int): HealthInsuranceCardRecognitionResult? {
    return recognizeBitmap(image, orientation)
  }
}
