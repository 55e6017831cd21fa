/*
 * Forwards each parsed PARTNER_JOINED payload to the socket's partner-joined stream; server errors
 * keep the inherited reconnect.
 */
package de.quaneza.mobile.data.chat;

class PartnerJoinedListener extends ChatSocket.ChatEventListener<PartnerJoined> {

  final ChatSocket chatSocket;

  PartnerJoinedListener(ChatSocket chatSocket, String eventName, Class payloadClass) {
    chatSocket.super(eventName, payloadClass);
    this.chatSocket = chatSocket;
  }

  @Override
  protected void onData(PartnerJoined data) {
    chatSocket.partnerJoinedSubject.onNext(data);
  }
}
