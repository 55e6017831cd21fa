/*
 * Unread counts per conversation plus a total; both are empty or zero by default.
 */
package de.quaneza.mobile.data.chat

import androidx.annotation.Keep

@Keep
class UnreadChatData(val conversations: List<UnreadConversationData> = emptyList(),
                     val totalUnreadCount: Int = 0)
