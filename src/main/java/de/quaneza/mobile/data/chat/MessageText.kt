/*
 * MessageText is a plain text chat message whose content comes from its MessageData. Every
 * constructor argument except the data has a default: null ids become empty strings, a null author
 * becomes Partner(null), the timestamp defaults to now and a null status defaults to SENT.
 */
package de.quaneza.mobile.data.chat

import androidx.annotation.Keep
import java.util.Date

@Keep
class MessageText(
        messageId: String? = null,
        conversationId: String? = null,
        author: Partner? = null,
        timestamp: Date = Date(),
        status: MessageStatus? = null,
        private val data: MessageData) : Message(messageId
                                                 ?: "",
                                                 conversationId ?: "",
                                                 author ?: Partner(null),
                                                 timestamp,
                                                 status ?: MessageStatus.SENT,
                                                 MessageType.TEXT) {

    /**
     * Builds an outgoing-style message from the content alone; every other field takes its
     * default.
     */
    constructor(message: String) : this(data = MessageData(message))

    /**
     * The copy keeps the current status and shares the same data instance.
     */
    override fun clone(): Message {
        return MessageText(messageId, conversationId, author, timestamp, status, data)
    }

    override fun getContent(): String {
        return data.content
    }
}
