/*
 * Wraps all pages of a snapping draft into a single document draft. The document gets a fresh
 * random id, the draft's full page count and OCR not scheduled. Its name is the draft name plus an
 * extension chosen from the preference and page count.
 */
package app.document.draft

import android.content.SharedPreferences

import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.DocumentDraft
import io.gallero.sdk.entity.SnappingDraft
import io.gallero.sdk.entity.TaskStatus
import io.gallero.sdk.persistence.DocumentFileStore

import java.util.UUID

class SingleDraftExtractor(private val documentStoreStrategy: DocumentFileStore, private val sharedPreferences: SharedPreferences) : DraftExtractor {

    private fun createDraft(name: String, pageCount: Int) : Document {
        val document = Document()
        document.id = (UUID.randomUUID()).toString()
        document.name = name
        document.pagesCount = pageCount
        document.ocrStatus = TaskStatus.NOT_SCHEDULED
        return document
    }

    override fun extract(draft: SnappingDraft): Array<DocumentDraft> {
        // JPEG needs both the preference and exactly one page; with the preference on and 2 pages
        // the extension is still ".pdf".
        val extension = if (this.sharedPreferences.getBoolean("SAVE_SINGLE_AS_JPEG", false) && draft.pageCount == 1) ".jpg" else ".pdf"
        // The final name comes from the store strategy's makeUniqueName, not the raw draft name.
        val draftName = this.documentStoreStrategy.makeUniqueName(draft.documentName + extension)
        val document = this.createDraft(draftName, draft.pageCount)

        return arrayOf(DocumentDraft(document, draft.pages))
    }
}
