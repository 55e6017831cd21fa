package de.quaneza.mobile.conversation

import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.chat.ChatInteractor
import de.quaneza.mobile.data.chat.Conversation
import de.quaneza.mobile.data.chat.ConversationRegistry
import k.c.k0

class ChatConversationListSource(
    private val chatInteractor: ChatInteractor,
    private val schedulersTransformer: Schedulers = DefaultSchedulers(),
) : de.quaneza.mobile.data.documents.ConversationListSource {

    /**
     * The socket state is read once, when getConversations is called, not when the result is
     * subscribed.
     */
    override fun getConversations(): k0<List<Conversation>> {
        return k0.s0(chatInteractor.isSocketConnected())
            // connected: take the conversations from the live registry, otherwise fetch them
            .c0 { isConnected ->
                when {
                    isConnected -> chatInteractor.observeRegistry()
                        .c6(1)
                        .C3(::extractConversations)
                        .n5()
                    else -> chatInteractor.fetchConversations()
                }
            }
            .o(schedulersTransformer.applySingle())
    }

    /**
     * Only open conversations are returned from the registry.
     */
    private fun extractConversations(registry: ConversationRegistry): List<Conversation> {
        return registry.getOpenConversations()
    }
}
