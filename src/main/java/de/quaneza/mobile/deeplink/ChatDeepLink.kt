package de.quaneza.mobile.deeplink

import android.net.Uri
import de.quaneza.mobile.main2.MainTab

class ChatDeepLink(data: Uri, localExtra: String?) : DeepLink(MainTab.CHAT, data, localExtra) {
    override val messageId: String?
    override val documentId: String?
    val docOwnerId: String?
    val docTitle: String?
    val docMessage: String?

    init {
        // Each field is null when its parameter is absent from the Uri.
        messageId = data.getQueryParameter(MSG_KEY)
        documentId = data.getQueryParameter(DOCUMENT_ID_KEY)
        docOwnerId = data.getQueryParameter(DOC_OWNER_ID_KEY)
        docTitle = data.getQueryParameter(DOC_TITLE_KEY)
        docMessage = data.getQueryParameter(DOC_MESSAGE_KEY)
        // detail is null for every chat link, whatever the Uri holds.
        detail = null
    }

    fun getMessage(): String? = messageId

    companion object DocumentQueryBuilder {
        // Query keys && parsing keywords
        const val VIDEO_CONSULTATION_TYPE = "video_consultation"
        const val ARCHIVE_TYPE = "archive"
        const val CALL_TYPE = "call"
        const val CREATE_TYPE = "create"

        private const val MSG_KEY = "msg"
        private const val DOCUMENT_ID_KEY = "documentId"
        private const val DOC_OWNER_ID_KEY = "docOwnerId"
        private const val DOC_MESSAGE_KEY = "docMessage"
        private const val DOC_TITLE_KEY = "docTitle"

        /**
         * Appends the document query parameters to a [Uri.Builder].
         *
         * @param builder The [Uri.Builder] to build query parameters with.
         * @param documentId The document id.
         * @param message A message to send to the contact.
         * @param documentOwnerId The id of the document owner.
         * @param documentTitle The title of the document.
         */
        fun appendDocumentParams(builder: Uri.Builder, documentId: String?, message: String, documentOwnerId: String, documentTitle: String) {
            // These keys match the ones read in init; renaming one means links built here lose
            // that field when parsed.
            builder.appendQueryParameter(DOCUMENT_ID_KEY, documentId)
                    .appendQueryParameter(DOC_OWNER_ID_KEY, documentOwnerId)
                    .appendQueryParameter(DOC_MESSAGE_KEY, message)
                    .appendQueryParameter(DOC_TITLE_KEY, documentTitle)
        }
    }
}
