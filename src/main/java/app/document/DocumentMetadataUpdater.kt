/*
 * Refreshes a document's stored size and thumbnail path from the file store after its file has
 * been written.
 */
package app.document

import io.gallero.sdk.entity.Document
import io.gallero.sdk.persistence.DocumentFileStore
import java.io.IOException

class DocumentMetadataUpdater(private val documentStoreStrategy: DocumentFileStore) : ItemProcessor<Document> {

    @Throws(IOException::class)
    override fun process(objectToProcess: Document) {
        val documentId = objectToProcess.id
        val file = documentStoreStrategy.getDocumentFile(documentId, objectToProcess.name)
        val thumbnail = documentStoreStrategy.getThumbnailFile(documentId)

        // File.length gives 0 if the file does not exist.
        objectToProcess.size = file.length()
        objectToProcess.thumbnailUri = thumbnail.path
    }
}
