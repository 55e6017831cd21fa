package de.quaneza.mobile.data.chat

import io.reactivex.Single

/**
 * The actions a long press offers on a chat message: a message with text can be copied.
 */
class ChatMessageActions {
    enum class MessageAction { COPY }

    fun getActions(message: Message): Single<List<MessageAction>> =
        Single.just(if (message.getContent().isBlank()) emptyList() else listOf(MessageAction.COPY))
}
