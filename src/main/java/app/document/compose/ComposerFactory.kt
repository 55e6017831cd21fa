/*
 * Chooses the composer for a document; the nested composer ignores its inputs and fails every call
 * by throwing IOException.
 */
package app.document.compose

import io.gallero.sdk.entity.Document
import io.gallero.sdk.persistence.Page

import java.io.IOException

interface ComposerFactory {

    fun selectComposer(document: Document): DocumentComposer

    class DummyComposer : DocumentComposer {
        @Throws(IOException::class)
        override fun composeDocument(document: Document, pages: List<Page>, config: ComposerConfig) {
            throw IOException("Dummy composer")
        }
    }
}
