/*
 * A typing notice for one conversation; sendTyping emits it with a null partner, while incoming
 * notices carry whatever partner the payload holds.
 */
package de.quaneza.mobile.data.chat;

import androidx.annotation.Keep;

@Keep
class Typing {
  private String conversationId;
  private Partner partner;

  public Typing() {
  }

  public Typing(String conversationId, Partner partner) {
    this.conversationId = conversationId;
    this.partner = partner;
  }

  public String getConversationId() {
    return conversationId;
  }

  public Partner getPartner() {
    return partner;
  }
}
