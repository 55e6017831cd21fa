/*
 * Converts one in-memory page into a page saved in the SDK's page storage plus a small thumbnail.
 * loadPageWrapper decodes the stored original at full size, rotates it and crops it to the page
 * polygon. It then hands the result to page storage for an id and reads the storage's image and
 * preview URIs for that id. saveThumbnail decodes that preview at the thumbnail dimensions and
 * writes it under the app's external files directory. All of this work runs inside the Single's
 * map, on whatever schedulers maybeTransformer applies.
 */
package de.quaneza.scanlib.pages

import android.content.Context
import android.net.Uri
import app.config.rx.RxTransformerProvider
import de.quaneza.scanlib.R
import de.quaneza.scanlib.ScanHandler.InMemoryPage
import de.quaneza.scanlib.ScanHandler.PageWrapper
import de.quaneza.scanlib.imaging.BitmapUtils
import de.quaneza.scanlib.imaging.FileUtils
import io.reactivex.Single
import io.gallero.sdk.core.contourdetector.DetectionResult
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageManager
import io.gallero.sdk.process.CropOperation
import io.gallero.sdk.process.RotateOperation
import app.constants.GalleroSdk
import app.device.PolygonUtils
import java.io.File

/**
 * Creates a [PageWrapper] object including a page persisted in the SDK's page storage
 * and a thumbnail of its preview.
 */
class PageWrapperFactory(
        private val context: Context,
        private val galleroSDK: GalleroSdk,
        private val inMemoryPage: InMemoryPage,
        private val schedulers: RxTransformerProvider
) {
    fun loadPageWrapper(): Single<PageWrapper> {
        return Single.just(inMemoryPage)
                .map {
                val polygon = it.polygon
                    // This full-size bitmap is recycled as soon as processing returns, so nothing
                    // after processing may touch it.
                    val origBitmap = BitmapUtils.decodeFullSize(context, it.originalUri)
                    // The polygon is rotated by the same page rotation so that the crop, which
                    // runs after RotateOperation, lines up with the rotated bitmap.
                    val rotatedPolygon = PolygonUtils.rotatePolygon(polygon, it.rotation)

                    val rotateDeg = it.scale + it.rotation
                    var bitmap = galleroSDK.getImageFilterProcessor().processBitmap(
                            origBitmap,
                            listOf(
                                    RotateOperation(rotateDeg.toInt()),
                                    CropOperation(rotatedPolygon)
                            ),
                            false
                    )
                    origBitmap.recycle()

                    // A null result from the processor throws here and reaches subscribers as an
                    // error of the Single. The returned id is the key for every later URI lookup.
                    val pageId = galleroSDK.pageStorage.createPageId(bitmap!!)
                    bitmap.recycle()
                    // The page is always marked DetectionResult.OK, whatever produced the polygon.
                    val page = Page(pageId, rotatedPolygon, DetectionResult.OK);

                    val uri = galleroSDK.pageStorage.getPageImageUri(pageId, PageManager.PageImageType.ORIGINAL)

                    val previewUri = galleroSDK.pageStorage.getPagePreviewUri(pageId, PageManager.PageImageType.ORIGINAL);
                    // The thumbnail is built from the storage's preview for this id, not from the
                    // in-memory page's own preview.
                    val previewThumbUri = saveThumbnail(
                            context,
                            previewUri,
                            pageId
                    )

                    PageWrapper(page, uri, previewThumbUri, it.source)
                }
                .compose(schedulers.maybeTransformer())
    }

    /**
     * Stores a downsized copy of the preview next to the page's files.
     */
    private fun saveThumbnail(
            context: Context,
            previewUri: Uri,
            pageId: String
    ): Uri {
        val width = context.resources.getDimensionPixelSize(R.dimen.thumbnail_width)
        val height = context.resources.getDimensionPixelSize(R.dimen.thumbnail_height)
        val previewBitmap = BitmapUtils.decodeUri(context, previewUri, width, height)

        // This gives the relative path snapping_pages/<pageId>/, built with the platform
        // separator.
        val pageSource = "snapping_pages${File.separator}${pageId}${File.separator}"
        val pageDir = File(context.getExternalFilesDir(null), pageSource)

        return with(FileUtils) { previewBitmap.saveBitmap(pageDir.absolutePath, THUMBNAIL_NAME, THUMBNAIL_QUALITY) }

    }

    private companion object {
        const val THUMBNAIL_NAME = "custom_image_thumbnail.jpg"
        /**
         * The low JPEG quality keeps the thumbnail file small.
         */
        const val THUMBNAIL_QUALITY = 40
    }
}
