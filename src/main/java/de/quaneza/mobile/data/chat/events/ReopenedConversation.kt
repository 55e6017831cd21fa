/*
 * Event holding one conversation id, kept by @Keep from code shrinking.
 */
package de.quaneza.mobile.data.chat.events

import androidx.annotation.Keep

@Keep
class ReopenedConversation(
    val conversationId: String
)
