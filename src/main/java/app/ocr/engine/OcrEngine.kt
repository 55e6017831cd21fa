/*
 * Composes a document by running text recognition over its pages, but only when the OCR feature
 * passes the license check. composeDocument fetches the installed recognition languages, passes
 * them through recognizeText and startOcr to renderPages, then stores the text on the document and
 * logs the elapsed time. renderPages steps the recognizer page by page and always releases it
 * afterwards. Any IOException on this path, including the case of no installed languages, sends
 * the same pages to the plain PdfComposer instead.
 */
package app.ocr.engine

import android.os.SystemClock
import app.blob.BlobDownloader
import app.device.logging.LoggerFactory
import app.document.compose.ComposerConfig
import app.document.compose.DocumentComposer
import app.document.compose.PdfComposer
import k.d.b.ocr.tess.OcrSettings
import k.d.b.ocr.tess.TessOcrProcessor
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.OcrLanguage
import io.gallero.sdk.entity.TaskStatus
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.DocumentFileStore
import java.io.IOException

class OcrEngine(
    private val documentStoreStrategy: DocumentFileStore,
    private val blobManager: BlobDownloader,
    private val pdfRenderer: TessOcrProcessor,
    private val simpleComposer: PdfComposer,
    private val sapManager: SapManager,
    private val ocrSettings: OcrSettings,
) : DocumentComposer {

    private val logger = LoggerFactory.getLogger()

    @Throws(IOException::class)
    override fun composeDocument(
        document: Document,
        pages: List<Page>,
        config: ComposerConfig
    ) {
        // A failed license check returns without composing anything, not even through the fallback
        // composer.
        if (!sapManager.checkLicenseStatus(SdkFeature.OCR)) return

        try {
            val ocrStartedAt = SystemClock.elapsedRealtime()

            val installedLanguages = blobManager.getInstalledLanguages()
            // With no languages, recognition cannot run, so this becomes an IOException that the
            // catch below turns into the fallback path.
            if (installedLanguages.isEmpty()) {
                logger.log("OCR", "OCR languages blobs are not available - abort OCR")
                throw IOException("OCR languages blobs are not available")
            }
            val ocrText = recognizeText(document, pages.toList(), installedLanguages)

            storeResult(document, ocrText)

            logTotalTime(document, ocrStartedAt)
        } catch (e: IOException) {
            // Because storeResult has not run here, the document's OCR status and text stay as
            // they were. Only IOException is caught, so other exceptions still reach the caller.
            simpleComposer.composeDocument(document, pages)
        }
    }

    @Throws(IOException::class)
    private fun recognizeText(
        document: Document,
        pages: List<Page>,
        installedLanguages: Set<OcrLanguage>
    ): String {
        return startOcr(document, pages, installedLanguages)
    }

    private fun storeResult(
        document: Document,
        ocrText: String
    ) {
        document.ocrStatus = TaskStatus.DONE
        document.ocrText = ocrText
        logLanguage(document)
    }

    private fun logLanguage(document: Document) {
        if (document.language != null) {
            logger.log("OCR", "Document language assigned: ${document.language?.ocrBlobLanguageTag}")
        }
    }

    private fun logTotalTime(
        document: Document,
        ocrStartedAt: Long
    ) {
        // Timing is logged only when document.language is set.
        if (document.language == null) return
        val ocrFinishedAt = SystemClock.elapsedRealtime()
        // Dividing by a float gives fractional seconds: for example, 2500 ms elapsed logs 2.5 sec.
        val ocrDurationSeconds = (ocrFinishedAt - ocrStartedAt) / 1000.0f
        logger.log("OCR", "Ocr total: $ocrDurationSeconds sec")
    }

    @Throws(IOException::class)
    private fun startOcr(
        document: Document,
        pages: List<Page>,
        installedLanguages: Set<OcrLanguage>
    ): String {
        logger.log("OCR", "Starting OCR with languages: $installedLanguages")
        return renderPages(document, pages, installedLanguages)
    }

    @Throws(IOException::class)
    private fun renderPages(
        document: Document,
        pages: List<Page>,
        installedLanguages: Set<OcrLanguage>
    ): String {
        val result = pdfRenderer.startRecognition(
            document,
            pages.toTypedArray(),
            installedLanguages,
            ocrSettings
        )

        try {
            // Each call to processNextPage advances recognition, and the loop ends when it returns
            // false.
            while (result.processNextPage()) {
                logger.log("OCR", "Page rendered: ${result.detectedText}")
            }

            return result.detectedText
        } finally {
            // Release runs in finally, so the recognizer is freed whether the loop completes or
            // throws.
            result.release()
        }
    }
}
