/*
 * Message payload that refers to a stored document by id, owner profile and title.
 */
package de.quaneza.mobile.data.chat

import androidx.annotation.Keep
import de.quaneza.mobile.data.documents.Document

@Keep
class DocumentMessageData(content: String,
                          val documentId: String,
                          val documentOwnerProfileId: String,
                          val documentTitle: String) : MessageData(
        content) {

    /**
     * The thumbnail URL is built from the owner profile id and the document id on every call;
     * nothing is cached.
     */
    fun getThumbnailUrl(): String {
        return Document.buildDocumentThumbnail(documentOwnerProfileId, documentId)
    }

}
