/*
 * Builds OCR executors for three kinds of input by handing its injected collaborators to the
 * matching performer. Page lists and single bitmaps go to TesseractOcrEngine, wrapped in an
 * OcrPagesInput or an OcrBitmapInput. A document with its pages goes to DocumentOcrEngine. Each
 * call creates a new performer, so executors share nothing beyond the injected dependencies.
 */
package k.d.b.ocr.tess

import android.graphics.Bitmap
import app.document.compose.PdfComposer
import app.ocr.result.OcrEngine
import app.ocr.result.OcrExecutor
import io.gallero.sap.SapManager
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.OcrLanguage
import io.gallero.sdk.persistence.DocumentFileStore
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageManager
import io.gallero.sdk.persistence.SdkFileDirectories

/**
 * Creates and configures [OcrEngine] performers.
 */
class ConfiguredOcrFactory constructor(
    private val sapManager: SapManager,
    private val pdfRenderer: TessOcrProcessor,
    private val documentStoreStrategy: DocumentFileStore,
    private val simpleComposer: PdfComposer,
    private val blobStoreStrategy: SdkFileDirectories,
    private val pageFileStorage: PageManager,
    private val ocrSettings: OcrSettings,
    private val bitmapBinarizer: TessOcrProcessor.BitmapBinarizer
) : OcrEngine {

    override fun createForPages(pages: List<Page>, languages: Set<OcrLanguage>): OcrExecutor {
        return OcrExecutor(TesseractOcrEngine(
            sapManager,
            languages,
            blobStoreStrategy,
            pageFileStorage,
            ocrSettings,
            bitmapBinarizer,
            OcrPagesInput(pages)
        ))
    }

    /**
     * Unlike the other two paths, this one needs the document store and the composer. It also
     * passes the document itself, so the performer can write the OCR text and status back onto it.
     */
    override fun createForDocument(document: Document, pages: List<Page>, languages: Set<OcrLanguage>): OcrExecutor {
        return OcrExecutor(
            DocumentOcrEngine(
                sapManager,
                pdfRenderer,
                languages,
                documentStoreStrategy,
                simpleComposer,
                ocrSettings,
                document,
                pages
            ))
    }

    override fun createForBitmap(bitmap: Bitmap, languages: Set<OcrLanguage>): OcrExecutor {
        return OcrExecutor(TesseractOcrEngine(
            sapManager,
            languages,
            blobStoreStrategy,
            pageFileStorage,
            ocrSettings,
            bitmapBinarizer,
            OcrBitmapInput(bitmap)
        ))
    }
}
