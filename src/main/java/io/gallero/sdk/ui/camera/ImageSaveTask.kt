/*
 * Copies the JPEG bytes of a captured image into an array and passes them, with the rotation in
 * degrees, to a callback.
 */
package io.gallero.sdk.ui.camera

import android.graphics.ImageFormat
import androidx.camera.core.ImageProxy
import java.util.concurrent.Executor

/**
 * Reads the JPEG bytes of a captured image and hands them on with the image's rotation; the image
 * is closed either way.
 */
internal class ImageSaveTask(
    private val image: ImageProxy,
    private val executor: Executor,
    private val callback: Callback
) : Runnable {

    enum class SaveError { ENCODE_FAILED }

    interface Callback {
        fun onSuccess(imageData: ByteArray, rotation: Int)
        fun onFailure(code: SaveError?, message: String?, cause: Throwable?)
    }

    override fun run() {
        val data = try {
            if (image.format != ImageFormat.JPEG) throw IllegalArgumentException("Not a JPEG image: ${image.format}")
            val buffer = image.planes[0].buffer
            // Rewinding puts the position at zero, so remaining() sizes the array to the whole
            // plane.
            buffer.rewind()
            ByteArray(buffer.remaining()).also { buffer.get(it) } to image.imageInfo.rotationDegrees
        } catch (e: RuntimeException) {
            // This runs before the finally block, so onFailure sees the image still open; the
            // return then skips onSuccess.
            callback.onFailure(SaveError.ENCODE_FAILED, e.message, e)
            return
        } finally {
            image.close()
        }
        // Reached only on success, after the image is closed, which is why the bytes were copied
        // out first.
        callback.onSuccess(data.first, data.second)
    }
}
