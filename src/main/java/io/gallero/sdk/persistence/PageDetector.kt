/*
 * Wraps a PageProcessor to turn one camera image into a draft Page. detectPage builds a
 * Configuration that always requests a document and passes through orientation, scale, required
 * aspect ratios, region of interest and size limit, then calls createDraftPage. On
 * OutOfMemoryError it tries once more with identical input, and a second such error propagates to
 * the caller.
 */
package io.gallero.sdk.persistence

import android.graphics.RectF
import io.gallero.sdk.core.contourdetector.PageAspectRatio
import java.io.IOException

class PageDetector(
        private val processor: PageProcessor
) {
    private fun processImage(image: ByteArray, config: PageProcessor.Configuration): Page {
        return processor.createDraftPage(image, config)
    }

    @Throws(IOException::class)
    fun detectPage(image: ByteArray,
                   imageOrientation: Int,
                   imageScale: Float,
                   requiredAspectRatios: List<PageAspectRatio>,
                   rectOfInterest: RectF,
                   documentImageSizeLimit: PageProcessor.Configuration.Size
    ): Page {
        val config =  PageProcessor.Configuration(
                createDocument = true,
                documentImageSizeLimit = documentImageSizeLimit,
                imageScale = imageScale,
                imageOrientation = imageOrientation,
                requiredAspectRatios = requiredAspectRatios,
                rectOfInterest = rectOfInterest
        )
        try {
            return processImage(image, config)
        } catch (error: OutOfMemoryError) {
            return processImage(image, config)
        }
    }
}
