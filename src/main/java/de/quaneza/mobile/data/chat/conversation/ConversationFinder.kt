/*
 * Finds one conversation by loading the whole list from the source and taking the first matching
 * id.
 */
package de.quaneza.mobile.data.chat.conversation

import de.quaneza.mobile.data.chat.Conversation
import de.quaneza.mobile.data.documents.ConversationListSource
import de.quaneza.mobile.data.documents.ConversationLookup

class ConversationFinder(
        private val conversationList: ConversationListSource
) : ConversationLookup {

    override fun getConversation(conversationId: String): io.reactivex.Single<Conversation> {
        return conversationList.getConversations()
                .map { conversations -> conversations.first { c -> c.id == conversationId } }
    }
}
