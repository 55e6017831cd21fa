/*
 * Publishes server CONVERSATION_STATUS_UPDATED events on the conversation-status stream, which is
 * separate from the stream markRead feeds locally.
 */
package de.quaneza.mobile.data.chat;

class StatusUpdateListener extends ChatSocket.ChatEventListener<ConversationStatusUpdated> {

  final ChatSocket chatSocket;

  StatusUpdateListener(ChatSocket chatSocket, String eventName, Class payloadClass) {
    chatSocket.super(eventName, payloadClass);
    this.chatSocket = chatSocket;
  }

  @Override
  protected void onData(ConversationStatusUpdated data) {
    chatSocket.conversationStatusSubject.onNext(data);
  }
}
