package de.quaneza.mobile.data.chat;

import java.util.List;

import k.c.b0;
import k.c.c_2;
import k.c.k0;

/**
 * Serves conversations from the local store instead of a server; the unread count, agent
 * availability and reopen results are fixed.
 */
public class ConversationRepository2 implements ConversationApi {

    private AnonymousConversationStore store;

    public ConversationRepository2(AnonymousConversationStore store) {
        this.store = store;
    }

    @Override
    public b0<List<Conversation>> getConversations(boolean isArchived) {
        return b0.o3(store.filterByArchived(isArchived));
    }

    @Override
    public k0<UnreadChatData> getUnreadCount(boolean includeArchived) {
        return k0.s0(new UnreadChatData());
    }

    @Override
    public k0<AgentAvailability> getAgentsAvailability() {
        return k0.s0(new AgentAvailability(true));
    }

    @Override
    public b0<List<Conversation>> getOpenConversations() {
        return b0.o3(store.loadConversations());
    }

    @Override
    public k0<List<Message>> getConversation(String conversationId) {
        return k0.s0(store.getMessagesFor(conversationId));
    }

    public void saveConversation(Conversation c) {
        store.saveConversation(c);
    }

    @Override
    public c_2 reopenConversation(String conversationId) {
        return c_2.S(new UnsupportedOperationException());
    }
}
