/*
 * Publishes each parsed CLOSE_CONVERSATION_REQUEST payload to the close-request stream;
 * chatSocket.super supplies the enclosing instance that the inner base class needs.
 */
package de.quaneza.mobile.data.chat;

import de.quaneza.mobile.data.chat.events.ClosedConversation;

class CloseRequestListener extends ChatSocket.ChatEventListener<ClosedConversation> {

  final ChatSocket chatSocket;

  CloseRequestListener(ChatSocket chatSocket, String eventName, Class payloadClass) {
    chatSocket.super(eventName, payloadClass);
    this.chatSocket = chatSocket;
  }

  @Override
  protected void onData(ClosedConversation data) {
    chatSocket.closeRequestedSubject.onNext(data);
  }
}
