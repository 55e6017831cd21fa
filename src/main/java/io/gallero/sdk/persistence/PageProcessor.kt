package io.gallero.sdk.persistence

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import app.bitmap.BitmapUtils
import app.device.PolygonUtils
import app.device.logging.LoggerFactory
import io.gallero.sdk.core.contourdetector.ContourDetector
import io.gallero.sdk.core.contourdetector.DetectionResult
import io.gallero.sdk.core.contourdetector.PageAspectRatio
import io.gallero.sdk.process.CropOperation
import io.gallero.sdk.process.ImageFilterProcessor
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.util.UUID
import kotlin.math.max

/**
 * Turns a bitmap into a page directory of image files under a fresh id. The caller's bitmap is
 * never recycled here. Every other bitmap made on the way is recycled once the document path ends.
 */
class PageProcessor(
    private val contourDetector: ContourDetector,
    private val pageStorage: PageStorage,
    private val draftPageStorage: DraftPageStorage,
    private val pageStorageSettings: PageStorageSettings,
    private val imageProcessor: ImageFilterProcessor

) {
    private val logger = LoggerFactory.getLogger()

    /**
     * Object holding the configuration values for the PageProcessor to
     * create a page.
     *
     * @param createPreview Create a preview image.
     * @param createDocument Create a document representing the page.
     * @param documentImageSizeLimit If set, the resulting document image will be scaled to be within the range of the given size. Adjust the aspect ratio of the document with requiredAspectRatios.
     * @param imageScale Factor with which the original image is scaled.
     * @param imageOrientation Orientation in degrees to apply to the original image.
     * @param requiredAspectRatios Determines snapping of the resulting polygon to an aspect ratio. This cannot be changed afterwards.
     * @param rectOfInterest Region of the image in which the contour detection is done.
     */
    data class Configuration(
        val createPreview: Boolean =  true,
        val createDocument: Boolean = false,
        val documentImageSizeLimit: Size = Size(),
        val imageScale: Float = 1f,
        val imageOrientation: Int = 0, //degree
        val requiredAspectRatios: List<PageAspectRatio> = arrayListOf(),
        val rectOfInterest: RectF = RectF(0f,0f,1f,1f)
    ) {

        // Int.MAX_VALUE on a side means that side has no limit.
        data class Size(
            val width: Int = Int.MAX_VALUE,
            val height: Int = Int.MAX_VALUE
        ) : Serializable

        companion object {

            @JvmStatic
            fun createDefault(): Configuration {
                return Configuration()
            }

        }

    }

    /**
     * An IOException from creating the directory reaches the caller. Failures while saving images
     * are only logged by saveBitmap.
     */
    private fun processPage(srcImage: Bitmap, configuration: Configuration, destinationPageStorage: PageStorage): Page {
        val pageId = UUID.randomUUID().toString()
        FileUtils.forceMkdir(destinationPageStorage.getPageDirectory(pageId))

        var originalImage = srcImage

        // Negative orientations are ignored. The scale is applied after the rotation about the
        // centre. createBitmap sizes the result to the transformed bounds, so 90° turns 4000x3000
        // into 3000x4000.
        if (configuration.imageOrientation > 0 || configuration.imageScale != 1f) {
            val matrix = Matrix()

            if (configuration.imageOrientation > 0) {
                matrix.setRotate(configuration.imageOrientation.toFloat(), originalImage.width / 2f, originalImage.height / 2f)
            }

            if (configuration.imageScale != 1f) {
                matrix.postScale(configuration.imageScale, configuration.imageScale)
            }

            originalImage = Bitmap.createBitmap(originalImage, 0, 0, originalImage.width, originalImage.height, matrix, false)
        }

        // The stored original is the rotated and scaled image, not srcImage.
        saveBitmap(destinationPageStorage.getOriginalImage(pageId), originalImage)

        if (configuration.createPreview) {
            // The longer side is fitted to previewTargetMax. With 4000x3000 and 1000 the scale is
            // 0.25, giving 1000x750. Smaller images are enlarged.
            val scale = pageStorageSettings.previewTargetMax.toDouble() / max(originalImage.height, originalImage.width)
            val previewImage = Bitmap.createScaledBitmap(originalImage, (originalImage.width * scale).toInt(), (originalImage.height * scale).toInt(), false)
            saveBitmap(destinationPageStorage.getOriginalImagePreview(pageId), previewImage)
            previewImage.recycle()
        }

        // The unit square stands for the whole image. It stays the page polygon when no document
        // is made or nothing usable is found.
        var polygon: List<PointF> = PolygonUtils.getUnitSquare()

        var documentDetectionStatus: DetectionResult = DetectionResult.ERROR_NOTHING_DETECTED
        if (configuration.createDocument) {
            // The settings are written onto the shared detector before every detection. Each call
            // therefore uses this configuration's ratios and region.
            documentDetectionStatus = contourDetector.apply {
                this.setRequiredAspectRatios2(configuration.requiredAspectRatios)
                this.setRectOfInterest2(configuration.rectOfInterest)
            }.detectBitmap(originalImage) ?: DetectionResult.ERROR_NOTHING_DETECTED

            // For these three statuses the unit square is kept. Otherwise a null detector polygon
            // becomes an empty list.
            if (!(documentDetectionStatus in arrayOf(DetectionResult.ERROR_NOTHING_DETECTED, DetectionResult.ERROR_TOO_DARK, DetectionResult.ERROR_TOO_NOISY))) {
                polygon = contourDetector.polygonF ?: emptyList()
            }


            val processOps = listOf(CropOperation(polygon))
            // Cropping runs only for a real polygon. An empty list or the unit square uses the
            // whole image as the document. A null filter result ends processing with a default
            // Page().
            val croppedDocument = if (polygon.isNotEmpty() && polygon != PolygonUtils.getUnitSquare()) {
                imageProcessor.filterBitmap(originalImage, processOps) ?: run {
                    if (originalImage != srcImage) {
                        originalImage.recycle()
                    }
                    FileUtils.deleteQuietly(destinationPageStorage.getPageDirectory(pageId))
                    return Page()
                }
            } else {
                originalImage
            }
            // Both limits must be set. A limit on only one side leaves the document unscaled.
            val finalDocument = if (configuration.documentImageSizeLimit.height != Int.MAX_VALUE && configuration.documentImageSizeLimit.width != Int.MAX_VALUE) {
                BitmapUtils.scaleToFit(croppedDocument, configuration.documentImageSizeLimit.width, configuration.documentImageSizeLimit.height)
            } else {
                croppedDocument
            }
            val documentFile = destinationPageStorage.getDocumentImage(pageId)
            saveBitmap(documentFile, finalDocument)
            // The unfiltered document starts as an identical file. copyTo refuses an existing
            // target, which a fresh page id avoids.
            documentFile.copyTo(destinationPageStorage.getUnfilteredDocumentImage(pageId))

            if (configuration.createPreview) {
                val documentPreviewScale = pageStorageSettings.previewTargetMax.toDouble() / max(finalDocument.height, finalDocument.width)
                val documentPreviewImage = Bitmap.createScaledBitmap(finalDocument, (finalDocument.width * documentPreviewScale).toInt(), (finalDocument.height * documentPreviewScale).toInt(), false)
                val documentPreviewFile = destinationPageStorage.getDocumentImagePreview(pageId)
                saveBitmap(documentPreviewFile, documentPreviewImage)
                documentPreviewFile.copyTo(destinationPageStorage.getUnfilteredDocumentImagePreview(pageId))
                documentPreviewImage.recycle()
            }

            // finalDocument, croppedDocument and originalImage can be the same object. Comparing
            // each with srcImage keeps the caller's bitmap alive.
            if (finalDocument != srcImage) {
                finalDocument.recycle()
            }
            if (croppedDocument != srcImage) {
                croppedDocument.recycle()
            }
            if (originalImage != srcImage) {
                originalImage.recycle()
            }
        }

        // Without createDocument the status stays ERROR_NOTHING_DETECTED and the polygon stays the
        // unit square.
        return Page(
            pageId = pageId,
            polygon = polygon,
            detectionStatus = documentDetectionStatus,
            documentImageSizeLimit = Page.Size(configuration.documentImageSizeLimit.width, configuration.documentImageSizeLimit.height)
        )
    }

    /**
     * Creates a page from the supplied image data.
     *
     * @param srcImage The data of the image.
     * @param configuration The configuration.
     * @return [Page]
     */
    fun createDraftPage(srcImage: Bitmap, configuration: Configuration): Page {
        return processPage(srcImage, configuration, draftPageStorage)
    }

    /**
     * Creates a page from the supplied image data.
     *
     * @param srcImage The data of the image.
     * @param configuration The configuration.
     * @return [Page]
     */
    fun createDraftPage(srcImage: ByteArray, configuration: Configuration): Page {
        val options = BitmapFactory.Options()
        val originalBitmap = BitmapFactory.decodeByteArray(
            srcImage, 0, srcImage.size, options
        ) ?: return Page()
        // processPage never recycles its input, so the bitmap decoded here is recycled after use.
        return processPage(originalBitmap, configuration, draftPageStorage).also { originalBitmap.recycle() }
    }

    /**
     * Creates a page from the supplied image data.
     *
     * @param srcImage The data of the image.
     * @param configuration The configuration.
     * @return [Page]
     */
    fun createPage(srcImage: Bitmap, configuration: Configuration): Page {
        return processPage(srcImage, configuration, pageStorage)
    }

    /**
     * Creates a page from the supplied image data.
     *
     * @param srcImage The data of the image.
     * @param configuration The configuration.
     * @return [Page]
     */
    fun createPage(srcImage: ByteArray, configuration: Configuration): Page {
        val options = BitmapFactory.Options()
        val originalBitmap = BitmapFactory.decodeByteArray(
            srcImage, 0, srcImage.size, options
        ) ?: return Page()
        return processPage(originalBitmap, configuration, pageStorage).also { originalBitmap.recycle() }
    }

    /**
     * Creates a preview of the original image
     *
     * @param previewFile The output file in which to store the preview.
     * @param bitmap The input image.
     * @return The preview image.
     */
    fun createPreview(previewFile: File, bitmap: Bitmap): Bitmap {
        val scale: Double =
            pageStorageSettings.previewTargetMax.toDouble() / max(bitmap.height, bitmap.width)
        val previewImage = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt(),
            (bitmap.height * scale).toInt(),
            false
        )
        saveBitmap(previewFile, previewImage)
        return previewImage
    }

    /**
     * Creates a preview of the original image
     *
     * @param previewFile The output file in which to store the preview.
     * @param image The input image.
     * @return The preview image.
     */
    fun createPreviewFromBytes(previewFile: File, image: ByteArray): Bitmap {
        val previewSrcImage = BitmapFactory.decodeByteArray(image, 0, image.size)
        val scale: Double =
            pageStorageSettings.previewTargetMax.toDouble() / max(previewSrcImage.height, previewSrcImage.width)
        val previewImage = Bitmap.createScaledBitmap(
            previewSrcImage,
            (previewSrcImage.width * scale).toInt(),
            (previewSrcImage.height * scale).toInt(),
            false
        )
        saveBitmap(previewFile, previewImage)
        return previewImage
    }

    /**
     * Clears all draft page storage.
     *
     */
    fun clearDraftStorage() {
        try {
            val pagesDirectory = draftPageStorage.getPagesDirectory()
            if (pagesDirectory.exists() && pagesDirectory.isDirectory) {
                FileUtils.deleteDirectory(pagesDirectory)
            }
        } catch (e: IOException) {
            logger.logException(e)
        }
    }

    /**
     * Deletes the draft page from the draft storage.
     *
     * @param page The page.
     */
    fun deleteDraftPage(page: Page) {
        try {
            val pageDirectory = draftPageStorage.getPageDirectory(page.pageId)
            if (pageDirectory.exists() && pageDirectory.isDirectory) {
                FileUtils.deleteDirectory(pageDirectory)
            }
        } catch (e: IOException) {
            logger.logException(e)
        }
    }

    /**
     * Deletes the page from the page storage.
     *
     * @param page The page.
     */
    fun deletePage(page: Page) {
        try {
            val pageDirectory = pageStorage.getPageDirectory(page.pageId)
            if (pageDirectory.exists() && pageDirectory.isDirectory) {
                FileUtils.deleteDirectory(pageDirectory)
            }
        } catch (e: IOException) {
            logger.logException(e)
        }
    }

    /**
     * Moves the draft page into the storage.
     *
     * @param page The page.
     */
    fun moveDraftToPage(page: Page) {
        try {
            val pageDirectory = draftPageStorage.getPageDirectory(page.pageId)
            val newPageDirectory = pageStorage.getPageDirectory(page.pageId)
            if (pageDirectory.exists() && pageDirectory.isDirectory) {
                FileUtils.moveDirectory(pageDirectory, newPageDirectory)
            }
        } catch (e: IOException) {
            logger.logException(e)
        }
    }

    /**
     * Writes the bitmap to the file in the format and quality of the storage settings.
     */
    fun saveBitmap(file: File, bitmap: Bitmap) {
        var stream: FileOutputStream? = null
        try {
            stream = FileOutputStream(file)
            val format = when (pageStorageSettings.imageFormat) {
                PageImageFormat.JPG -> Bitmap.CompressFormat.JPEG
                PageImageFormat.PNG -> Bitmap.CompressFormat.PNG
            }
            bitmap.compress(format, pageStorageSettings.imageQuality, stream)
        } catch (e: IOException) {
            logger.logException(e)
        } finally {
            IOUtils.closeQuietly(stream)
        }
    }

    /**
     * Decodes the encoded image and writes it to the file like [saveBitmap].
     */
    fun saveBytes(file: File, bitmap: ByteArray) {
        val options = BitmapFactory.Options()
        val originalBitmap = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.size, options)
        saveBitmap(file, originalBitmap)
    }

}
