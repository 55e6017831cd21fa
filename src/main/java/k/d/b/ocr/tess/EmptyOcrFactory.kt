/*
 * Gives every kind of input, whether pages, a document or a bitmap, an executor around an
 * EmptyOcrEngine, so callers get empty results and no recognition runs. The inputs and languages
 * are ignored, and only the optional SapManager is passed along.
 */
package k.d.b.ocr.tess

import android.graphics.Bitmap
import app.ocr.result.OcrEngine
import app.ocr.result.OcrExecutor
import io.gallero.sap.SapManager
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.OcrLanguage
import io.gallero.sdk.persistence.Page

class EmptyOcrFactory(private val sapManager: SapManager? = null) : OcrEngine {

    override fun createForPages(pages: List<Page>, languages: Set<OcrLanguage>): OcrExecutor {
        return OcrExecutor(ocrPerformer = EmptyOcrEngine(sapManager))
    }

    override fun createForDocument(document: Document, pages: List<Page>, languages: Set<OcrLanguage>): OcrExecutor {
        return OcrExecutor(ocrPerformer = EmptyOcrEngine(sapManager))
    }

    override fun createForBitmap(bitmap: Bitmap, languages: Set<OcrLanguage>): OcrExecutor {
        return OcrExecutor(ocrPerformer = EmptyOcrEngine(sapManager))
    }
}
