/*
 * Serves as the initConversation acknowledgement and publishes the returned Conversation on the
 * socket's conversation stream.
 */
package de.quaneza.mobile.data.chat;

class ConversationUpdateListener extends ChatSocket.ChatEventListener<Conversation> {

  final ChatSocket chatSocket;

  ConversationUpdateListener(ChatSocket chatSocket, String eventName, Class payloadClass) {
    chatSocket.super(eventName, payloadClass);
    this.chatSocket = chatSocket;
  }

  @Override
  protected void onData(Conversation data) {
    chatSocket.conversationSubject.onNext(data);
  }
}
