package de.quaneza.mobile.data.chat

/**
 * Marks a conversation read on the chat when a message of someone else in it is shown that the
 * account has not read yet. Each message asks for this once.
 */
class MarkMessageReadUseCase(
    private val accountId: String,
    private val chat: ChatInteractor
) {
    private val markedMessageIds = HashSet<String>()

    fun markRead(message: Message) {
        if (message.isFromUser(accountId) || message.status == MessageStatus.READ) return
        if (message.conversationId.isEmpty() || !markedMessageIds.add(message.messageId)) return
        chat.markConversationRead(message.conversationId)
    }
}
