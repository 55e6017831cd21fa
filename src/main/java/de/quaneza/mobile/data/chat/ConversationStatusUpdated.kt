/*
 * Event carrying a conversation id and that conversation's new message status.
 */
package de.quaneza.mobile.data.chat

import androidx.annotation.Keep

@Keep
class ConversationStatusUpdated(val conversationId: String,
                                val status: MessageStatus)
