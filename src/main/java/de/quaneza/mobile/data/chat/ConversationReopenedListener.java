/*
 * Forwards each parsed CONVERSATION_REOPENED payload to the reopened stream; chatSocket.super
 * binds the inner base class to that socket.
 */
package de.quaneza.mobile.data.chat;

import de.quaneza.mobile.data.chat.events.ReopenedConversation;

class ConversationReopenedListener extends ChatSocket.ChatEventListener<ReopenedConversation> {

  final ChatSocket chatSocket;

  ConversationReopenedListener(ChatSocket chatSocket, String eventName, Class payloadClass) {
    chatSocket.super(eventName, payloadClass);
    this.chatSocket = chatSocket;
  }

  @Override
  protected void onData(ReopenedConversation data) {
    chatSocket.reopenedSubject.onNext(data);
  }
}
