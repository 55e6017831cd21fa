/*
 * Persists conversations as one JSON array string under a single key of a KeyValueStore. Every
 * write loads the whole list, swaps in the new entry and rewrites the full array. The read helpers
 * reload and parse the stored string on each call.
 */
package de.quaneza.mobile.data.chat;

import de.quaneza.mobile.cache.JsonUtils;
import de.quaneza.mobile.data.util.KeyValueStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AnonymousConversationStore {
    private static final String ANONYMOUS_CONVERSATIONS_KEY = "anonymous_conversations";
    private KeyValueStore store;

    public AnonymousConversationStore(KeyValueStore persistentStore) {
        this.store = persistentStore;
    }

    void saveConversation(Conversation conversation) {
        // Copied into an ArrayList because loadConversations returns the immutable
        // Collections.emptyList() when nothing is stored, and add would fail on it.
        List<Conversation> allConversations = new ArrayList<>(loadConversations());

        // replace a stored conversation with the same id
        for (int i = 0; i < allConversations.size(); i++) {
            Conversation c = allConversations.get(i);
            if (c.getId().equals(conversation.getId())) {
                allConversations.remove(i);
                break;
            }
        }

        // The new entry is appended, so a replaced conversation moves to the end: with stored ids
        // a, b, c, saving b yields a, c, b.
        allConversations.add(conversation);
        String conversationsJson = JsonUtils.toJson(allConversations);
        store.putString(ANONYMOUS_CONVERSATIONS_KEY, conversationsJson);
    }

    List<Conversation> loadConversations() {
        String savedConversations = store.getString(ANONYMOUS_CONVERSATIONS_KEY);
        if (savedConversations == null) return Collections.emptyList();

        return new ArrayList<>(JsonUtils.fromJsonList(savedConversations, Conversation[].class));
    }

    List<Conversation> filterByArchived(boolean isArchived) {
        List<Conversation> conversations = loadConversations();
        Iterator<Conversation> itr = conversations.iterator();

        while (itr.hasNext()) {
            Conversation next = itr.next();
            // Keeps only conversations whose closed flag equals isArchived; on the empty-store
            // list the loop has nothing to remove.
            if (next.isClosed() != isArchived) {
                itr.remove();
            }
        }

        return conversations;
    }

    List<Message> getMessagesFor(String id) {
        List<Message> msgs = new ArrayList<>();
        for (Conversation c : loadConversations()) {
            if (id.equals(c.getId())) {
                msgs = c.getMessages();
                break;
            }
        }

        return msgs;
    }
}
