/*
 * Message is the base for chat messages. It holds the ids, author, timestamp, mutable status and
 * type, and leaves cloning and content to the subclasses.
 */
package de.quaneza.mobile.data.chat

import androidx.annotation.Keep
import de.quaneza.mobile.data.util.DateProvider
import java.util.Date
import java.util.Objects

@Keep
abstract class Message(val messageId: String,
                       val conversationId: String,
                       val author: Partner,
                       val timestamp: Date,
                       var status: MessageStatus,
                       val type: MessageType) : DateProvider {

    abstract fun clone(): Message

    abstract fun getContent(): String

    /**
     * Status only moves forward in MessageStatus order, except that ERROR can be replaced by any
     * status. For example, READ followed by SENT is ignored, while RECEIVED followed by READ is
     * applied.
     */
    fun setStatusWithCheck(newStatus: MessageStatus) {
        if (status == MessageStatus.ERROR || status.ordinal <= newStatus.ordinal) {
            status = newStatus
        }
    }

    /**
     * Counts as a system message when the author id is "system" or null.
     */
    fun isFromSystem(): Boolean {
        return "system" == author.id || author.id == null
    }

    fun isFromUser(userId: String?): Boolean {
        return userId == author.id
    }

    /**
     * Identity is the message id plus the exact runtime class, so a text message and a document
     * message with the same id are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other == null || javaClass != other.javaClass) {
            return false
        }

        val message = other as Message

        return messageId == message.messageId
    }

    override fun hashCode(): Int {
        return Objects.hashCode(messageId)
    }

    override fun getDate(): Date {
        return timestamp
    }

}
