/*
 * Runs OCR over a document's pages through a TessOcrProcessor session and writes the joined text
 * back onto the document. recognize() first checks the OCR license, then goes through
 * startRecognition to renderPages. renderPages pulls page results from the session one at a time
 * and pairs them with the stored document file. On success the document is marked done and gets
 * the concatenated text. On an IOException, including when no languages are set, the document is
 * composed from its pages and the empty result is returned; elapsed time is logged in both cases,
 * but not when the license check fails.
 */
package k.d.b.ocr.tess

import android.os.SystemClock
import app.device.logging.LoggerFactory
import app.document.compose.PdfComposer
import app.ocr.result.OcrPerformer
import app.ocr.result.OcrResult
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.OcrLanguage
import io.gallero.sdk.entity.TaskStatus
import io.gallero.sdk.persistence.DocumentFileStore
import io.gallero.sdk.persistence.Page
import java.io.IOException

/**
 * Perform ocr on document glueing pages in one document.
 */
class DocumentOcrEngine constructor(
    private val sapManager: SapManager,
    private val pdfRenderer: TessOcrProcessor,
    private val languages: Set<OcrLanguage>?,
    private val documentStoreStrategy: DocumentFileStore,
    private val simpleComposer: PdfComposer,
    private val ocrSettings: OcrSettings,
    private val document: Document,
    private val pages: List<Page>
) : OcrPerformer {

    private val logger = LoggerFactory.getLogger()

    @Throws(IOException::class)
    private fun recognize(document: Document, pages: List<Page>, languages: Set<OcrLanguage>?): OcrResult {
        return startRecognition(document, pages, languages)
    }

    private fun logElapsed(ocrStartedMillis: Long) {
        val elapsed = SystemClock.elapsedRealtime() - ocrStartedMillis
        logger.log("OCR", "Ocr total: " + elapsed / 1000.0f + " sec")
    }

    private fun logDocumentLanguage(document: Document) {
        if (document.language != null) {
            logger.log("OCR", "Document language assigned: " + document.language?.ocrBlobLanguageTag)
        }
    }

    private fun storeRecognizedText(document: Document, detectedText: String) {
        document.ocrStatus = TaskStatus.DONE
        document.ocrText = detectedText
        logDocumentLanguage(document)
    }

    @Throws(IOException::class)
    private fun renderPages(document: Document, pages: List<Page>, languages: Set<OcrLanguage>?): OcrResult {
        // A null language set is passed on as an empty set. The session is released in the finally
        // block below even if a page fails or the file lookup throws.
        val session = pdfRenderer.startRecognition(document, pages.toTypedArray(), languages.orEmpty(), ocrSettings)
        try {
            val ocrPages = ArrayList<OcrResult.OCRPage>(pages.size)
            // processNextPage advances the session and returns false once no page is left. After
            // each advance the detected text and blocks are read from the session, giving one
            // OCRPage per step.
            while (session.processNextPage()) {
                logger.log("OCR", "Page rendered: " + session.detectedText)
                ocrPages.add(
                    OcrResult.OCRPage(session.detectedText, session.paragraphs, session.lines, session.words)
                )
            }
            val file = documentStoreStrategy.getDocumentFile(document.id, document.name)
            return OcrResult(document, file, ocrPages)
        } finally {
            session.release()
        }
    }

    @Throws(IOException::class)
    private fun startRecognition(document: Document, pages: List<Page>, languages: Set<OcrLanguage>?): OcrResult {
        logger.log("OCR", "Starting OCR with languages: $languages")
        return renderPages(document, pages, languages)
    }

    @Throws(IOException::class)
    override fun recognize(): OcrResult {
        // Starts as an empty result, so the license-failure path and the exception path both
        // return it unchanged.
        var result = OcrResult(null, null, emptyList())
        if (!sapManager.checkLicenseStatus(SdkFeature.OCR)) {
            return result
        }

        val ocrStartedMillis = SystemClock.elapsedRealtime()
        try {
            // Throwing here sends a missing language set into the catch below, so the document is
            // still composed even though nothing is recognized.
            if (languages == null || languages.isEmpty()) {
                logger.log("OCR", "OCR languages blobs are not available - abort OCR")
                throw IOException("OCR languages blobs are not available")
            }
            result = recognize(document, pages, languages)
            val detectedText = StringBuilder()
            // Page texts are joined with no separator, so pages reading "ab" and "cd" store
            // "abcd".
            for (page in result.ocrPages) {
                detectedText.append(page.text)
            }
            storeRecognizedText(document, detectedText.toString())
        } catch (exception: IOException) {
            logger.logException(exception)
            // Fallback that still produces the document from its pages when recognition fails; the
            // returned result stays empty.
            simpleComposer.composeDocument(document, pages)
        }
        logElapsed(ocrStartedMillis)
        return result
    }
}
