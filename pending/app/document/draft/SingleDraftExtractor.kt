package app.document.draft

import android.content.SharedPreferences

import io.gallero.sdk.entity.Document
import io.gallero.sdk.entity.DocumentDraft
import io.gallero.sdk.entity.SnappingDraft
import io.gallero.sdk.entity.d_2
import io.gallero.sdk.persistence.g_2

import java.util.UUID

class SingleDraftExtractor(private val documentStoreStrategy: g_2, private val sharedPreferences: SharedPreferences) : DraftExtractor {

    private fun createDraft(name: String, pageCount: Int) : Document {
        val document = Document()
        document.O = (UUID.randomUUID()).toString()
        document.P = name
        document.R = pageCount
        document.U = d_2.NOT_SCHEDULED
        return document
    }

    override fun extract(draft: SnappingDraft): Array<DocumentDraft> {
        // JPEG only when the preference is set and the draft has exactly one page; otherwise the
        // output is a PDF.
        val extension = if (this.sharedPreferences.getBoolean("SAVE_SINGLE_AS_JPEG", false) && draft.j() == 1) ".jpg" else ".pdf"
        // The final name comes from the store strategy's k, not the raw draft name.
        val draftName = this.documentStoreStrategy.k(draft.P + extension)
        val document = this.createDraft(draftName, draft.j())

        // A single document holding every page of the draft.
        return arrayOf(DocumentDraft(document, draft.f()))
    }
}
