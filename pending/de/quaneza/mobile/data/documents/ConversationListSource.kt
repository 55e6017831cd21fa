package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.chat.Conversation

import k.c.k0

/**
 * Supplies the list of chat conversations.
 */
interface ConversationListSource {
    fun getConversations(): k0<List<Conversation>>
}
