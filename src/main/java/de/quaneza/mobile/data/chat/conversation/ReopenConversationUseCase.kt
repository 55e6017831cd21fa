/*
 * Passes the interactor's reopen Completable through unchanged for
 * ConversationDetailViewModel.reopen.
 */
package de.quaneza.mobile.data.chat.conversation

import de.quaneza.mobile.data.chat.ChatInteractor
import io.reactivex.Completable

class ReopenConversationUseCase(
        private val interactor: ChatInteractor
) {
    fun reopen(conversationId: String): Completable {
        return interactor.reopenConversation(conversationId)
    }
}
