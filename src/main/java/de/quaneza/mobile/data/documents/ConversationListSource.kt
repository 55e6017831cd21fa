/*
 * Contract for fetching all conversations as one list, emitted once.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.chat.Conversation

import io.reactivex.Single

interface ConversationListSource {
    fun getConversations(): Single<List<Conversation>>
}
