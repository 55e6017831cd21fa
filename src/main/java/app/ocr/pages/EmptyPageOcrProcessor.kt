/*
 * Returns an empty list whatever the arguments, so no page is rotated or recognized and no result
 * is produced.
 */
package app.ocr.pages

import io.gallero.sdk.entity.OcrLanguage
import io.gallero.sdk.persistence.Page

class EmptyPageOcrProcessor : PageOcrProcessor {
    override fun processPages(
        pages: List<Page>,
        ocrLanguages: Set<OcrLanguage>,
        performOCR: Boolean,
        performAutoRotation: Boolean
    ): List<PageOcrProcessor.BusinessCardProcessingResult> =
        listOf()
    
}
