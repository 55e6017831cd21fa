package de.quaneza.mobile.data.chat

import io.reactivex.Maybe

/**
 * Finds where the messages that the user has not read yet start in a conversation.
 */
class FirstUnreadFinder(
    private val userId: String,
    private val chat: ChatInteractor
) {
    /**
     * The position, counted from the newest message (0), of the oldest message of someone else
     * that is not read yet; empty when everything is read.
     */
    fun findFirstUnread(conversationId: String): Maybe<Int> =
        chat.getConversationMessages(conversationId).flatMapMaybe { messages ->
            val newestFirst = messages.sortedByDescending { it.date }
            val position = newestFirst.indexOfLast { !it.isFromUser(userId) && it.status != MessageStatus.READ }
            if (position < 0) Maybe.empty() else Maybe.just(position)
        }
}
