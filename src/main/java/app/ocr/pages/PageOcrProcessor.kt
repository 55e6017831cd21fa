/*
 * Contract for rotating and recognizing pages. By default both steps are enabled and no OCR
 * languages are passed. Each result pairs a page with its OCR output, which is null when OCR was
 * skipped.
 */
package app.ocr.pages

import app.ocr.result.OcrResult
import io.gallero.sdk.entity.OcrLanguage
import io.gallero.sdk.persistence.Page
import java.io.IOException

interface PageOcrProcessor {

    /**
     * 설정값에 따라서 페이지의 자동 Rotate, OCR 처리를 합니다.
     */
    @Throws(IOException::class)
    fun processPages(
        pages: List<Page>,
        ocrLanguages: Set<OcrLanguage> = emptySet(),
        performOCR: Boolean = true,
        performAutoRotation: Boolean = true
    ): List<BusinessCardProcessingResult>

    data class BusinessCardProcessingResult(
        val page: Page,
        val ocrResult: OcrResult?
    )

}
