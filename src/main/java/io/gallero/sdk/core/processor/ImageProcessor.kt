/*
 * Wraps a native image-processing object whose handle comes from ctor when the processor is
 * constructed. Each public process method passes that handle to native code together with one
 * input (a Bitmap, JPEG bytes or an NV21 frame with its size) and an operations string, and
 * returns a Bitmap or null. NativeReleaser holds the same handle and calls dtor on it when its
 * onComplete runs. It is given to the ResourceManager, and the processor's own onComplete asks
 * that manager to release.
 */
package io.gallero.sdk.core.processor

import android.graphics.Bitmap
import app.listener.Callback
import app.listener.ResourceManager

class ImageProcessor : Callback {
    private val nativePointer = ctor()

    /**
     * This is declared after nativePointer because Kotlin runs property initializers in order, so
     * the releaser captures the handle ctor has already created.
     */
    private val resources = ResourceManager(this, NativeReleaser(this, nativePointer))

    val isAlive: Boolean
        get() = resources.isAlive()

    init {
        // A zero handle means no native object exists, so construction throws rather than leave a
        // processor with nothing to pass to native code.
        if (nativePointer == 0L)
            throw IllegalStateException("Failed to create native resources.")
    }

    class NativeReleaser(
        private val processor: ImageProcessor,
        private val pointer: Long
    ) : Callback {
        override fun onComplete() {
            processor.dtor(pointer)
        }
    }

    private external fun ctor(): Long

    private external fun dtor(ptr: Long)

    private external fun processImage(ptr: Long, bitmap: Bitmap, operations: String, forceCpu: Boolean = false): Bitmap?

    private external fun processJpeg(ptr: Long, jpeg: ByteArray, operations: String, forceCpu: Boolean = false): Bitmap?

    private external fun processNv21(ptr: Long, nv21: ByteArray, width: Int, height: Int, operations: String, forceCpu: Boolean = false): Bitmap?

    @Deprecated(
        "Deprecated in favor of explicitly named method",
        ReplaceWith("processBitmap(image, operations, forceCpu)")
    )
    fun processBitmapDeprecated(
        image: Bitmap,
        operations: String,
        forceCpu: Boolean = false
    ): Bitmap? {
        return processBitmap(image, operations, forceCpu)
    }

    fun processBitmap(
        image: Bitmap,
        operations: String,
        forceCpu: Boolean = false
    ): Bitmap? {
        return processImage(nativePointer, image, operations, forceCpu)
    }

    /**
     * Release is handed to the resource manager, and isAlive reads its state from the same
     * manager.
     */
    override fun onComplete() {
        resources.release();
    }

    fun processJpegBytes(
        jpeg: ByteArray,
        operations: String,
        forceCpu: Boolean = false
    ): Bitmap? {
        return processJpeg(nativePointer, jpeg, operations, forceCpu)
    }

    fun processNv21Frame(
        nv21: ByteArray,
        width: Int,
        height: Int,
        operations: String,
        forceCpu: Boolean = false
    ): Bitmap? {
        return processNv21(nativePointer, nv21, width, height, operations, forceCpu)
    }


}
