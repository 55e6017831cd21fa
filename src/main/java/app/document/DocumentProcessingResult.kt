/*
 * Groups a processed document with its pages and output file.
 */
package app.document

import io.gallero.sdk.entity.Document
import io.gallero.sdk.persistence.Page
import java.io.File

data class DocumentProcessingResult(
        val document: Document,
        val pages: List<Page>,
        val documentFile: File
)
