/*
 * Rotates pages upright based on their detected text orientation and can run OCR on them.
 * processPages works in two passes. First, when auto-rotation is on, every page goes through
 * rotateByOrientation. Then each resulting page is Otsu-binarized and, if OCR is requested, only
 * that binarized copy is sent to the OCR engine. The results keep the input order, one per page.
 */
package app.ocr.pages

import android.graphics.BitmapFactory
import app.document.PageProcessor
import k.d.b.ocr.OcrEngine
import app.ocr.orientation.TextOrientationDetector
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageManager
import io.gallero.textorientation.model.TextOrientation
import java.io.IOException

class AutoRotatingPageOcrProcessor @javax.inject.Inject constructor(
    private val ocrRecognizer: OcrEngine,
    private val pageFileStorage: PageManager,
    private val pageProcessor: PageProcessor,
    private val textOrientationScanner: TextOrientationDetector
) : PageOcrProcessor {

    /**
     * Decodes the page's stored document image and maps the detected orientation to a quarter-turn
     * count for rotatePage: 90 gives 1, 180 gives 2 and 270 gives 3. Not recognized, low
     * confidence and normal all return the page unchanged.
     */
    @Throws(IOException::class)
    private fun rotateByOrientation(page: Page): Page {

        val image =
            BitmapFactory.decodeFile(pageFileStorage.getPageImageUri(page.pageId, PageManager.PageImageType.DOCUMENT).path)

        val angle =
            textOrientationScanner.detectOrientation(image, 0.0f)

        return when (angle) {
            TextOrientation.TEXT_ORIENTATION_NOTRECOGNIZED -> page
            TextOrientation.TEXT_ORIENTATION_ROTATED90 -> pageProcessor.rotatePage(page, 1)
            TextOrientation.TEXT_ORIENTATION_ROTATED180 -> pageProcessor.rotatePage(page, 2)
            TextOrientation.TEXT_ORIENTATION_ROTATED270 -> pageProcessor.rotatePage(page, 3)
            TextOrientation.TEXT_ORIENTATION_LOWCONFIDENCE -> page
            TextOrientation.TEXT_ORIENTATION_NORMAL -> page
        }
    }

    @Throws(IOException::class)
    override fun processPages(
        pages: List<Page>,
        ocrLanguages: Set<io.gallero.sdk.entity.OcrLanguage>,
        performOCR: Boolean,
        performAutoRotation: Boolean
    ): List<PageOcrProcessor.BusinessCardProcessingResult> {
        val tempPages = pages.map {
            // Every page is rotated before any filtering starts, so an IOException on any page
            // aborts the whole call and no results are returned.
            if(performAutoRotation){
                rotateByOrientation(it)
            }else{
                it
            }
        }

        // The binarized page is used only for OCR; the result keeps the unfiltered page
        return tempPages.map {
                // The filter runs even when performOCR is false, and OCR is called once per page
                // with a single-page list.
                val filteredPage = pageProcessor.applyFilter(
                    page = it,
                    filter = io.gallero.sdk.process.ImageFilterType.OTSU_BINARIZATION
                )
                PageOcrProcessor.BusinessCardProcessingResult(
                    page = it,
                    ocrResult = if (performOCR) ocrRecognizer.recognizePages(listOf(filteredPage), ocrLanguages) else null
                )
            }
    }

}
