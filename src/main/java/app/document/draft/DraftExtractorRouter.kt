package app.document.draft

import io.gallero.sdk.entity.DocumentDraft
import io.gallero.sdk.entity.SnappingDraft

class DraftExtractorRouter(private val singleDraftExtractor: SingleDraftExtractor, private val multiDraftExtractor: MultiDraftExtractor): DraftExtractor {

    override fun extract(draft: SnappingDraft): Array<DocumentDraft> {
        // isCombined true gives one document for all pages; false gives one document per page.
        if (draft.isCombined) {
            return singleDraftExtractor.extract(draft)

        } else {
            return multiDraftExtractor.extract(draft)
        }
    }
}
