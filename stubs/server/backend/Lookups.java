package backend;

import java.util.ArrayList;
import java.util.List;

/** What the server holds, read for the app's tests: ids by the names the screens show, and push subscriptions. */
public final class Lookups {
    private Lookups() {}

    public static String documentId(Store store, String name) {
        for (Store.Doc doc : store.documents.values()) if (doc.name.equals(name)) return doc.uuid;
        throw new IllegalArgumentException("no document " + name);
    }

    public static String todoId(Store store, String title) {
        for (Store.ToDo todo : store.todos) if (todo.title.equals(title)) return todo.id;
        throw new IllegalArgumentException("no to-do " + title);
    }

    /** Files a new unread document for the profile, as the server does when one arrives. */
    public static String addDocument(Store store, String profileId, String name) {
        synchronized (store) {
            return store.document(store.profiles.get(profileId), name, "letter", "letter", new java.util.Date(), false).uuid;
        }
    }

    /** A service agent opens a conversation with the account's customer and writes to it (unread for the customer). */
    public static String agentWrites(Store store, String email, String text) {
        synchronized (store) {
            Store.Account account = account(store, email);
            Store.Conversation conversation = new Store.Conversation();
            conversation.conversationId = Store.id();
            conversation.profileId = account.id;
            conversation.client = new Store.Person(account.id, account.name);
            conversation.partner = new Store.Person("agent-lea", "Lea from Service");
            conversation.status = "sent";
            store.conversations.put(conversation.conversationId, conversation);
            store.message(conversation, conversation.partner, text, new java.util.Date());
            return conversation.conversationId;
        }
    }

    public static List<String> pushTokens(Store store, String email) {
        synchronized (store) {
            return new ArrayList<>(account(store, email).pushTokens);
        }
    }

    private static Store.Account account(Store store, String email) {
        for (Store.Account account : store.accounts.values()) if (account.email.equals(email)) return account;
        throw new IllegalArgumentException("no account " + email);
    }
}
