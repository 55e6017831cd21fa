/*
 * Turns one snapping draft into an array of document drafts.
 */
package app.document.draft

import io.gallero.sdk.entity.DocumentDraft
import io.gallero.sdk.entity.SnappingDraft

interface DraftExtractor {

    fun extract(draft: SnappingDraft): Array<DocumentDraft>
}
