/*
 * Publishes each incoming typing notice on typingSubject, which also feeds the five-second
 * debounced stream.
 */
package de.quaneza.mobile.data.chat;

class TypingListener extends ChatSocket.ChatEventListener<Typing> {

  final ChatSocket chatSocket;

  TypingListener(ChatSocket chatSocket, String eventName, Class payloadClass) {
    chatSocket.super(eventName, payloadClass);
    this.chatSocket = chatSocket;
  }

  @Override
  protected void onData(Typing data) {
    chatSocket.typingSubject.onNext(data);
  }
}
