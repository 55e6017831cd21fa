/*
 * Gives ConversationDetailViewModel a Single of one conversation's messages, taken directly from
 * the chat interactor.
 */
package de.quaneza.mobile.data.chat.conversation

import de.quaneza.mobile.data.chat.ChatInteractor
import de.quaneza.mobile.data.chat.Message

class ObserveMessagesUseCase(
        private val chatInteractor: ChatInteractor
) {
    fun observeMessages(conversationId: String): io.reactivex.Single<List<Message>> {
        return chatInteractor
                .getConversationMessages(conversationId)
    }
}
