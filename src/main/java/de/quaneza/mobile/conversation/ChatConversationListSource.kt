/*
 * Supplies the open conversations as one result: while the chat socket is connected they come from
 * the live registry, otherwise they are fetched, and the shared scheduler transformer is applied
 * to both paths.
 */
package de.quaneza.mobile.conversation

import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.chat.ChatInteractor
import de.quaneza.mobile.data.chat.Conversation
import de.quaneza.mobile.data.chat.ConversationRegistry
import io.reactivex.Single

class ChatConversationListSource(
    private val chatInteractor: ChatInteractor,
    private val schedulersTransformer: Schedulers = DefaultSchedulers(),
) : de.quaneza.mobile.data.documents.ConversationListSource {

    override fun getConversations(): Single<List<Conversation>> {
        // The connection state is read once, when getConversations is called, so a later
        // subscription still follows the branch chosen here.
        return Single.just(chatInteractor.isSocketConnected())
            // connected: take the conversations from the live registry, otherwise fetch them
            .flatMap { isConnected ->
                when {
                    // Only the first registry emission is used; if the registry stream completes
                    // without emitting, singleOrError fails with NoSuchElementException.
                    isConnected -> chatInteractor.observeRegistry()
                        .take(1)
                        .map(::extractConversations)
                        .singleOrError()
                    else -> chatInteractor.fetchConversations()
                }
            }
            .compose(schedulersTransformer.applySingle())
    }

    private fun extractConversations(registry: ConversationRegistry): List<Conversation> {
        return registry.getOpenConversations()
    }
}
