package de.quaneza.mobile.data.chat;

import java.util.List;

import k.c.b0;
import k.c.c_2;
import k.c.k0;

import r.z.f_2;
import r.z.o_2;
import r.z.s_2;
import r.z.t;

public interface ConversationApi {

  @f_2("/chat/api/agents-availability") k0<AgentAvailability> getAgentsAvailability();

  @f_2("/chat/api/conversations") b0<List<Conversation>> getConversations(
      @t("archived") boolean archived
  );

  /**
   * Same path as getConversations but sent without the archived parameter.
   */
  @f_2("/chat/api/conversations") b0<List<Conversation>> getOpenConversations();

  @f_2("/chat/api/conversations/unread-count") k0<UnreadChatData> getUnreadCount(
      @t("archived") boolean archived);


  /**
   * Returns only the message list of the conversation, not a Conversation object.
   */
  @f_2("/chat/api/conversations/{conversationId}") k0<List<Message>> getConversation(
      @s_2("conversationId") String conversationId
  );

  @o_2("/chat/api/conversations/{conversationId}/reopen") c_2 reopenConversation(
      @s_2("conversationId") String conversationId
  );
}
