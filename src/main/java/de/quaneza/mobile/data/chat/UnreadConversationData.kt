/*
 * Unread message count for one conversation; both fields default to empty or zero.
 */
package de.quaneza.mobile.data.chat

import androidx.annotation.Keep

@Keep
class UnreadConversationData(val conversationId: String = "",
                             val unreadCount: Int = 0)
