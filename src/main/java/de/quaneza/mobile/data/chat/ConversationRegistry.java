/*
 * Keeps chat conversations in memory, indexed by id in a concurrent map, plus a separate list that
 * holds only those not closed. Every mutator is synchronized and returns this, so calls can be
 * chained. Those that add, replace or close conversations rebuild or refill the open list
 * afterwards. Updates for an id that is not registered are ignored.
 */
package de.quaneza.mobile.data.chat;

import de.quaneza.mobile.data.util.DebugLog;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ConversationRegistry {

    /**
     * Holds open conversations only; getOpenConversations hands out this same instance, which
     * later rebuilds clear and refill in place.
     */
    private List<Conversation> conversations = new Vector<>();
    private Map<String, Conversation> conversationsById = new ConcurrentHashMap<>();

    /**
     * The open list follows the map's iteration order, which for ConcurrentHashMap is not the
     * insertion order.
     */
    private void rebuildOpenConversations() {
        conversations.clear();
        for (Conversation conversation : conversationsById.values()) {
            if (!conversation.isClosed()) {
                conversations.add(conversation);
            }
        }
    }

    synchronized ConversationRegistry upsertConversation(Conversation conversation) {
        // An existing entry is updated in place through setConversation, so references already
        // held to that object stay current; only unknown ids insert the given object.
        if (conversationsById.containsKey(conversation.getId())) {
            conversationsById.get(conversation.getId()).setConversation(conversation);
        } else {
            conversationsById.put(conversation.getId(), conversation);
        }

        rebuildOpenConversations();
        return this;
    }

    synchronized ConversationRegistry addMessage(Message message) {
        Conversation conversation = conversationsById.get(message.getConversationId());
        if (conversation != null) {
            // Exceptions from addOrUpdate are logged and swallowed, so a bad message never fails
            // the chained call.
            try {
                conversation.addOrUpdate(message);
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
        return this;
    }

    synchronized ConversationRegistry appendPartnerJoined(PartnerJoined message) {
        Conversation conversation = conversationsById.get(message.getConversationId());
        if (conversation != null) {
            conversation.append(message);
        }
        return this;
    }

    synchronized Conversation getConversation(String conversationId) {
        return conversationsById.get(conversationId);
    }

    public synchronized List<Conversation> getOpenConversations() {
        return conversations;
    }

    synchronized ConversationRegistry closeConversation(String conversationId) {
        Conversation conversation = conversationsById.get(conversationId);
        if (conversation != null) {
            conversation.close();
        }
        // The open list is rebuilt even when the id is unknown, which leaves its content
        // unchanged.
        rebuildOpenConversations();
        return this;
    }

    synchronized ConversationRegistry markConversationRead(ConversationStatusUpdated message) {
        Conversation conversation = conversationsById.get(message.getConversationId());
        if (conversation != null) {
            conversation.markRead(message.getStatus());
        }
        return this;
    }

    /**
     * Unlike upsertConversation, this stores the fresh objects themselves rather than updating
     * existing ones. Ids missing from freshConversations stay in the map, so getConversation still
     * returns them, but they are left out of the refilled open list.
     */
    synchronized ConversationRegistry replaceConversations(List<Conversation> freshConversations,
                                                           Set<String> activeConversationIds) {
        conversations.clear();
        for (Conversation conversation : freshConversations) {
            Conversation existingConversation = conversationsById.get(conversation.getId());
            // keep the already loaded messages of conversations that are currently active
            if (activeConversationIds.contains(conversation.getId()) && existingConversation != null) {
                conversation.setMessages(existingConversation.getMessages());
            }

            conversationsById.put(conversation.getId(), conversation);

            if (!conversation.isClosed()) {
                conversations.add(conversation);
            }
        }

        return this;
    }

    synchronized ConversationRegistry setPartnerTyping(Typing message, boolean isTyping) {
        Conversation conversation = conversationsById.get(message.getConversationId());
        if (conversation != null) {
            conversation.setPartnerTyping(isTyping);
        }
        return this;
    }

    synchronized ConversationRegistry updateMessage(String id, Message message) {
        Conversation conversation = conversationsById.get(message.getConversationId());
        if (conversation != null) {
            conversation.updateMessage(id, message);
        }
        return this;
    }
}
