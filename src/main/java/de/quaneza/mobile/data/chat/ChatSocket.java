/*
 * Keeps one Socket.IO chat connection and turns its events into RxJava streams. connect builds a
 * socket that identifies by user id or by access token, then registers the event listeners; each
 * listener parses the first event argument as JSON and pushes the result to a subject exposed by a
 * getter. Sending methods turn payload objects into a JSONObject and emit them, often with a
 * listener that handles the server acknowledgement. Outgoing messages are published at once as
 * SENDING placeholders with a temporary id, and the acknowledged copy arrives later on the update
 * stream, keyed by that id. Server error payloads make a listener reconnect, first clearing tokens
 * for certain 401 errors.
 */
package de.quaneza.mobile.data.chat;

import android.util.Pair;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonSyntaxException;

import de.quaneza.mobile.data.auth.AuthInteractor;
import de.quaneza.mobile.data.chat.events.ClosedConversation;
import de.quaneza.mobile.data.chat.events.InitConversation;
import de.quaneza.mobile.data.chat.events.ReopenedConversation;
import de.quaneza.mobile.data.util.DebugLog;
import de.quaneza.mobile.data.util.PersistentCookieJar;
import de.quaneza.mobile.cache.JsonUtils;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSocket {

  /**
   * Every socket that connect creates reuses this client and its cookie jar, for both the polling
   * and WebSocket transports.
   */
  OkHttpClient httpClient = new OkHttpClient.Builder().cookieJar(new PersistentCookieJar()).build();
  /**
   * Null until the first connect, and replaced by each connect that finds no live connection;
   * every emit and onSocketDisconnected check it for null.
   */
  private io.socket.client.Socket socket;

  /**
   * Null for anonymous users; then connect sends the userId query, and onError never clears
   * tokens.
   */
  private AuthInteractor authInteractor;
  private String userId;

  private final String endpoint;

  /**
   * A BehaviorSubject starting at false, so a new subscriber receives the current connection state
   * at once.
   */
  private Subject<Boolean> connectionState = BehaviorSubject.createDefault(false);

  /**
   * This field and the other package-private subjects below let the listener classes in this
   * package publish to them.
   */
  Subject<Typing> typingSubject = PublishSubject.create();
  /**
   * Emits a typing event only after 5 seconds pass with no further event on typingSubject; e.g.
   * events at 0s and 3s give one emission, the 3s event, at 8s. It is shared across all
   * conversations.
   */
  private io.reactivex.Observable<Typing> typingDebounced = typingSubject.debounce(5, TimeUnit.SECONDS);
  /**
   * Carries both the local SENDING placeholders from sendMessage and the messages pushed by the
   * server.
   */
  Subject<Message> messageSubject = PublishSubject.create();
  /**
   * Pairs of temporary id and acknowledged or failed message, e.g. ("tmp_1", serverCopy).
   */
  private Subject<Pair<String, Message>> messageUpdates = PublishSubject.create();
  Subject<ConversationStatusUpdated> conversationStatusSubject = PublishSubject.create();
  Subject<PartnerJoined> partnerJoinedSubject = PublishSubject.create();
  Subject<Conversation> conversationSubject = PublishSubject.create();
  Subject<ClosedConversation> conversationClosedSubject = PublishSubject.create();
  Subject<ClosedConversation> closeRequestedSubject = PublishSubject.create();
  Subject<ReopenedConversation> reopenedSubject = PublishSubject.create();
  /**
   * Fed locally by markRead, not by server events.
   */
  private Subject<ConversationStatusUpdated> statusUpdateSubject = PublishSubject.create();

  /**
   * Only incremented, giving ids tmp_1, tmp_2 and so on for this instance.
   */
  private int tmpMessageCounter = 0;

  private Emitter.Listener connectListener = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      connectionState.onNext(true);
      DebugLog.debug("<-- Socket connected");
    }
  };

  private Emitter.Listener disconnectListener = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      onSocketDisconnected();
    }
  };

  /**
   * Their onData does nothing, so only payloads in the server error shape have an effect, through
   * the inherited onError.
   */
  private ChatEventListener connectErrorListener = new ConnectErrorListener(this, "connect_error", Void.class);
  private ChatEventListener errorListener = new ErrorListener(this, "error", Void.class);
  private ChatEventListener typingListener = new TypingListener(this, "TYPING", Typing.class);
  /**
   * Uses the same event name as statusListener but is never registered in connect; it serves only
   * as the acknowledgement handler of initConversation.
   */
  private ChatEventListener conversationUpdateListener = new ConversationUpdateListener(this, "CONVERSATION_STATUS_UPDATED", Conversation.class);
  private ChatEventListener messageListener = new MessageListener(this, "MESSAGE", Message.class);
  private ChatEventListener statusListener = new StatusUpdateListener(this, "CONVERSATION_STATUS_UPDATED", ConversationStatusUpdated.class);
  /**
   * Acknowledgement handler of markRead.
   */
  private ChatEventListener updateStatusListener = new UpdateStatusListener(this, "UPDATE_CONVERSATION_STATUS", Object.class);
  private ChatEventListener partnerJoinedListener = new PartnerJoinedListener(this, "PARTNER_JOINED", PartnerJoined.class);
  private ChatEventListener closeRequestListener = new CloseRequestListener(this, "CLOSE_CONVERSATION_REQUEST", ClosedConversation.class);
  private ChatEventListener conversationClosedListener = new ConversationClosedListener(this, "CONVERSATION_CLOSED", ClosedConversation.class);
  private ChatEventListener reopenedListener = new ConversationReopenedListener(this, "CONVERSATION_REOPENED", ReopenedConversation.class);

  private String userAgent;

  /**
   * Anonymous variant: without an auth interactor, connect identifies by user id.
   */
  public ChatSocket(@NonNull String userId, @NonNull String endpoint, String userAgent) {
    this(null, userId, endpoint, userAgent);
  }

  /**
   * The user id is read from the interactor once, here.
   */
  public ChatSocket(@NonNull AuthInteractor authInteractor, @NonNull String endpoint, String userAgent) {
    this(authInteractor, authInteractor.getUserId(), endpoint, userAgent);
  }

  private ChatSocket(@Nullable AuthInteractor authInteractor, @NonNull String userId, @NonNull String endpoint, String userAgent) {
    this.authInteractor = authInteractor;
    this.userId = userId;
    this.endpoint = endpoint;
    this.userAgent = userAgent;
  }

  /**
   * Receives the transport's mutable header map as its first argument; the user-agent entry
   * replaces any earlier value.
   */
  private void addUserAgentHeader(Object[] args) {
    Map<String, List<String>> headers = (Map<String, List<String>>)args[0];
    headers.put("user-agent", Collections.singletonList(userAgent));
  }

  /**
   * Hooks the transport's requestHeaders event so each request made by that transport carries the
   * user agent.
   */
  private void applyRequestHeaders(Object[] args) {
    ((Transport)args[0]).on("requestHeaders", new Emitter.Listener() {
      @Override public void call(Object... args) {
        addUserAgentHeader(args);
      }
    });
  }

  private void publishMessageUpdate(String tmpId, Message message) {
    messageUpdates.onNext(new Pair<>(tmpId, message));
  }

  /**
   * Synchronized with connect and disconnect; publishes nothing if no socket was ever created.
   * Both the disconnect listener and disconnect call it, so subscribers can receive false more
   * than once.
   */
  private synchronized void onSocketDisconnected() {
    if (socket == null) return;
    connectionState.onNext(false);
    DebugLog.debug("<-- Socket disconnected");
  }

  private void emit(@NonNull String eventName, @NonNull Object message) {
    emitWithListener(eventName, message, null);
  }

  /**
   * A null message is sent as false. The event is logged even when no socket exists, and then
   * nothing is sent. A given listener becomes the Socket.IO acknowledgement, so its call runs with
   * the server's reply. On a JSONException the event is logged and dropped.
   */
  private void emitWithListener(@NonNull String eventName,
                                @Nullable Object message,
                                @Nullable ChatEventListener listener) {
    try {
      Object data = message == null ? false : new JSONObject(JsonUtils.toJson(message));
      DebugLog.debug(String.format("--> %s %s", eventName, data.toString()));

      if (socket != null) {
        if (listener == null) {
          socket.emit(eventName, data);
        } else {
          socket.emit(eventName, data, listener);
        }
      }
    } catch (JSONException e) {
      DebugLog.logException(e);
    }
  }

  public Subject<Message> getMessageStream() {
    return messageSubject;
  }

  /**
   * Joins an existing conversation; the reply goes through conversationUpdateListener onto the
   * conversation stream.
   */
  public void initConversation(@NonNull String conversationId) {
    emitWithListener("INIT_CONVERSATION", new InitConversation(conversationId), conversationUpdateListener);
  }

  public Subject<PartnerJoined> getPartnerJoinedStream() {
    return partnerJoinedSubject;
  }

  public Subject<Typing> getTypingStream() {
    return typingSubject;
  }

  public io.reactivex.Observable<Typing> getTypingDebouncedStream() {
    return typingDebounced;
  }

  /**
   * False before the first connect.
   */
  boolean isSocketConnected() {
    return socket != null && socket.connected();
  }

  public void markRead(@NonNull String conversationId) {
    ConversationStatusUpdated statusUpdated = new ConversationStatusUpdated(conversationId, MessageStatus.READ);
    emitWithListener("UPDATE_CONVERSATION_STATUS", statusUpdated, updateStatusListener);
    // Published locally right away, without waiting for the server acknowledgement.
    statusUpdateSubject.onNext(statusUpdated);
  }

  public void sendTyping(@NonNull String conversationId) {
    // Only the conversation id is sent; the partner is left null.
    emit("TYPING", new Typing(conversationId, null));
  }

  public void requestClose(@NonNull String conversationId) {
    emitWithListener("CLOSE_CONVERSATION_REQUEST", new ClosedConversation(conversationId), closeRequestListener);
  }

  /**
   * Sends a {@link Message}
   * @param chatId conversation id
   * @param message message payload
   */
  public void sendMessage(@NonNull String chatId, @NonNull MessageData message) {
    OutgoingTextMessage payload = new OutgoingTextMessage(chatId, message);

    // Pre-increment, so the first message of this instance gets "tmp_1".
    String tmpId = "tmp_"+(++tmpMessageCounter);
    Message msg;
    // Document data gets a document placeholder and any other MessageData a text placeholder; both
    // are authored by this user with status SENDING.
    if(message instanceof DocumentMessageData) {
      msg = new MessageDocument(tmpId, chatId, new Partner(userId), new Date(), MessageStatus.SENDING, (DocumentMessageData)message);
    } else {
      msg = new MessageText(tmpId, chatId, new Partner(userId), new Date(), MessageStatus.SENDING, message);
    }

    // Published before the emit so the placeholder appears at once; the acknowledgement later
    // arrives on messageUpdates under tmpId.
    messageSubject.onNext(msg);

    // The callback captures tmpId to match the reply to this placeholder; if the reply is an
    // error, the placeholder itself, now with status ERROR, is published instead.
    emitWithListener("MESSAGE", payload, new SendMessageListener(msg, sentMessage -> publishMessageUpdate(tmpId, sentMessage)));
  }

  /**
   * @param chatId conversations id
   * @param rating is in range of [1, 5]
   */
  public void closeConversation(@NonNull String chatId, @IntRange(from = 1, to = 5) @Nullable Integer rating) {
    // Rating may be null; the acknowledgement goes through conversationClosedListener to the
    // closed stream.
    emitWithListener("CLOSE_CONVERSATION", new ClosedConversation(chatId, rating), conversationClosedListener);
  }

  /**
   * Connect to chat socket
   */
  public synchronized void connect() {
    // Returns early only when already connected; a socket that exists but is not connected is torn
    // down and replaced.
    if (isSocketConnected()) {
      return;
    }

    if (socket != null) {
      // off removes every listener from the old socket, so none can fire after it is replaced.
      socket.off();
      socket.close();
    }

    DebugLog.debug("--> Connecting to socket");
    io.socket.client.IO.Options options = new io.socket.client.IO.Options();
    // Anonymous sessions send the user id and a fixed display name. Authenticated sessions send
    // the access token the interactor holds at this moment, so a reconnect from onError reads it
    // again.
    if(authInteractor == null) {
      options.query = "userId="+userId+"&userName=Anonymous Android User";
    } else {
      options.query = "token=" + authInteractor.getAccessToken();
    }
    options.path = "/chat/socket.io";
    // Both fields take the same OkHttp client.
    options.callFactory = httpClient;
    options.webSocketFactory = httpClient;
    socket = io.socket.client.IO.socket(URI.create(endpoint), options);

    // the access token is not written to the log
    DebugLog.debug("Token query "+(authInteractor == null ? options.query : "token=***"));

    // Fires when the manager creates a transport; applyRequestHeaders then hooks that transport's
    // requests.
    socket.io().on("transport", new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        applyRequestHeaders(args);
      }
    });

    // register uses the socket field, so these calls must follow its assignment above; the
    // listener instances are reused across sockets, except CreateConversationListener, which is
    // created anew each time.
    socket.on("connect", connectListener);
    socket.on("disconnect", disconnectListener);
    typingListener.register();
    messageListener.register();
    statusListener.register();
    partnerJoinedListener.register();
    new CreateConversationListener().register();
    closeRequestListener.register();
    conversationClosedListener.register();
    connectErrorListener.register();
    errorListener.register();
    reopenedListener.register();

    // Connects asynchronously; connectListener later publishes true.
    socket.connect();
  }

  /**
   * The reply is published on the conversation stream and also passed to listener, if it is
   * non-null.
   */
  public void createConversation(String profileId, String name, ConversationCallback listener) {
    InitConversation payload = new InitConversation(profileId, name);
    emitWithListener("INIT_CONVERSATION", payload, new CreateConversationListener(listener));
  }

  /**
   * Disconnects from chat socket
   */
  public synchronized void disconnect() {
    DebugLog.debug("--> Disconnecting from socket");

    // The socket stays assigned, so a later connect replaces it. If it is already disconnected
    // right after the call, false is published here; otherwise the disconnect listener does it.
    if (socket != null) {
      socket.disconnect();

      DebugLog.debug("--> Is socket already disconnected? " + !socket.connected());
      if (!socket.connected()) {
        onSocketDisconnected();
      }
    }
  }

  public Subject<ClosedConversation> getConversationClosedStream() {
    return conversationClosedSubject;
  }

  public Subject<Boolean> getConnectionStateStream() {
    return connectionState;
  }

  public Subject<ClosedConversation> getCloseRequestStream() {
    return closeRequestedSubject;
  }

  public Subject<ConversationStatusUpdated> getStatusUpdateStream() {
    return statusUpdateSubject;
  }

  public Subject<ReopenedConversation> getReopenedStream() {
    return reopenedSubject;
  }

  public Subject<ConversationStatusUpdated> getConversationStatusStream() {
    return conversationStatusSubject;
  }

  public Subject<Conversation> getConversationStream() {
    return conversationSubject;
  }

  public Subject<Pair<String, Message>> getMessageUpdateStream() {
    return messageUpdates;
  }

  public interface MessageCallback {
    void onMessage(Message message);
  }

  public interface ConversationCallback {
    void onConversation(Conversation conversation);
  }

  /**
   * Base of every event and acknowledgement handler. It implements both Emitter.Listener and Ack,
   * so one instance can be registered with on or passed to emit; both call the same
   * call(Object...). As an inner class it needs a ChatSocket to construct and reaches socket,
   * authInteractor, connect and disconnect.
   */
  abstract class ChatEventListener<T> implements Emitter.Listener, io.socket.client.Ack {
    private String eventName;
    private Class<T> payloadClass;

    ChatEventListener(String eventName, Class<T> payloadClass) {
      this.eventName = eventName;
      this.payloadClass = payloadClass;
    }

    private void logEvent(String message) {
      DebugLog.debug("<-- "+eventName+" "+message);
    }

    /**
     * Requires socket to be non-null, so it works only once connect has built the socket.
     */
    void register() {
      socket.on(eventName, this);
    }

    @Override
    public final void call(Object... args) {
      // Events with no arguments are ignored.
      if (args == null || args.length == 0) {
        return;
      }

      // Only the first argument is read, through toString.
      String msg = args[0].toString();
      logEvent(msg);

      try {
        // Errors are detected by exact text prefix, so {"error":{"code":1} takes this branch,
        // while { "error": {...} } with spaces is parsed as payloadClass.
        if(msg.startsWith("{\"error\":{")) {
          logEvent("yes, it is server json error");
          Error error = JsonUtils.fromJson(msg, Error.class);
          onError(error);
        } else {
          T payload = JsonUtils.fromJson(msg, payloadClass);
          onData(payload);
        }
      } catch (JsonSyntaxException jsonException) {
        logEvent("Bad json format");
      }

    }

    /**
     * Default reaction to any server error. Tokens are cleared only for status 401 with a code
     * from 10001 to 10003: 401/10002 clears them, 401/10004 and 403/10001 do not. Then the
     * connection is rebuilt: after disconnect the socket is no longer connected, so connect
     * replaces it.
     */
    protected void onError(Error error) {
      logEvent(error.getCode()+" "+error.getMessage());
      if(authInteractor != null && error.getStatus() == 401 && error.getCode() >= 10001 && error.getCode() <= 10003) {
        // Selective check on 401 errors
        authInteractor.clearTokens();
      }
      disconnect();
      connect();
    }

    protected abstract void onData(T data);
  }

  /**
   * Acknowledgement handler for one sent message; its onError marks the placeholder as failed
   * instead of reconnecting.
   */
  private class SendMessageListener extends ChatEventListener<Message> {
    private Message pendingMessage;
    private MessageCallback callback;

    SendMessageListener(Message pendingMessage, MessageCallback callback) {
      super("MESSAGE", Message.class);
      this.pendingMessage = pendingMessage;
      this.callback = callback;
    }

    @Override
    protected void onError(Error error) {
      // With no callback the error is ignored, and no reconnect happens.
      if(callback != null) {
        pendingMessage.setStatus(MessageStatus.ERROR);
        callback.onMessage(pendingMessage);
      }
    }

    @Override
    protected void onData(Message data) {
      // Stores a clone of the server's copy in place of the placeholder before handing it to the
      // callback.
      pendingMessage = data.clone();
      if(callback != null) {
        callback.onMessage(pendingMessage);
      }
    }
  }

  /**
   * Handles CONVERSATION_CREATED both as a registered event, without a callback, and as the
   * acknowledgement of createConversation, with one.
   */
  private class CreateConversationListener extends ChatEventListener<Conversation> {

    private ConversationCallback callback;

    CreateConversationListener() {
      this(null);
    }

    CreateConversationListener(ConversationCallback callback) {
      super("CONVERSATION_CREATED", Conversation.class);
      this.callback = callback;
    }

    @Override
    protected void onData(Conversation data) {
      conversationSubject.onNext(data);
      if(callback != null) {
        callback.onConversation(data);
      }
    }
  }
}
