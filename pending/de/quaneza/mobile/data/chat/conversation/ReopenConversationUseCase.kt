package de.quaneza.mobile.data.chat.conversation

import de.quaneza.mobile.data.chat.ChatInteractor
import k.c.c_2

class ReopenConversationUseCase(
        private val interactor: ChatInteractor
) {
    /**
     * The id is passed straight on; no checks or retries here.
     */
    fun reopen(conversationId: String): c_2 {
        return interactor.reopenConversation(conversationId)
    }
}
