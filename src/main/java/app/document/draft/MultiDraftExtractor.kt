/*
 * Splits a snapping draft into one single-page document draft per page, in page order. Each draft
 * gets a fresh random id, a page count of one and OCR not scheduled. The extension is read once at
 * construction from the SAVE_SINGLE_AS_JPEG preference: ".jpg" when set, otherwise ".pdf".
 */
package app.document.draft

import android.content.SharedPreferences

import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.DocumentDraft
import io.gallero.sdk.entity.SnappingDraft
import io.gallero.sdk.entity.TaskStatus

import java.util.UUID

class MultiDraftExtractor private constructor(private val extension: String) : DraftExtractor {

    constructor(sharedPreferences: SharedPreferences) : this(
        extensionFor(
            sharedPreferences
        )
    )

    override fun extract(draft: SnappingDraft): Array<DocumentDraft> {
        val drafts = arrayOfNulls<DocumentDraft>(draft.pageCount)

        for (pageNumber in drafts.indices) {
            // Numbering appears only with two or more pages: "Scan" with 3 pages gives Scan_1.pdf
            // to Scan_3.pdf, while one page gives Scan.pdf.
            val draftName = if (drafts.size > 1) draft.documentName + "_" + (pageNumber + 1) + this.extension else draft.documentName + this.extension
            val document = this.createDocument(draftName)
            drafts[pageNumber] = DocumentDraft(document, listOf(draft.getPage(pageNumber)))
        }

        // The loop fills every slot, so requireNoNulls passes; a draft with zero pages yields an
        // empty array.
        return drafts.requireNoNulls()
    }

    private fun createDocument(name: String) : Document {
        val document = Document()
        document.id = (UUID.randomUUID()).toString()
        document.name = name
        document.pagesCount = 1
        document.ocrStatus = TaskStatus.NOT_SCHEDULED
        return document
    }

    companion object {

        private fun extensionFor(sharedPreferences: SharedPreferences) : String {
            return if (sharedPreferences.getBoolean("SAVE_SINGLE_AS_JPEG", false)) ".jpg" else ".pdf"
        }
    }
}
