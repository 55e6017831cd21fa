/*
 * Wraps a native text recognizer behind a Long handle that is created in the constructor and
 * released in finalize. Each public call forwards that handle to a matching external function, so
 * the handle must stay valid between construction and finalization. Callers push settings with
 * setConfiguration, feed NV21 camera frames to scanNv21, and can reset accumulated frames with
 * cleanRecognitionQueue.
 */
package io.gallero.generictext

import android.graphics.Rect

@Suppress("KotlinJniMissingFunction")
class NativeGenericTextRecognizer
constructor(genericTextRecognizerModelDirectoryPath: String, tessDataPath: String) {
    // Assigned during construction, so every later member sees a live native handle; Kotlin never
    // interprets the value.
    private val nativePointer: Long = ctor(genericTextRecognizerModelDirectoryPath, tessDataPath)

    private var recognizerConfig: NativeGenericTextRecognizerConfig = NativeGenericTextRecognizerConfig(
        minimumNumberOfRequiredFramesWithEqualRecognitionResult = DEFAULT_MINIMUM_REQUIRED_FRAME_COUNT,
        maximumNumberOfAccumulatedFrames = DEFAULT_MAXIMUM_ACCUMULATED_FRAME_COUNT,
        ocrResolutionLimit = DEFAULT_OCR_RESOLUTION_LIMIT,
        matchSubstringForPattern = false
    )

    // Keeps the config on the Kotlin side, then passes the same object to the native recognizer.
    fun setConfiguration(config: NativeGenericTextRecognizerConfig) {
        recognizerConfig = config
        jniSetConfiguration(nativePointer, config)
    }

    private external fun ctor(modelDirectoryPath: String, tessDataPath: String): Long

    private external fun dtor(recognizerPtr: Long)

    // Runs when the garbage collector finalizes this object and frees the native instance.
    fun finalize() {
        dtor(nativePointer)
    }

    fun cleanRecognitionQueue() {
        jniCleanRecognitionQueue(nativePointer)
    }

    fun scanNv21(
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int = 0,
        finderRect: Rect? = null
    ): NativeTextRecognitionResult? {
        return jniScanNv21(
            recognizerPtr = nativePointer,
            nv21 = nv21,
            width = width,
            height = height,
            orientation = orientation,
            finderRect = finderRect
        )
    }

    private external fun jniSetConfiguration(
        recognizerPtr: Long,
        config: NativeGenericTextRecognizerConfig
    )

    private external fun jniCleanRecognitionQueue(recognizerPtr: Long)

    private external fun jniScanNv21(
        recognizerPtr: Long,
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int,
        finderRect: Rect?
    ): NativeTextRecognitionResult?

    companion object {
        const val DEFAULT_OCR_RESOLUTION_LIMIT: Int = 0
        const val DEFAULT_MINIMUM_REQUIRED_FRAME_COUNT = 2
        const val DEFAULT_MAXIMUM_ACCUMULATED_FRAME_COUNT = 3
    }
}
