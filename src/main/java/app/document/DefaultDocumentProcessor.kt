/*
 * Turns a document draft into a stored document file. It deletes any earlier output for the
 * document's id, and a composer chosen by a factory writes the new file from the draft's pages and
 * page size. It then runs a monitor over the document, empties the bitmap cache and returns the
 * document, pages and file.
 */
package app.document

import app.bitmap.BitmapCache
import app.document.compose.ComposerFactory
import app.document.compose.PdfComposerConfig
import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.DocumentDraft
import io.gallero.sdk.persistence.DocumentFileStore
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.process.PageSize
import app.device.logging.Logger
import app.device.logging.LoggerFactory
import java.io.IOException

class DefaultDocumentProcessor(
        private val documentStoreStrategy: DocumentFileStore,
        private val bitmapLruCache: BitmapCache,
        private val composerFactory: ComposerFactory,
        private val documentProcessorMonitor: ItemProcessor<Document>
) : DocumentProcessor {

    private val logger: Logger = LoggerFactory.getLogger()

    @Throws(IOException::class)
    override fun process(documentDraft: DocumentDraft): DocumentProcessingResult? {
        val document = documentDraft.document
        composeDocument(document, documentDraft.pages, documentDraft.pageSize)
        // Runs only after composing, so the monitor sees the newly written output. If composing
        // throws, the monitor and the cache eviction are skipped and the IOException propagates.
        documentProcessorMonitor.process(document)

        // clear cached bitmaps once the document has been composed
        bitmapLruCache.evictAll()

        val pages = documentDraft.pages
        val file = documentStoreStrategy.getDocumentFile(document.id, document.name)
        // Never returns null here, although the return type allows it.
        return DocumentProcessingResult(document, pages, file)
    }

    @Throws(IOException::class)
    private fun composeDocument(document: Document, pages: List<Page>, pdfSize: PageSize) {
        documentStoreStrategy.deleteDocument(document.id)

        val composer = composerFactory.selectComposer(document)
        logger.info("Processing", "(${document.name}) Using composer: ${composer.javaClass.simpleName}")
        composer.composeDocument(document, pages, PdfComposerConfig(pdfSize))
    }

}
