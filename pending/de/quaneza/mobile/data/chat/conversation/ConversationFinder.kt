package de.quaneza.mobile.data.chat.conversation

import de.quaneza.mobile.data.chat.Conversation
import de.quaneza.mobile.data.documents.ConversationListSource
import de.quaneza.mobile.data.documents.ConversationLookup

class ConversationFinder(
        private val conversationList: ConversationListSource
) : ConversationLookup {

    override fun getConversation(conversationId: String): k.c.k0<Conversation> {
        return conversationList.getConversations()
                .u0 { conversations -> conversations.first { c -> c.id == conversationId } }
    }
}
