package app.document

import io.gallero.sdk.entity.DocumentDraft
import java.io.IOException

/**
 * Composes a document draft into a stored document file.
 */
interface DocumentProcessor {

    /**
     * A null result is allowed. Storage failures surface as IOException.
     */
    @Throws(IOException::class)
    fun process(documentDraft: DocumentDraft): DocumentProcessingResult?

}
