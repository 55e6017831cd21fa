/*
 * Ignores normal error-event payloads; only ones in the server error shape act, reconnecting
 * through the inherited onError.
 */
package de.quaneza.mobile.data.chat;

class ErrorListener extends ChatSocket.ChatEventListener<Void> {

  ErrorListener(ChatSocket chatSocket, String eventName, Class payloadClass) {
    chatSocket.super(eventName, payloadClass);
  }

  @Override
  protected void onData(Void data) {
  }
}
