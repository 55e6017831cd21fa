package app.ocr.pages

import android.graphics.BitmapFactory
import app.document.PageProcessor
import k.d.b.ocr.OcrEngine
import app.ocr.orientation.TextOrientationDetector
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.l_2
import io.gallero.textorientation.a.a_2
import java.io.IOException

class AutoRotatingPageOcrProcessor @javax.inject.Inject constructor(
    private val ocrRecognizer: OcrEngine,
    private val pageFileStorage: l_2,
    private val pageProcessor: PageProcessor,
    private val textOrientationScanner: TextOrientationDetector
) : PageOcrProcessor {

    @Throws(IOException::class)
    private fun rotateByOrientation(page: Page): Page {

        // BitmapFactory.decodeFile returns null when the file cannot be decoded, and that value
        // goes straight to the detector.
        val image =
            BitmapFactory.decodeFile(pageFileStorage.j(page.n(), l_2.a_2.DOCUMENT).path)

        val angle =
            textOrientationScanner.detectOrientation(image, 0.0f)

        // Low-confidence and unrecognized detections return the page unchanged, the same as
        // NORMAL.
        return when (angle) {
            a_2.TEXT_ORIENTATION_NOTRECOGNIZED -> page
            a_2.TEXT_ORIENTATION_ROTATED90 -> pageProcessor.rotatePage(page, 1)
            a_2.TEXT_ORIENTATION_ROTATED180 -> pageProcessor.rotatePage(page, 2)
            a_2.TEXT_ORIENTATION_ROTATED270 -> pageProcessor.rotatePage(page, 3)
            a_2.TEXT_ORIENTATION_LOWCONFIDENCE -> page
            a_2.TEXT_ORIENTATION_NORMAL -> page
        }
    }

    /**
     * Returns one result per input page, in input order; an empty list gives an empty result.
     */
    @Throws(IOException::class)
    override fun processPages(
        pages: List<Page>,
        ocrLanguages: Set<io.gallero.sdk.entity.c_2>,
        performOCR: Boolean,
        performAutoRotation: Boolean
    ): List<PageOcrProcessor.BusinessCardProcessingResult> {
        // This map runs over all pages before any filtering or OCR, so a failure on a later page
        // throws before any OCR work starts.
        val tempPages = pages.map {
            if(performAutoRotation){
                rotateByOrientation(it)
            }else{
                it
            }
        }

        // The binarized page is used only for OCR; the result keeps the unfiltered page
        return tempPages.map {
                val filteredPage = pageProcessor.applyFilter(
                    page = it,
                    filterType = io.gallero.sdk.process.c_2.OTSU_BINARIZATION
                )
                PageOcrProcessor.BusinessCardProcessingResult(
                    page = it,
                    ocrResult = if (performOCR) ocrRecognizer.recognizePages(listOf(filteredPage), ocrLanguages) else null
                )
            }
    }

}
