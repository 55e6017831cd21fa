/*
 * Document chat message whose content comes from its DocumentMessageData. A null id becomes an
 * empty string, and a null status becomes SENT.
 */
package de.quaneza.mobile.data.chat

import androidx.annotation.Keep
import java.util.Date

@Keep
class MessageDocument(messageId: String?,
                      conversationId: String?,
                      author: Partner,
                      timestamp: Date,
                      status: MessageStatus?,
                      val data: DocumentMessageData) : Message(
        messageId ?: "",
        conversationId ?: "",
        author,
        timestamp,
        status ?: MessageStatus.SENT,
        MessageType.DOCUMENT
) {

    /**
     * The copy keeps the current status and shares the same data instance.
     */
    override fun clone(): Message {
        return MessageDocument(messageId, conversationId, author, timestamp, status, data)
    }

    override fun getContent(): String {
        return data.content
    }
}
