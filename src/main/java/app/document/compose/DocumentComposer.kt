/*
 * Contract for writing a document from its pages; config defaults to an empty one.
 */
package app.document.compose

import io.gallero.sdk.entity.Document
import io.gallero.sdk.persistence.Page

import java.io.IOException

interface DocumentComposer {
    @Throws(IOException::class)
    fun composeDocument(document: Document, pages: List<Page>, config: ComposerConfig = EmptyComposerConfig())
}
