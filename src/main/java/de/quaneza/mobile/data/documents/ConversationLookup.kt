/*
 * Contract for fetching a single conversation by its id, emitted once.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.chat.Conversation

import io.reactivex.Single

interface ConversationLookup {
    fun getConversation(conversationId: String): Single<Conversation>
}
