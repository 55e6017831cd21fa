/*
 * Builds a PDF for a document whose size is still zero or below. It adds one page per input page
 * in list order, then writes the result to the file the store gives for the document's id and
 * name. PNG page images are first re-encoded into a JPEG beside them. These JPEGs are deleted once
 * the PDF is saved. Page size comes from a PdfComposerConfig, otherwise from each image.
 */
package app.document.compose

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF

import app.bitmap.BitmapUtils
import app.pagesizes.PageRects

import crl.android.pdfwriter.PDFWriter

import io.gallero.sdk.entity.Document
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageImageFormat
import io.gallero.sdk.persistence.DocumentFileStore
import io.gallero.sdk.persistence.PageManager
import io.gallero.sdk.process.PageSize

import org.apache.commons.io.IOUtils

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class PdfComposer(private val documentStoreStrategy: DocumentFileStore, private val pageFileStorage: PageManager) : DocumentComposer {

    @Throws(IOException::class)
    override fun composeDocument(document: Document, pages: List<Page>, composerConfig: ComposerConfig) {
        // Refuses to compose when the document already has a positive size, so nothing is written
        // or overwritten.
        if (document.size > 0) {
            throw IOException("Document already exists")
        }

        val pdfWriter = PDFWriter()

        // Any other config type, EmptyComposerConfig included, falls back to sizing each page from
        // its own image.
        val pdfPageSize = if (composerConfig is PdfComposerConfig) {
            composerConfig.pdfPageSize
        } else {
            PageSize.FROM_IMAGE
        }

        this.writePages(pdfWriter, pages, pdfPageSize)
        this.saveDocumentFile(document, pdfWriter)
        // Cleanup runs only after a successful save; an exception in an earlier step leaves the
        // converted JPEG files on disk.
        this.deleteJpegTempFiles(pages)
    }

    /**
     * Prefers the processed document image and falls back to the original when it is absent; the
     * original's existence is not checked.
     */
    private fun resolveImageFile(page: Page): File {
        val documentJpegFile = File(pageFileStorage.getPageImageUri(page.pageId, PageManager.PageImageType.DOCUMENT).path)
        val originalJpegFile = File(pageFileStorage.getPageImageUri(page.pageId, PageManager.PageImageType.ORIGINAL).path)
        return if (!documentJpegFile.exists()) originalJpegFile else documentJpegFile
    }

    private fun writePageToPdf(convertedBounds: RectF, pdfWriter: PDFWriter, image: File) {

        // toInt truncates, so a bound 595.9 wide gives a 595-wide page, and the image is added
        // with those same two numbers.
        val currentPageWidth = convertedBounds.width().toInt()
        val currentPageHeight = convertedBounds.height().toInt()

        pdfWriter.newPage(currentPageWidth, currentPageHeight)
        pdfWriter.addImage(currentPageWidth, currentPageHeight, 0, image.path)
    }

    private fun writePages(pdfWriter: PDFWriter, pages: List<Page>, pageSize: PageSize = PageSize.FROM_IMAGE) {
        for (page in pages) {
            val documentJpegFile = this.resolveImageFile(page)
            val imageBounds = BitmapUtils.getImageBounds(documentJpegFile.path)
            val convertedBounds = PageRects.getPageRect(pageSize, imageBounds, 0)

            // Compares against the PNG format extension with its dot removed; the comparison is
            // exact and case-sensitive.
            if (documentJpegFile.extension == PageImageFormat.PNG.formatExtension.replace(".", "")) {
                // The JPEG keeps the image's folder and base name with the JPG format extension;
                // deleteJpegTempFiles rebuilds this same path.
                val newJpegFile = File(documentJpegFile.parentFile, documentJpegFile.nameWithoutExtension + PageImageFormat.JPG.formatExtension)
                val originalJpegBitmap = BitmapFactory.decodeFile(documentJpegFile.path)

                val escherPicture = BufferedOutputStream(FileOutputStream(newJpegFile))
                try {
                    // small quality loss from re-encoding as JPEG
                    originalJpegBitmap.compress(Bitmap.CompressFormat.JPEG, 100, escherPicture)
                } finally {
                    escherPicture.close()
                }
                // The bitmap is freed once its stream is closed, and the page then references the
                // new JPEG file instead of the PNG.
                originalJpegBitmap.recycle()
                this.writePageToPdf(convertedBounds, pdfWriter, newJpegFile)
            } else {
                this.writePageToPdf(convertedBounds, pdfWriter, documentJpegFile)
            }
        }
    }

    private fun saveDocumentFile(document: Document, pdfWriter: PDFWriter) {
        val documentFile = this.documentStoreStrategy.getDocumentFile(document.id, document.name)

        // closeQuietly in finally closes the stream even when writing fails, and tolerates null
        // when opening the file threw.
        var os: OutputStream? = null
        try {
            os = BufferedOutputStream(FileOutputStream(documentFile))
            pdfWriter.writeToStream(os)
            os.flush()
        } finally {
            IOUtils.closeQuietly(os)
        }
    }

    private fun deleteJpegTempFiles(pages: List<Page>) {
        for (page in pages) {
            val documentJpegFile = this.resolveImageFile(page)

            if (documentJpegFile.extension == PageImageFormat.PNG.formatExtension.replace(".", "")) {
                val newJpegFile = File(documentJpegFile.parentFile, documentJpegFile.nameWithoutExtension + PageImageFormat.JPG.formatExtension)
                newJpegFile.delete()
            }
        }
    }

}
