/*
 * Builds a PDF file either from stored pages or from image files, and only when the PDF creation
 * license check passes. Both paths wrap the pages in a draft with a random UUID name and take the
 * first document the extractor yields. They set that document's page size and hand it to the
 * document processor. When processing returns a result, its document is deleted through the
 * storage while its documentFile is returned.
 */
package io.gallero.sdk.process

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import app.device.UriPathResolver
import app.document.DocumentProcessor
import app.document.DocumentProcessingResult
import app.document.draft.DraftExtractor
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature
import io.gallero.sdk.entity.SnappingDraft
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageManager
import io.gallero.sdk.persistence.storage.DocumentStorage
import java.io.File
import java.util.UUID

internal class DocumentPdfCreator(
	private val context: Context,
	private val documentDraftExtractor: DraftExtractor,
	private val documentProcessor: DocumentProcessor,
	private val pageFileStorage: PageManager,
	private val cleaner: DocumentStorage,
	private val sapManager: SapManager
): PdfCreator {
	override fun createPdfFromPages(pages: List<Page>, pageSize: PageSize): File? {
		val result: DocumentProcessingResult?
		val license = sapManager.checkLicenseStatus(SdkFeature.PDFCreation)
		// A failed license check returns null before any draft or page is created, the same value
		// returned when processing yields no result.
		if (!license) return null

		val draft = SnappingDraft(pages.toMutableList())
		// The random UUID gives each call's draft a distinct document name.
		draft.documentName = UUID.randomUUID().toString()
		// Only the first extracted document is used, and its pageSize is overwritten with the
		// requested size before processing.
		result = documentDraftExtractor.extract(
			draft
		)[0].apply {
			this.pageSize = pageSize
		}.let {
			documentProcessor.process(it)
		}

		// Deletion runs only for a non-null result; the returned file comes from that same result.
		if (result != null) {
			cleaner.deleteDocument(result.document)
		}

		return result?.documentFile
	}

	override fun createPdfFromImages(imageFileUris: List<Uri>, pageSize: PageSize): File? {
		val result: DocumentProcessingResult?
		val license = sapManager.checkLicenseStatus(SdkFeature.PDFCreation)
		if (!license) return null

		val pages = imageFileUris.map {
			// Each Uri is resolved to a file path and decoded, and the bitmap is stored through
			// createPageId, so every image becomes a Page holding only its new id.
			val bitmap = BitmapFactory.decodeFile(UriPathResolver.getPath(context, it))
			val pId = pageFileStorage.createPageId(bitmap)
			Page(
				pId
			)
		}
		val draft = SnappingDraft(pages.toMutableList())
		draft.documentName = UUID.randomUUID().toString()
		result = draft.run {
			documentDraftExtractor.extract(
				this
			)[0].apply {
				this.pageSize = pageSize
			}
		}.let {
			documentProcessor.process(it)
		}

		if (result != null) {
			cleaner.deleteDocument(result.document)
		}

		return result?.documentFile
	}
}
