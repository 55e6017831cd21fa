/*
 * Identifies a chat participant by id and display name; the copy constructor supplies the separate
 * copies used by Conversation's copy constructor, and the id may be null.
 */
package de.quaneza.mobile.data.chat;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public class Partner {

  private String id;
  private String name;

  public Partner() {
  }

  public Partner(@Nullable String id) {
    this.id = id;
  }

  public Partner(@NonNull Partner partner) {
    this.id = partner.id;
    this.name = partner.name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
