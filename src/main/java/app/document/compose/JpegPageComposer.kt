package app.document.compose

import app.device.logging.Logger
import app.device.logging.LoggerFactory
import io.gallero.sdk.entity.Document
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.DocumentFileStore
import io.gallero.sdk.persistence.PageManager

import org.apache.commons.io.FileUtils

import java.io.File
import java.io.IOException

class JpegPageComposer(private val documentStoreStrategy: DocumentFileStore, private val pageFileStorage: PageManager) : DocumentComposer {

    private val logger: Logger = LoggerFactory.getLogger()

    @Throws(IOException::class)
    override fun composeDocument(document: Document, pages: List<Page>, composerConfig: ComposerConfig) {
        // Accepts exactly one page; zero or several pages throw IllegalArgumentException, not the
        // declared IOException.
        if (pages.size != 1) {
            throw IllegalArgumentException("Composer can only take 1 page")
        }

        this.copyPageImage(document, pages[0])

    }

    /**
     * Copy page image to the new file, preferring the document image over the original if it exists
     */
    private fun copyPageImage(document: Document, page: Page) {
        val documentJpegFile = File(this.pageFileStorage.getPageImageUri(page.pageId, PageManager.PageImageType.DOCUMENT).path)
        val originalJpegFile = File(this.pageFileStorage.getPageImageUri(page.pageId, PageManager.PageImageType.ORIGINAL).path)
        // The DOCUMENT image wins when present; otherwise the ORIGINAL image is copied unchanged.
        val fileToCopy = if (!documentJpegFile.exists()) originalJpegFile else documentJpegFile

        // The target path comes from the store strategy using the same id and name as PdfComposer.
        FileUtils.copyFile(fileToCopy, this.documentStoreStrategy.getDocumentFile(document.id, document.name))
    }

}
