// Backend stand-in (stubs/server): the chat. Customers (query token=<access token>, or userId/userName when anonymous)
// and service agents (signed in with an agent account) connect to the socket.io path /chat/socket.io; the events are
// those of the app's ChatSocket. Each conversation is a room, so a message reaches every other socket in it.
package backend;

import static backend.BackendServer.GSON;

import backend.BackendServer.ApiError;
import backend.Store.Account;
import backend.Store.Conversation;
import backend.Store.Message;
import backend.Store.Person;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Chat {
    private static final String WHO = "who";

    private final Store s;
    private final SocketIOServer io;
    private final ObjectMapper mapper = new ObjectMapper();
    private final Set<UUID> agents = ConcurrentHashMap.newKeySet();

    /** Who is on a socket: a customer (id = account id, or the anonymous device's user id) or an agent. */
    static final class Who {
        final String id;
        final String name;
        final boolean agent;

        Who(String id, String name, boolean agent) {
            this.id = id;
            this.name = name;
            this.agent = agent;
        }
    }

    interface Event {
        Object handle(Who who, SocketIOClient client, JsonObject data);
    }

    Chat(Store store, SocketIOServer io) {
        this.s = store;
        this.io = io;
        io.addConnectListener(this::connected);
        io.addDisconnectListener(client -> agents.remove(client.getSessionId()));
        on("INIT_CONVERSATION", this::init);
        on("MESSAGE", this::message);
        on("TYPING", (who, client, data) -> {
            Conversation conversation = open(who, data);
            Map<String, Object> typing = Api.map("conversationId", conversation.conversationId);
            typing.put("partner", new Person(who.id, who.name));
            emit("conv:" + conversation.conversationId, client, "TYPING", typing);
            return null;
        });
        on("UPDATE_CONVERSATION_STATUS", (who, client, data) -> {
            Conversation conversation = open(who, data);
            if (!"read".equals(Api.str(data, "status"))) throw BackendServer.badRequest("only status read is accepted");
            for (Message message : conversation.messages) if (!message.author.id.equals(who.id)) message.status = "read";
            Map<String, Object> update = Api.map("conversationId", conversation.conversationId);
            update.put("status", "read");
            emit("conv:" + conversation.conversationId, client, "CONVERSATION_STATUS_UPDATED", update);
            return update;
        });
        on("CLOSE_CONVERSATION_REQUEST", (who, client, data) -> {
            Conversation conversation = open(who, data);
            conversation.ratingStatus = "pending";
            Map<String, Object> request = Api.map("conversationId", conversation.conversationId);
            emit("conv:" + conversation.conversationId, client, "CLOSE_CONVERSATION_REQUEST", request);
            return request;
        });
        on("CLOSE_CONVERSATION", (who, client, data) -> {
            Conversation conversation = open(who, data);
            Integer rating = data.has("rating") && !data.get("rating").isJsonNull() ? data.get("rating").getAsInt() : null;
            if (rating != null && (rating < 1 || rating > 5)) throw BackendServer.badRequest("rating must be 1 to 5");
            conversation.status = "closed";
            conversation.isArchived = true;
            if (rating != null) {
                conversation.rating = rating;
                conversation.ratingStatus = "read";
            }
            Map<String, Object> closed = Api.map("conversationId", conversation.conversationId);
            closed.put("rating", rating);
            emit("conv:" + conversation.conversationId, client, "CONVERSATION_CLOSED", closed);
            return closed;
        });
    }

    private void on(String name, Event event) {
        io.addEventListener(name, Object.class, (client, data, ack) -> {
            Object answer;
            synchronized (s) {
                try {
                    Who who = client.get(WHO);
                    JsonElement json = GSON.toJsonTree(data);
                    if (who == null || !json.isJsonObject()) throw BackendServer.badRequest(name + " needs a JSON object");
                    answer = event.handle(who, client, json.getAsJsonObject());
                } catch (ApiError e) {
                    answer = e.body();
                }
            }
            if (answer != null && ack.isAckRequested()) ack.sendAckData(tree(answer));
        });
    }

    /** Signs the socket in from its query; a bad token gets the app's error event (401, token code) and is dropped. */
    private void connected(SocketIOClient client) {
        synchronized (s) {
            String token = client.getHandshakeData().getSingleUrlParam("token");
            String anonymous = client.getHandshakeData().getSingleUrlParam("userId");
            Who who;
            try {
                if (token != null) {
                    Account account = s.authenticate(token);
                    who = new Who(account.id, account.name, "agent".equals(account.role));
                } else if (anonymous != null && !anonymous.isEmpty()) {
                    String name = client.getHandshakeData().getSingleUrlParam("userName");
                    who = new Who(anonymous, name == null ? "Anonymous" : name, false);
                } else {
                    throw new ApiError(401, Jwt.INVALID, "token or userId is required");
                }
            } catch (ApiError e) {
                client.sendEvent("error", tree(e.body()));
                client.disconnect();
                return;
            }
            client.set(WHO, who);
            if (who.agent) {
                agents.add(client.getSessionId());
                client.joinRoom("agents");
            }
            client.joinRoom("user:" + who.id);
            for (Conversation conversation : s.conversations.values()) {
                if (member(who, conversation)) client.joinRoom("conv:" + conversation.conversationId);
            }
        }
    }

    /** INIT_CONVERSATION: {profileId, name} starts a conversation; {conversationId} joins one (an agent takes it over). */
    private Object init(Who who, SocketIOClient client, JsonObject data) {
        Conversation conversation;
        if (data.has("conversationId")) {
            conversation = open(who, data);
            if (who.agent && (conversation.partner == null || !conversation.partner.id.equals(who.id))) {
                conversation.partner = new Person(who.id, who.name);
                Map<String, Object> joined = Api.map("conversationId", conversation.conversationId);
                joined.put("partner", conversation.partner);
                emit("conv:" + conversation.conversationId, client, "PARTNER_JOINED", joined);
            }
            client.joinRoom("conv:" + conversation.conversationId);
            return json(conversation, true);
        }
        if (who.agent) throw BackendServer.forbidden("Agents join conversations by conversationId");
        String profileId = Api.required(data, "profileId");
        Store.Profile profile = s.profiles.get(profileId);
        if (profile != null && !profile.accountId.equals(who.id) || profile == null && s.accounts.containsKey(who.id)) {
            throw BackendServer.forbidden("No access to profile " + profileId);
        }
        conversation = new Conversation();
        conversation.conversationId = Store.id();
        conversation.profileId = profileId;
        conversation.client = new Person(who.id, Api.str(data, "name") == null ? who.name : Api.str(data, "name"));
        conversation.status = "sent";
        s.conversations.put(conversation.conversationId, conversation);
        client.joinRoom("conv:" + conversation.conversationId);
        Object created = json(conversation, false);
        emit("agents", client, "CONVERSATION_CREATED", created);
        emit("user:" + who.id, client, "CONVERSATION_CREATED", created);
        return created;
    }

    /** MESSAGE: stored with its server id and time, acknowledged to the sender, delivered to the room. */
    private Object message(Who who, SocketIOClient client, JsonObject data) {
        Conversation conversation = open(who, data);
        if ("closed".equals(conversation.status)) throw new ApiError(409, 40901, "The conversation is closed");
        if (!data.has("data") || !data.get("data").isJsonObject()) throw BackendServer.badRequest("data is required");
        JsonObject content = data.getAsJsonObject("data");
        String type = "document".equals(Api.str(data, "type")) ? "document" : "text";
        if (Api.str(content, "content") == null) throw BackendServer.badRequest("data.content is required");
        if (type.equals("document")) {
            Store.Doc doc = s.documents.get(Api.str(content, "documentId"));
            if (doc == null || !doc.profileId.equals(Api.str(content, "documentOwnerProfileId"))) {
                throw BackendServer.notFound("Document " + Api.str(content, "documentId"));
            }
        }
        Message message = s.message(conversation, new Person(who.id, who.name), null, new Date());
        message.type = type;
        message.data = content;
        if (who.agent && conversation.partner == null) conversation.partner = new Person(who.id, who.name);
        Object json = tree(message);
        emit("conv:" + conversation.conversationId, client, "MESSAGE", json);
        return json;
    }

    Conversation open(Who who, JsonObject data) {
        return open(who, Api.required(data, "conversationId"));
    }

    Conversation open(Who who, String id) {
        Conversation conversation = s.conversations.get(id);
        if (conversation == null || !member(who, conversation)) throw BackendServer.notFound("Conversation " + id);
        return conversation;
    }

    private static boolean member(Who who, Conversation conversation) {
        return who.agent ? conversation.partner == null || conversation.partner.id.equals(who.id)
                : conversation.client.id.equals(who.id);
    }

    static Who who(Account account) {
        return new Who(account.id, account.name, "agent".equals(account.role));
    }

    // ---- REST side

    int agentsOnline() {
        return agents.size();
    }

    List<Object> conversations(Account account, boolean archived) {
        List<Object> result = new ArrayList<>();
        for (Conversation conversation : s.conversations.values()) {
            if (member(who(account), conversation) && conversation.isArchived == archived) result.add(json(conversation, false));
        }
        return result;
    }

    Map<String, Object> unreadCount(Account account, boolean archived) {
        List<Object> counts = new ArrayList<>();
        int total = 0;
        for (Conversation conversation : s.conversations.values()) {
            if (!member(who(account), conversation) || conversation.isArchived != archived) continue;
            int unread = 0;
            for (Message message : conversation.messages) {
                if (!message.author.id.equals(account.id) && !"read".equals(message.status)) unread++;
            }
            Map<String, Object> entry = Api.map("conversationId", conversation.conversationId);
            entry.put("unreadCount", unread);
            counts.add(entry);
            total += unread;
        }
        Map<String, Object> result = Api.map("conversations", counts);
        result.put("totalUnreadCount", total);
        return result;
    }

    void reopen(Account account, String id) {
        Conversation conversation = open(who(account), id);
        if (!"closed".equals(conversation.status)) throw BackendServer.badRequest("The conversation is open");
        conversation.status = "sent";
        conversation.isArchived = false;
        conversation.ratingStatus = null;
        emit("conv:" + id, null, "CONVERSATION_REOPENED", Api.map("conversationId", id));
    }

    /** As the app's Conversation reads it; the messages go along only when a socket opens the conversation. */
    private Map<String, Object> json(Conversation conversation, boolean withMessages) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("conversationId", conversation.conversationId);
        json.put("isArchived", conversation.isArchived);
        json.put("client", conversation.client);
        json.put("partner", conversation.partner);
        json.put("status", conversation.status);
        json.put("ratingStatus", conversation.ratingStatus);
        json.put("messageCount", conversation.messages.size());
        if (!conversation.messages.isEmpty()) json.put("lastMessage", conversation.messages.get(conversation.messages.size() - 1));
        if (withMessages) json.put("messages", conversation.messages);
        return json;
    }

    private void emit(String room, SocketIOClient except, String event, Object payload) {
        if (except == null) {
            io.getRoomOperations(room).sendEvent(event, tree(payload));
        } else {
            io.getRoomOperations(room).sendEvent(event, except, tree(payload));
        }
    }

    /** Gson's JSON (the app's field names and date format) as a tree that netty-socketio writes unchanged. */
    private JsonNode tree(Object payload) {
        try {
            return payload instanceof JsonNode ? (JsonNode) payload : mapper.readTree(GSON.toJson(payload));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
