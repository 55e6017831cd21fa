/*
 * Forwards parsed ClosedConversation payloads, from CONVERSATION_CLOSED events or the
 * closeConversation acknowledgement, to the socket's conversation-closed stream.
 */
package de.quaneza.mobile.data.chat;

import de.quaneza.mobile.data.chat.events.ClosedConversation;

class ConversationClosedListener extends ChatSocket.ChatEventListener<ClosedConversation> {

  final ChatSocket chatSocket;

  ConversationClosedListener(ChatSocket chatSocket, String eventName, Class payloadClass) {
    chatSocket.super(eventName, payloadClass);
    this.chatSocket = chatSocket;
  }

  @Override
  protected void onData(ClosedConversation data) {
    chatSocket.conversationClosedSubject.onNext(data);
  }
}
