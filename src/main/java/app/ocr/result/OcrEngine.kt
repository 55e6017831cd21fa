package app.ocr.result

import android.graphics.Bitmap
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.OcrLanguage
import io.gallero.sdk.persistence.Page

/**
 * Makes the OCR runs for pages, for pages composed into a document, or for a single bitmap.
 */
interface OcrEngine {
    fun createForPages(pages: List<Page>, languages: Set<OcrLanguage>): OcrExecutor

    fun createForDocument(document: Document, pages: List<Page>, languages: Set<OcrLanguage>): OcrExecutor

    fun createForBitmap(bitmap: Bitmap, languages: Set<OcrLanguage>): OcrExecutor
}
