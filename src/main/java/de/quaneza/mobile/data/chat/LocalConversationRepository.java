package de.quaneza.mobile.data.chat;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * Serves conversations from the local store instead of a server; the unread count, agent
 * availability and reopen results are fixed.
 */
public class LocalConversationRepository implements ConversationApi {

    private AnonymousConversationStore store;

    public LocalConversationRepository(AnonymousConversationStore store) {
        this.store = store;
    }

    @Override
    public Observable<List<Conversation>> getConversations(boolean isArchived) {
        return Observable.just(store.filterByArchived(isArchived));
    }

    @Override
    public Single<UnreadChatData> getUnreadCount(boolean includeArchived) {
        return Single.just(new UnreadChatData());
    }

    @Override
    public Single<AgentAvailability> getAgentsAvailability() {
        return Single.just(new AgentAvailability(true));
    }

    @Override
    public Observable<List<Conversation>> getOpenConversations() {
        return Observable.just(store.loadConversations());
    }

    @Override
    public Single<List<Message>> getConversation(String conversationId) {
        return Single.just(store.getMessagesFor(conversationId));
    }

    public void saveConversation(Conversation c) {
        store.saveConversation(c);
    }

    @Override
    public Completable reopenConversation(String conversationId) {
        return Completable.error(new UnsupportedOperationException());
    }
}
