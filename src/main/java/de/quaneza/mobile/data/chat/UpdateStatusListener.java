/*
 * Acknowledgement handler of markRead: successful replies are ignored, and error replies reconnect
 * through the inherited onError.
 */
package de.quaneza.mobile.data.chat;

class UpdateStatusListener extends ChatSocket.ChatEventListener<Object> {

  UpdateStatusListener(ChatSocket chatSocket, String eventName, Class payloadClass) {
    chatSocket.super(eventName, payloadClass);
  }

  @Override
  protected void onData(Object data) {
  }
}
