/*
 * Exposes the chat interactor's archived conversations as a conversation list source, so list and
 * lookup code can work on them.
 */
package de.quaneza.mobile.data.chat.conversation

import de.quaneza.mobile.data.chat.ChatInteractor
import de.quaneza.mobile.data.chat.Conversation
import de.quaneza.mobile.data.documents.ConversationListSource

class ArchivedConversationsUseCase(
        private val chatInteractor: ChatInteractor
) : ConversationListSource {
    override fun getConversations(): io.reactivex.Single<List<Conversation>> {
        return chatInteractor.archivedConversations
    }
}
