/*
 * Outgoing message body whose type is derived from the runtime class of its data.
 * DocumentMessageData gives DOCUMENT and anything else gives TEXT; @JvmOverloads lets Java callers
 * omit the type.
 */
package de.quaneza.mobile.data.chat

import androidx.annotation.Keep

@Keep
data class OutgoingTextMessage @JvmOverloads constructor(private val conversationId: String?,
                               private val data: MessageData,
                               private val type: MessageType = when(data) {
                                   is DocumentMessageData -> MessageType.DOCUMENT
                                   else -> MessageType.TEXT
                               })
