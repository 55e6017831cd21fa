/*
 * Publishes each incoming server message on the stream that also carries the local SENDING
 * placeholders.
 */
package de.quaneza.mobile.data.chat;

class MessageListener extends ChatSocket.ChatEventListener<Message> {

  final ChatSocket chatSocket;

  MessageListener(ChatSocket chatSocket, String eventName, Class payloadClass) {
    chatSocket.super(eventName, payloadClass);
    this.chatSocket = chatSocket;
  }

  @Override
  protected void onData(Message data) {
    chatSocket.messageSubject.onNext(data);
  }
}
