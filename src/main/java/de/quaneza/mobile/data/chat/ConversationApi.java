/*
 * Declares the Retrofit chat REST endpoints under /chat/api: agent availability, conversation
 * lists filtered by the archived flag, unread count, the messages of one conversation, and
 * reopening a conversation.
 */
package de.quaneza.mobile.data.chat;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Completable;
import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ConversationApi {

  @GET("/chat/api/agents-availability") Single<AgentAvailability> getAgentsAvailability();

  @GET("/chat/api/conversations") Observable<List<Conversation>> getConversations(
      @Query("archived") boolean archived
  );

  /**
   * Same path with no archived query, so the server applies its default filter.
   */
  @GET("/chat/api/conversations") Observable<List<Conversation>> getOpenConversations();

  @GET("/chat/api/conversations/unread-count") Single<UnreadChatData> getUnreadCount(
      @Query("archived") boolean archived);


  /**
   * Returns the conversation's messages, not a Conversation.
   */
  @GET("/chat/api/conversations/{conversationId}") Single<List<Message>> getConversation(
      @Path("conversationId") String conversationId
  );

  @POST("/chat/api/conversations/{conversationId}/reopen") Completable reopenConversation(
      @Path("conversationId") String conversationId
  );
}
