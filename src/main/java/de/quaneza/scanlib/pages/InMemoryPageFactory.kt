package de.quaneza.scanlib.pages

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import app.config.rx.RxTransformerProvider
import de.quaneza.scanlib.ImportSource
import de.quaneza.scanlib.ScanHandler.InMemoryPage
import de.quaneza.scanlib.imaging.BitmapUtils
import de.quaneza.scanlib.imaging.FileUtils
import io.reactivex.Single
import io.gallero.sdk.core.contourdetector.ContourDetector
import io.gallero.sdk.core.contourdetector.DetectionResult
import io.gallero.sdk.process.ResizeOperation
import app.constants.GalleroSdk
import java.io.ByteArrayOutputStream

/**
 * Take in memory image bytes, save them to a file, and create an image preview.
 */
class InMemoryPageFactory(
        private val galleroSDK: GalleroSdk,
        private val image: ImageData,
        private val filesDir: String,
        private val source: ImportSource,
        private val schedulers: RxTransformerProvider
) {
    /**
     * Takes byte data from an image and saves it as a file, together with a preview.
     *
     * @see storeOriginal
     * @see createPreview
     *
     * @param context Context used to decode the stored image
     */
    fun loadPage(context: Context): Single<InMemoryPage> {
        // Each run sets image.imageBytes to null. A second run of this factory therefore hits a !!
        // and fails with NullPointerException.
        return Single.just(image)
                .map {
                    // The original image is stored. (High resolution)
                    val originalUri = if (source == ImportSource.CAMERA) {
                        // Only camera images may be stored as they are; images from other sources
                        // always go through storeResized.
                        storeOriginal(it)
                    } else {
                        storeResized(it)
                    }

                    // A resized preview of the original image is stored.
                    // Contour detection runs on it when the latest guide result was OK.
                    val pair = createPreview(context, originalUri, it)
                    val previewUri = pair.first
                    val contourDetector = pair.second

                    // Finally create the [InMemoryPage]
                    val page = InMemoryPage(
                            originalUri,
                            previewUri,
                            it.rotationDeg.toFloat(),
                            source = source
                    )

                    // Using the contourdetector from [createPreview]
                    // and updating the polygon if possible.
                    contourDetector?.polygonF?.also {
                        // The polygon is replaced only when a detector was used and returned a
                        // value. Otherwise it keeps what InMemoryPage sets at construction.
                        page.polygon = it
                    }

                    page
                }
                .compose(schedulers.maybeTransformer())
    }

    /**
     * Stores a camera image. Bytes that can be used as they are but exceed [MAX_PIXEL_SIZE]
     * are stored resized; bytes that cannot be used as they are get decoded at 4048x3036
     * and re-encoded first.
     */
    private fun storeOriginal(imageData: ImageData): Uri {
        // Despite the name, this is the result of bytesFitWithoutSampling. When it is false, the
        // bytes are decoded within 4048x3036 and re-encoded.
        val orientationNotChanged = BitmapUtils.bytesFitWithoutSampling(imageData.imageBytes!!)

        val imageBytes =
                if (orientationNotChanged && BitmapUtils.bytesExceedSize(imageData.imageBytes!!, MAX_PIXEL_SIZE)) {
                    // Too large: store a resized image instead
                    return storeResized(imageData)
                } else if (orientationNotChanged) {
                    // Bytes are stored as they are
                    imageData.imageBytes!!
                } else {
                    // Decode at a limited size and re-encode as JPEG
                    resizeToJpeg(imageData.imageBytes!!, 4048, 3036)
                }
        // The bytes are not needed any more
        imageData.imageBytes = null

        // Store original image bytes to a file
        return with(FileUtils) { imageBytes.saveBytes(filesDir, "in_memory_page_original.jpg") }
    }

    /**
     * Resizes the image to 4048 with the SDK's processor and stores it as a JPEG file.
     */
    private fun storeResized(imageData: ImageData): Uri {
        // Fails with NullPointerException if the bytes were already cleared by an earlier run.
        val imageBytes = imageData.imageBytes!!
        // The bytes are not needed any more
        imageData.imageBytes = null

        val resizedBitmap = galleroSDK.getImageFilterProcessor().processJpeg(
                imageBytes,
                listOf(ResizeOperation(4048)),
                false
        )!!
        // Store original bitmap to a file
        val uri = with(FileUtils) { resizedBitmap.saveBitmap(filesDir, "in_memory_page_original.jpg", ORIGINAL_QUALITY) }
        // Recycled only after saveBitmap has written the file.
        resizedBitmap.recycle()
        return uri
    }

    /**
     * Decodes a rotated, downsized preview of the stored image, runs contour detection on it
     * if the latest guide result was OK, and stores it.
     */
    private fun createPreview(context: Context, originalUri: Uri, imageData: ImageData): Pair<Uri, ContourDetector?> {
        val reqWidth = imageData.reqHeight  // reqHeight and reqWidth are passed swapped
        val reqHeight = imageData.reqWidth
        val rotationDegree = imageData.rotationDeg
        val guideResult = imageData.latestGuideResult

        val bitmap = BitmapUtils.decodeUri(context, originalUri, reqWidth, reqHeight, rotationDegree)
        // The detector is called with the preview only when the latest guide result is OK.
        // Otherwise null is returned and loadPage keeps the polygon as it is.
        val contourDetector = if (guideResult == DetectionResult.OK) {
            galleroSDK.getContourDetector().also { it.detectBitmap(bitmap) }
        } else { null }
        // The fixed file name means each new preview overwrites the previous one in filesDir.
        val previewUri = with(FileUtils) { bitmap.saveBitmap(filesDir, "in_memory_page_preview.jpg", PREVIEW_QUALITY) }

        // Contour detection has already run on this bitmap above, so it can be recycled now.
        // Moving this line before the detection would hand it a recycled bitmap.
        bitmap.recycle()

        return Pair(previewUri, contourDetector)
    }

    /**
     * Image bytes together with the requested preview size, the rotation
     * and the latest guide result.
     */
    class ImageData(
            var imageBytes: ByteArray?,
            val reqHeight: Int,
            val reqWidth: Int,
            val rotationDeg: Int,
            val latestGuideResult: DetectionResult
    )

    /**
     * Decodes the bytes within the given size and re-encodes them as JPEG.
     */
    private fun resizeToJpeg(resized: ByteArray, maxWidth: Int, maxHeight: Int): ByteArray {
        val resizedBitmap = BitmapUtils.decodeByteArray(resized, maxWidth, maxHeight)
        val imageStream = ByteArrayOutputStream()
        /**
         * Quality 100 keeps as much detail as JPEG allows for the stored original.
         */
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, ORIGINAL_QUALITY, imageStream)
        val imageBytes = imageStream.toByteArray()
        resizedBitmap.recycle()
        imageStream.close()
        return imageBytes
    }

    /**
     * Companion class containing all [InMemoryPageFactory]'s constants.
     */
    private companion object {
        const val ORIGINAL_QUALITY = 100 // JPEG quality of the original
        const val PREVIEW_QUALITY = 80 // JPEG quality of the preview
        const val MAX_PIXEL_SIZE = 4640 // Size above which camera images are stored resized
    }
}
