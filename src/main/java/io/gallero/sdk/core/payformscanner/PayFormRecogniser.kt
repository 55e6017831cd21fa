package io.gallero.sdk.core.payformscanner

import io.gallero.sdk.core.payformscanner.model.DetectedForm
import io.gallero.sdk.core.payformscanner.model.PayFormRecognitionResult
import io.gallero.sdk.core.payformscanner.model.RecognizedField

class PayFormRecogniser(tessDataPath: String, banksFilePath: String) {

    init {
        // No handle is kept from the native constructor, so later calls reach native state only
        // through this object's native methods.
        ctor(tessDataPath, banksFilePath)
    }

    /**
     * Detects a payment form in the given frame.
     *
     * @param image is a byte array of the image frame (NV21 encoded)
     * @param previewWidth is the width of the frame or image
     * @param previewHeight is the height of the frame or image
     * @param orientation indicates the orientation of the image
     *
     * The result of this call holds the details of the detected form and the image frame.
     */
    fun analyzeNV21(image: ByteArray, previewWidth: Int, previewHeight: Int, orientation: Int): PayFormDetectionResult {
        val detectedFormResult = detect(image, previewWidth, previewHeight, orientation)
        // The result keeps the very array passed in, not a copy. Later writes by the caller to
        // that array show through lastFrame.
        return PayFormDetectionResult(detectedFormResult, image, previewWidth, previewHeight)
    }

    fun analyzeBGR(image: ByteArray, previewWidth: Int, previewHeight: Int, orientation: Int) : PayFormDetectionResult {
        val detectedFormResult = detectBGR(image, previewWidth, previewHeight, orientation)
        return PayFormDetectionResult(detectedFormResult, image, previewWidth, previewHeight)
    }

    /**
     * Recognise the fields using the given NV21 image.
     *
     * @param nv21 is a byte array of the image frame (NV21 encoded)
     * @param width is the width of the image
     * @param height is the height of the image
     */
    fun recognizeNV21Frame(nv21: ByteArray, width: Int, height: Int, orientation: Int): PayFormRecognitionResult {
        val resultList = recognize(nv21, width, height, orientation)
        // A null native result becomes an empty PayFormRecognitionResult, so callers never receive
        // null.
        return when (resultList) {
            null -> {
                PayFormRecognitionResult()
            }
            else -> {
                PayFormRecognitionResult(resultList)
            }
        }
    }

    fun recognizeBGRFrame(bgr: ByteArray, width: Int, height: Int, orientation: Int): PayFormRecognitionResult {
        val resultList = recognizeBGR(bgr, width, height, orientation)
        return when (resultList) {
            null -> {
                PayFormRecognitionResult()
            }
            else -> {
                PayFormRecognitionResult(resultList)
            }
        }
    }

    /**
     * Width, height and orientation are passed along with the encoded JPEG bytes as well.
     */
    fun recognizeJPEGFrame(jpeg: ByteArray, width: Int, height: Int, orientation: Int): PayFormRecognitionResult {
        val resultList = recognizeJPEG(jpeg, width, height, orientation)
        return when (resultList) {
            null -> {
                PayFormRecognitionResult()
            }
            else -> {
                PayFormRecognitionResult(resultList)
            }
        }
    }

    private external fun ctor(tessDataPath: String, banksFilePath: String)
    private external fun detect(image: ByteArray, previewWidth: Int, previewHeight: Int, orientation: Int) : DetectedForm?
    private external fun detectBGR(image: ByteArray, previewWidth: Int, previewHeight: Int, orientation: Int) : DetectedForm?
    private external fun recognize(nv21: ByteArray, width: Int, height: Int, orientation: Int): List<RecognizedField>?
    private external fun recognizeBGR(bgr: ByteArray, width: Int, height: Int, orientation: Int): List<RecognizedField>?
    private external fun recognizeJPEG(jpeg: ByteArray, width: Int, height: Int, orientation: Int): List<RecognizedField>?
}
