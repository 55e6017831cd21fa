/*
 * Edits a scanned page's stored images. Each public method gets an image URI from PageManager,
 * decodes it through MediaStore, runs a list of ImageFilterProcessor operations, and writes the
 * result back under a page image type. cropAndRotate and autoCrop build both UNFILTERED_DOCUMENT
 * and DOCUMENT from ORIGINAL. applyFilterAndTunes and createFilteredPreview rebuild filtered
 * output from UNFILTERED_DOCUMENT. Rotations apply one normalized angle to the stored images and
 * to the crop polygon. Methods that return a page give back a copy with the changed fields, and a
 * failed operation becomes an IOException.
 */
package app.document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.provider.MediaStore
import app.bitmap.BitmapUtils
import app.device.PolygonUtils
import io.gallero.sdk.core.contourdetector.ContourDetector
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageManager
import io.gallero.sdk.process.CropOperation
import io.gallero.sdk.process.FilterOperation
import io.gallero.sdk.process.Operation
import io.gallero.sdk.process.RotateOperation
import io.gallero.sdk.process.TuneOperation
import io.gallero.sdk.process.ImageFilterType
import io.gallero.sdk.process.ImageFilterProcessor
import java.io.File
import java.io.IOException
import kotlin.math.abs

class PageProcessor(
        private var context: Context,
        private val pageFileStorage: PageManager,
        private val contourDetector: ContourDetector,
        private val imageProcessor: ImageFilterProcessor) {

    /**
     * Negates the count, so a positive count gives a negative angle, then maps negatives into the
     * positive range. For example, times=1 gives -90 and then 360-90=270, while times=-1 gives 90.
     */
    private fun normalizeRotation(times: Int): Int {
        val value = times * -1 * 90
        return if (value < 0) 360 - (abs(value) % 360) else value % 360
    }

    /**
     * Int.MAX_VALUE in either dimension means there is no limit, and the same bitmap instance is
     * returned. Otherwise it is scaled to fit within width by height.
     */
    private fun Bitmap.limitImageSize(imageSizeLimit: Page.Size): Bitmap =
            if (imageSizeLimit.height == Int.MAX_VALUE || imageSizeLimit.width == Int.MAX_VALUE) {
                this
            } else {
                BitmapUtils.scaleToFit(this, imageSizeLimit.width, imageSizeLimit.height)
            }

    /**
     * Order matters: the crop runs first, then tunes and filter from buildOperations, then the
     * optional rotation. A rotation of 0 adds no RotateOperation. Returns null if processBitmap
     * does.
     */
    private fun ImageFilterProcessor.cropAndFilter(originalBitmap: Bitmap, polygon: List<PointF>, page: Page, rotation: Int = 0): Bitmap? {
        val ops = mutableListOf<Operation>(CropOperation(polygon))
        ops.addAll(buildOperations(page.filterOrder, page.filter, page.tunes))
        if (rotation != 0) {
            ops.add(RotateOperation(rotation))
        }
        return processBitmap(originalBitmap, ops)
    }

    /**
     * Splits tunes around the filter at filterOrder: the first filterOrder tunes run before it and
     * the rest after. For example, tunes [a,b,c] with filterOrder 1 gives [a, filter, b, c].
     * filterOrder must lie within 0..tunes.size, because take or takeLast with a negative count
     * throws IllegalArgumentException.
     */
    private fun buildOperations(filterOrder: Int = 0, filter: ImageFilterType = ImageFilterType.NONE, tunes: List<TuneOperation> = emptyList()): List<Operation> {
        val ops = mutableListOf<Operation>()
        ops.addAll(tunes.take(filterOrder))
        ops.add(FilterOperation(filter))
        ops.addAll(tunes.takeLast(tunes.size - filterOrder))
        return ops
    }

    @Throws(IOException::class)
    private fun rotateAndSave(bitmap: Bitmap, rotationDegree: Int, pageId: String, pageType: PageManager.PageImageType, imageProcessor: ImageFilterProcessor) {
        val rotated = imageProcessor.processBitmap(
                bitmap,
                listOf<Operation>(RotateOperation(rotationDegree))
        ) ?: throw IOException("Unable to rotate")
        pageFileStorage.updatePageImages(rotated, pageId, pageType)
        rotated.recycle()
    }

    @Throws(IOException::class)
    fun applyFilter(page: Page, filter: ImageFilterType): Page {
        return applyFilterAndTunes(page, filter, page.tunes, page.filterOrder)
    }

    @Throws(IOException::class)
    fun applyFilterAndTunes(page: Page, filter: ImageFilterType, tunes: List<TuneOperation>, filterOrder: Int): Page {
        val uri = pageFileStorage.getPageImageUri(page.pageId, PageManager.PageImageType.UNFILTERED_DOCUMENT)
        if (!File(uri.path).exists()) throw IOException("Unfiltered document image does not exists for this page.")
        val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
        val filteredBitmap = imageProcessor.processBitmap(
                bitmap,
                buildOperations(filterOrder, filter, tunes)
        ) ?: throw IOException("Unable to apply filter and tunes")
        pageFileStorage.updatePageImages(filteredBitmap, page.pageId, PageManager.PageImageType.DOCUMENT)
        filteredBitmap.recycle()
        // The filter, tunes and filter order are recorded on the returned page.
        return page.copy(filter = filter, tunes = tunes, filterOrder = filterOrder)
    }

    /**
     * Crops and rotates image and saves it
     * @param page page where image will be saved
     * @param times rotation factor (one time is 90°)
     * @param polygon crop polygon
     * @return a page with applied crop and rotation
     */
    @Throws(IOException::class)
    fun cropAndRotate(page: Page, times: Int, polygon: List<PointF>): Page {
        val pageId = page.pageId
        val uri = pageFileStorage.getPageImageUri(pageId, PageManager.PageImageType.ORIGINAL)
        if (!File(uri.path).exists()) throw IOException("Original image does not exists for this page.")
        val rotationDegree = normalizeRotation(times)
        val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
        // create unfiltered crop
        val unfiltered = imageProcessor.processBitmap(
                bitmap,
                listOf<Operation>(CropOperation(polygon), RotateOperation(rotationDegree))
        ) ?: throw IOException("Unable to crop and rotate")
        // Both document images are capped by documentImageSizeLimit before saving. ORIGINAL is
        // rotated but not resized.
        unfiltered
                .limitImageSize(page.documentImageSizeLimit)
                .also { pageFileStorage.updatePageImages(it, pageId, PageManager.PageImageType.UNFILTERED_DOCUMENT) }
                .recycle()

        // create document
        val document = imageProcessor.cropAndFilter(bitmap, polygon, page, rotationDegree) ?: throw IOException("Unable to filter")
        document
                .limitImageSize(page.documentImageSizeLimit)
                .also { pageFileStorage.updatePageImages(it, pageId, PageManager.PageImageType.DOCUMENT) }
                .recycle()

        // rotate original
        rotateAndSave(bitmap, rotationDegree, pageId, PageManager.PageImageType.ORIGINAL, imageProcessor)

        // clean
        bitmap.recycle()
        pageFileStorage.deletePage(pageId)

        // The polygon is turned by the same angle so it still matches the rotated ORIGINAL. An
        // empty polygon is returned unchanged.
        val rotatedPolygon = if (polygon.isNotEmpty()) {
            PolygonUtils.rotatePolygon(polygon, rotationDegree.toFloat())
        } else {
            polygon
        }
        // return a new page instance
        return page.copy(polygon = rotatedPolygon)
    }

    @Throws(IOException::class)
    fun autoCrop(page: Page): Page {
        val uri = pageFileStorage.getPageImageUri(page.pageId, PageManager.PageImageType.ORIGINAL)
        if (!File(uri.path).exists()) throw IOException("Original image does not exists for this page.")
        val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
        val result = contourDetector.detectBitmap(bitmap)
        if (result != null) {
            // A null detector polygon becomes an empty list and is passed to the crop as is.
            val polygonF = contourDetector.polygonF ?: emptyList()
            // Uses the default rotation 0, so the page's filter and tunes apply but no rotation
            // does.
            val document = imageProcessor.cropAndFilter(bitmap, polygonF, page)
            val scaledDocument = document?.let {
                // scale image if image size limit exists
                if (page.documentImageSizeLimit.height != Int.MAX_VALUE && page.documentImageSizeLimit.width != Int.MAX_VALUE) {
                    BitmapUtils.scaleToFit(
                            it,
                            page.documentImageSizeLimit.width,
                            page.documentImageSizeLimit.height
                    )
                } else {
                    it
                }
            } ?: throw IOException("Unable to scale image")
            // With filter NONE the filtered document is also used as the unfiltered image.
            // Otherwise a crop-only image is made from the full bitmap, with no tunes and no size
            // limit.
            var original = scaledDocument
            // create unfiltered document image
            if (page.filter != ImageFilterType.NONE) {
                original = imageProcessor.processBitmap(
                        bitmap,
                        listOf<Operation>(CropOperation(polygonF))
                ) ?: throw IOException("Unable to crop image")
            }

            // save results
            pageFileStorage.updatePageImages(scaledDocument, page.pageId, PageManager.PageImageType.DOCUMENT)
            pageFileStorage.updatePageImages(original, page.pageId, PageManager.PageImageType.UNFILTERED_DOCUMENT)
            pageFileStorage.deletePage(page.pageId)
            bitmap.recycle()
            scaledDocument.recycle()
            original.recycle()
            document?.recycle()
            // The returned copy records the detected polygon and the detection result.
            return page.copy(polygon = polygonF, detectionStatus = result)
        }
        return page
    }

    @Throws(IOException::class)
    fun getFilteredPreview(page: Page, filter: ImageFilterType): Bitmap {
        // Like applyFilter, this uses the page's stored tunes and filter order.
        return createFilteredPreview(page, filter, page.tunes, page.filterOrder)
    }

    @Throws(IOException::class)
    fun createFilteredPreview(page: Page, filter: ImageFilterType, tunes: List<TuneOperation>, filterOrder: Int): Bitmap {
        // Like applyFilterAndTunes, this starts from the unfiltered document, but the result goes
        // through pageFileStorage.saveFilteredImage instead of replacing the document.
        val uri = pageFileStorage.getPageImageUri(page.pageId, PageManager.PageImageType.UNFILTERED_DOCUMENT)
        if (!File(uri.path).exists()) throw IOException("Unfiltered document image does not exists for this page.")
        val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
        val filtered = imageProcessor.processBitmap(
                bitmap,
                buildOperations(filterOrder, filter, tunes)
        ) ?: throw IOException("Unable to generate filtered preview")
        val filteredUri = pageFileStorage.saveFilteredImage(filtered, page.pageId, filter)
        bitmap.recycle()
        filtered.recycle()
        return filteredUri
    }

    @Throws(IOException::class)
    fun rotatePage(page: Page, times: Int): Page {
        val originalUri = pageFileStorage.getPageImageUri(page.pageId, PageManager.PageImageType.ORIGINAL)
        if (!File(originalUri.path).exists()) throw IOException("Original image does not exists for this page.")
        val rotationDegree = normalizeRotation(times)

        //rotate original
        val originalBitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, originalUri)
        rotateAndSave(originalBitmap, rotationDegree, page.pageId, PageManager.PageImageType.ORIGINAL, imageProcessor)
        originalBitmap.recycle()

        //rotate document
        val documentUri = pageFileStorage.getPageImageUri(page.pageId, PageManager.PageImageType.DOCUMENT)
        if (File(documentUri.path).exists()) {
            val documentBitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, documentUri)
            rotateAndSave(documentBitmap, rotationDegree, page.pageId, PageManager.PageImageType.DOCUMENT, imageProcessor)
            documentBitmap.recycle()
        }

        //rotate unfiltered document
        val unfilteredDocumentUri = pageFileStorage.getPageImageUri(page.pageId, PageManager.PageImageType.UNFILTERED_DOCUMENT)
        if (File(unfilteredDocumentUri.path).exists()) {
            val unfilteredDocumentBitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, unfilteredDocumentUri)
            rotateAndSave(unfilteredDocumentBitmap, rotationDegree, page.pageId, PageManager.PageImageType.UNFILTERED_DOCUMENT, imageProcessor)
            unfilteredDocumentBitmap.recycle()
        }

        // Each rotateAndSave above has already written its image before this call.
        pageFileStorage.deletePage(page.pageId)
        // The page's stored polygon is rotated by the same degrees as the images, and an empty
        // polygon stays empty.
        val rotatedPolygon = if (page.polygon.isNotEmpty()) {
            PolygonUtils.rotatePolygon(page.polygon, rotationDegree.toFloat())
        } else {
            page.polygon
        }
        return page.copy(polygon = rotatedPolygon)
    }
}
