/*
 * Event carrying a message's new status as a raw string, not as a MessageStatus.
 */
package de.quaneza.mobile.data.chat

import androidx.annotation.Keep

@Keep
class MessageStatusUpdated(val conversationId: String,
                           val messageId: String,
                           val status: String)
