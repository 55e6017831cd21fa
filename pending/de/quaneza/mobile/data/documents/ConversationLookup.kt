package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.chat.Conversation

import k.c.k0

/**
 * Fetches a single conversation by its id.
 */
interface ConversationLookup {
    fun getConversation(conversationId: String): k0<Conversation>
}
