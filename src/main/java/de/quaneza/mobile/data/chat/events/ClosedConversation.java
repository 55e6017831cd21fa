/*
 * Value naming a conversation by id with an optional rating; the one-argument constructor leaves
 * rating null, and only the id has a getter.
 */
package de.quaneza.mobile.data.chat.events;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public class ClosedConversation {

    private String conversationId;
    private Integer rating;

    public ClosedConversation(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public ClosedConversation(String conversationId, @Nullable Integer rating) {
        this.conversationId = conversationId;
        this.rating = rating;
    }
}
